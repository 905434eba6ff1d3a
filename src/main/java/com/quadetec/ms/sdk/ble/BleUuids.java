/*
 * Holds the GATT service, characteristic and descriptor UUIDs used to find the device's endpoints.
 * Most use the Bluetooth base UUID with a 16-bit short id. The cc00–cc06 values form one family,
 * and fee7 and FD00–FD02 form two others. OTA_SERVICE and OTA_CHARACTERISTIC fall outside the base
 * form; FirmwareSendTask looks them up to write the end-of-transfer packet.
 */
package com.quadetec.ms.sdk.ble;

import java.util.UUID;

public final class BleUuids {

	public static final UUID MAIN_SERVICE_UUID = UUID
	.fromString("0000cc00-0000-1000-8000-00805f9b34fb");

	
	public static final UUID UUID_CHAR = UUID
			.fromString("0000cc01-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_CHAR_REALTIME = UUID
			.fromString("0000cc02-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_CHAR_SYNC_NOTIFY = UUID
			.fromString("0000cc03-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_CHAR_BATTERY = UUID
			.fromString("0000cc04-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_CHAR_FIRMWARE_VERSION = UUID
			.fromString("0000cc05-0000-1000-8000-00805f9b34fb");

	public static final UUID CHAR_CC06 = UUID
			.fromString("0000cc06-0000-1000-8000-00805f9b34fb");

	/**
	 * 0x2902 is the standard Client Characteristic Configuration Descriptor, which is written to
	 * turn notifications on or off.
	 */
	public static final UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final UUID OTA_SERVICE = UUID
			.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

	public static final UUID OTA_CHARACTERISTIC = UUID
			.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

	public static final UUID WERUN_SERVICE_UUID = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_SERV_DFUTRANSPORT = UUID
			.fromString("0000FD00-0000-1000-8000-00805F9B34FB");

	public static final UUID UUID_CHAR_DFUTRANSPORT_WRITE = UUID
			.fromString("0000FD01-0000-1000-8000-00805F9B34FB");

	public static final UUID UUID_CHAR_DFUTRANSPORT_WRITE2 = UUID
			.fromString("0000FD02-0000-1000-8000-00805F9B34FB");

	/**
	 * Same value as CLIENT_CONFIG, so both names match the same descriptor.
	 */
	public static final UUID CLIENT_CONFIG_DESCRIPTOR_COPY = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
