/*
 * Holds one firmware image and turns it into numbered 20-byte packets for sending. The transfer is
 * driven by a packet builder and a CRC. A packet is the chunk index, then 16 data bytes, then a
 * CRC-16 over both, with the index and CRC each written low byte first. chunkCount and chunksSent
 * are set and advanced by the downloader and the sending task, and close() clears everything
 * between transfers.
 */
package com.quadetec.ms.sdk.firmware;

import com.quadetec.ms.sdk.util.ByteUtils;

import java.util.Arrays;

public final class FirmwareTransfer {
	int totalSize;
	public int chunksSent, chunkCount;
	public byte[] firmwareData;

	public FirmwareTransfer() {
	}

	private static final int POLY = 0xA001;
	private static final int INITIAL_VALUE = 65535;

	/**
	 * If firmwareData is null, copyOfRange throws before anything is appended, so the empty packet
	 * is returned.
	 */
	public final byte[] buildPacket(int chunkID) {
		byte[] packet = new byte[] {};

		byte lowByte = (byte) (chunkID & 0xff);
		byte highByte = (byte) ((chunkID >> 8) & 0xff);
		byte[] chunkid = new byte[] { lowByte, highByte };

		byte[] chunk = null;
		byte[] chunkdata = null;

		try {
			// Only the last chunk of an image whose size isn't a multiple of 16 is padded. For a
			// 1000-byte image, chunk 62 starts at 992 and has 8 real bytes followed by 8 bytes of
			// 0xFF.
			if ((chunkID == chunkCount - 1) && (totalSize % 16 != 0)) {
				int remainder = totalSize % 16;
				chunkdata = Arrays.copyOfRange(firmwareData, chunkID * 16,
						chunkID * 16 + remainder);
				byte[] padding = new byte[16 - remainder];
				for (int i = 0; i < padding.length; i++) {
					padding[i] = (byte) 0xFF;
				}
				chunk = ByteUtils.concat(chunkdata, padding);
			} else {
				chunkdata = Arrays.copyOfRange(firmwareData, chunkID * 16,
						chunkID * 16 + 16);
				chunk = chunkdata;
			}

			packet = ByteUtils.concat(packet, chunkid);
			packet = ByteUtils.concat(packet, chunk);

			char[] bytes = new char[packet.length];

			int bt = 0;
			// Masks each byte to 0–255 before widening, so a byte of -16 becomes 0xF0, not 0xFFF0.
			for (int i = 0; i < packet.length; i++) {

				bt = packet[i] & 0xff;
				bytes[i] = (char) bt;
			}

			// The CRC covers the two index bytes and the 16 chunk bytes.
			char crc = crc16(bytes);

			lowByte = (byte) (crc & 0xff);
			highByte = (byte) ((crc >> 8) & 0xff);
			byte[] crc16 = new byte[] { lowByte, highByte };

			packet = ByteUtils.concat(packet, crc16);
		} catch (NullPointerException exc) {
			return packet;
		}
		return packet;

	}

	/**
	 * After this call buildPacket returns an empty array until new firmwareData is set.
	 */
	public final void close() {
		totalSize = 0;
		chunksSent = 0;
		chunkCount = 0;
		firmwareData = null;
	}

	/**
	 * Processes one byte least-significant bit first, shifting right and XORing in 0xA001 whenever
	 * the low bits differ. Together with the 0xFFFF start value and no final XOR, these are the
	 * CRC-16/MODBUS parameters.
	 */
	private static char crc16Byte(char crc, char b) {
		char i, a, b1;
		a = crc;
		b1 = b;

		for (i = 0; i < 8; i++) {
			a = (char) ((((a ^ b1) & 0x1) == 1) ? (a >> 1) ^ POLY : a >> 1);
			b1 >>= 1;
		}

		return a;
	}

	private static char crc16(char[] data) {
		char crc = (char) INITIAL_VALUE;

		for (int i = 0; i < data.length; i++) {
			crc = crc16Byte(crc, data[i]);
		}
		return crc;
	}
}
