/*
 * Declares the SDK's public events. Most mirror BleCallback one for one under on- names; the rest
 * come from OTAModule (check, download) and FirmwareModule (WeRun). The history callbacks carry
 * the watch's address as their first argument.
 */
package com.quadetec.ms.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * What the SDK reports to its user.
 */
public interface MSCallbacks {

	void onConnectionStateChanged(int state);

	void onServicesDiscovered(int status, boolean werun);

	void onRSSIRead(int rssi);

	void onDeviceScanned(BluetoothDevice device);

	void onFirmwareVersionRead(String version, boolean needPair, boolean supportHRBP, boolean supportSpo2);

	void onBatteryRead(int level, int state);

	void onStateAndStepsChanged(int type, int step);

	void onSelfieChanged();

	void onSedentaryChanged();

	void onHeartRateChanged(int value);

	void onBloodPressureChanged(int high, int low);

	void onBloodOxygen(int percentage);

	void onSyncHistories(String address, int type, int step, long timeStamp);

	void onBloodOxygenHistories(String address, int value, long timeStamp);

	void onSyncCurrentState(String address, int type, int step, long timeStamp, int sedentary);

	void onSyncEnd();

	void onStartSync();

	void onHrSyncHistories(String address, int hr, long timeStamp);

	void onBpSyncHistories(String address, int high, int low, long timeStamp);

	void onHrBpSyncEnd();

	void onVastAlarmNameSet(boolean isSuccess);

	void onVastAlarmTimeSet(boolean isSuccess);

	void onOTAChecked(boolean hasNewOTA);

	void onOTADownloaded(boolean success);

	void onOTAStart();

	void onOTAProcess(float process);

	void onOTAEnd();

	void onWeRunConnected(boolean success, String qId);

	void onMedicineSet(boolean isSuccess);
}
