/*
 * Forwards the user-facing commands to DeviceGattManager. Only the two measurement switches are
 * built here, as three-byte commands written to the main service's characteristic, or queued if
 * the link is busy. Each return value says whether the write was issued or queued, not whether the
 * watch carried it out.
 */
package com.quadetec.ms.sdk.modules;

import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.ble.DeviceGattManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's measurements, notifications, alarms and reminders on the watch.
 */
public class UserModule {

	// Sensor (F3) commands chosen for this SDK: {F3, code, 1} starts a measurement, {F3, code, 0}
	// stops it. The watch answers on the realtime characteristic.
	private static final byte SENSOR_COMMAND = (byte) 0xF3;
	private static final byte HEART_RATE_TEST = 0x0A;
	private static final byte BLOOD_PRESSURE_TEST = 0x14;

	private DeviceGattManager bleConnection;

	public UserModule(DeviceGattManager bleConnection) {
		this.bleConnection = bleConnection;
	}

	public boolean setHeartRateTest(boolean enable) {
		return writeSensorCommand(HEART_RATE_TEST, enable);
	}

	public boolean setBloodPressureTest(boolean enable) {
		return writeSensorCommand(BLOOD_PRESSURE_TEST, enable);
	}

	/** a text notification of this app type, up to 48 characters */
	public boolean sendPushNotification(int messager, String msg) {
		// The text is sent in packets of eight characters. A 47-character text goes out as six
		// 0xF2 packets, because ceil(47 / 8) = 6.
		return bleConnection.sendPushNotification(messager, msg);
	}

	/** the caller's name on an incoming call */
	public boolean setIncomingOn(String name, int id) {
		return bleConnection.setIncomingOn(name, id);
	}

	/** alarm names: each {"vast_alarm_number": Integer, "vast_alarm_name": String} */
	public boolean setVastAlarmName(ArrayList<HashMap<String, Object>> alarmMap) {
		return bleConnection.setVastAlarmName(alarmMap);
	}

	public boolean setMedicineRemind(byte[] schedule) {
		return bleConnection.setMedicineRemind(schedule);
	}

	private boolean writeSensorCommand(byte code, boolean enable) {
		// For example, heart rate on gives {0xF3, 0x0A, 1}, and blood pressure off gives {0xF3,
		// 0x14, 0}.
		byte[] command = new byte[] { SENSOR_COMMAND, code, (byte) (enable ? 1 : 0) };
		return bleConnection.writeCharacteristicOrQueue(bleConnection.gatt, BleUuids.MAIN_SERVICE_UUID, BleUuids.UUID_CHAR, command);
	}
}
