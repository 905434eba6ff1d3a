/*
 * Declares the raw events of the watch link, one method for each kind of event: link state, scan
 * results, readings, synced histories, OTA progress, and the watch's answers to alarm names, alarm
 * times and the medicine schedule. In the last three, the boolean carries whether the setting
 * succeeded. Each event has a counterpart in MSCallbacks under an on- name.
 */
package com.quadetec.ms.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * What DeviceGattManager reports about the watch.
 */
public interface BleCallback {

	void doConnectionStateChanged(int newState);

	void doServicesDiscovered(int status, boolean regist);

	void doDeviceScanned(BluetoothDevice device);

	void doRSSIRead(int RSSI);

	void doFirmwareVersionRead(String version, boolean hasOTA, boolean hasHeartRate, boolean hasBloodPressure);

	void doBatteryRead(int level, int state);

	void doStateAndStepsChanged(int state, int steps);

	void doSelfieChanged();

	void doSedentaryChanged();

	void doHeartRateChanged(int heartRate);

	void doBloodPressureChanged(int contraction, int relaxation);

	void doBloodOxygen(int bloodOxygen);

	void doSyncHistories(String data, int year, int month, long time);

	void doSyncCurrentState(String data, int year, int month, long time, int state);

	void doSyncEnd();

	void doHrSyncHistories(String data, int year, long time);

	void doBpSyncHistories(String data, int year, int month, long time);

	void doBloodOxygenHistories(String data, int year, long time);

	void doHrBpSyncEnd();

	void onStartSync();

	void doOTAStart();

	void doOTAProcess();

	void doOTAEnd();

	void doVastAlarmNameSet(boolean b);

	void doVastAlarmTimeSet(boolean b);

	void doMedicineSet(boolean b);
}
