package com.quadetec.ms.sdk.ble;

import java.util.UUID;

public final class BleUuids {

	public static final UUID SERVICE_CC00 = UUID
	.fromString("0000cc00-0000-1000-8000-00805f9b34fb");

	
	public static final UUID CHAR_CC01 = UUID
			.fromString("0000cc01-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC02 = UUID
			.fromString("0000cc02-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC03 = UUID
			.fromString("0000cc03-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC04 = UUID
			.fromString("0000cc04-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC05 = UUID
			.fromString("0000cc05-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC06 = UUID
			.fromString("0000cc06-0000-1000-8000-00805f9b34fb");

	public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final UUID OTA_SERVICE = UUID
			.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

	public static final UUID OTA_CHARACTERISTIC = UUID
			.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

	public static final UUID SERVICE_FEE7 = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	public static final UUID SERVICE_FD00 = UUID
			.fromString("0000FD00-0000-1000-8000-00805F9B34FB");

	public static final UUID CHAR_FD01 = UUID
			.fromString("0000FD01-0000-1000-8000-00805F9B34FB");

	public static final UUID CHAR_FD02 = UUID
			.fromString("0000FD02-0000-1000-8000-00805F9B34FB");

	public static final UUID CLIENT_CONFIG_DESCRIPTOR_COPY = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
