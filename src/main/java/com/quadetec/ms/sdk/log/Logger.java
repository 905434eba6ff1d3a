/*
 * Holds the global debug-logging switch, which MSSDK reads before logging the end of an OTA
 * transfer.
 */
package com.quadetec.ms.sdk.log;

public final class Logger {
	public static boolean debugEnabled;
	public static void setDebugEnable(boolean enable) {
		debugEnabled = enable;
	}
}
