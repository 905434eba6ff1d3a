/*
 * Static byte-array helpers with no state; each returns a new array and leaves its inputs
 * untouched.
 */
package com.quadetec.ms.sdk.util;

public final class ByteUtils {

	private ByteUtils() {
	}

	/** a, then b */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** each pair of bytes swapped: big-endian UTF-16 becomes little-endian */
	public static byte[] swapBytePairs(byte[] bytes) {
		byte[] result = bytes.clone();
		// With an odd length, the last byte stays in place, because the clone already holds it.
		// For example, {1, 2, 3} becomes {2, 1, 3}.
		for (int i = 0; i + 1 < result.length; i += 2) {
			result[i] = bytes[i + 1];
			result[i + 1] = bytes[i];
		}
		return result;
	}
}
