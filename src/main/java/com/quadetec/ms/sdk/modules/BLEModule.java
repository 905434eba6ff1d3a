package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothDevice;

import com.quadetec.ms.sdk.ble.DeviceGattManager;

/**
 * The link to the watch: connect, disconnect, reconnect by a target scan, and the connection flow.
 */
public class BLEModule {

	private DeviceGattManager bleConnection;

	public BLEModule(DeviceGattManager bleConnection) {
		this.bleConnection = bleConnection;
	}

	public void connect(String address) {
		bleConnection.connect(bleConnection.adapter.getRemoteDevice(address));
	}

	public void disconnect() {
		if (bleConnection.gatt != null) {
			bleConnection.gatt.disconnect();
		}
	}

	/** scans until the watch at this address shows, then connects to it */
	public void startReConnect(String address) {
		bleConnection.targetAddress = address;
		bleConnection.scanHandler.post(bleConnection.scanStarter);
	}

	public void stopReConnect() {
		bleConnection.scanning = false;
		bleConnection.targetAddress = "";
		bleConnection.scanHandler.removeCallbacks(bleConnection.scanStarter);
		bleConnection.scanStopHandler.removeCallbacks(bleConnection.scanStopper);
		bleConnection.stopScan();
	}

	public BluetoothDevice getConnectedDevice() {
		return bleConnection.getConnectedDevice();
	}

	public boolean getBondState() {
		BluetoothDevice device = bleConnection.getConnectedDevice();
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/** the battery read, whose answer starts the vibrate, notification and sync chain */
	public boolean startConnectionFlow() {
		return bleConnection.readBatteryLevel();
	}

	public boolean requestSync() {
		return bleConnection.requestSync();
	}

	public boolean setBatteryNotification(boolean enable) {
		return bleConnection.setBatteryNotification(enable);
	}
}
