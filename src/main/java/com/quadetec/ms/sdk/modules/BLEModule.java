/*
 * Acts as a thin front over one DeviceGattManager: every method reads or sets its fields (adapter,
 * gatt, scan handlers, targetAddress) or calls straight through. The answers arrive later through
 * the manager's own callbacks, so each boolean return only says whether a request was issued.
 */
package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothDevice;

import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.ble.ScanTimer;

/**
 * The link to the watch: connect, disconnect, reconnect by a target scan, and the connection flow.
 */
public class BLEModule {

	private DeviceGattManager bleConnection;

	public BLEModule(DeviceGattManager bleConnection) {
		this.bleConnection = bleConnection;
	}

	public void connect(String address) {
		// getRemoteDevice throws IllegalArgumentException when the address is not a valid
		// Bluetooth address.
		bleConnection.connect(bleConnection.adapter.getRemoteDevice(address));
	}

	public void disconnect() {
		// gatt is null before the first connect; in that case nothing is sent and no state change
		// is reported.
		if (bleConnection.gatt != null) {
			bleConnection.gatt.disconnect();
		}
	}

	/** a discovery scan: every watch found is reported until the time (ms) is up */
	public void startScan(long time) {
		// The manager itself is the scan callback, so it receives each watch found. ScanTimer
		// later stops the scan, after time ms.
		bleConnection.adapter.startLeScan(bleConnection);
		new ScanTimer(bleConnection, time).start();
	}

	/** the connected watch's signal strength, reported as onRSSIRead */
	public boolean readRSSI() {
		return bleConnection.gatt != null && bleConnection.gatt.readRemoteRssi();
	}

	/** scans until the watch at this address shows, then connects to it */
	public void startReConnect(String address) {
		// The target is set before the starter is posted, so the scan started on scanHandler
		// already knows which address to look for.
		bleConnection.targetAddress = address;
		bleConnection.scanHandler.post(bleConnection.scanStarter);
	}

	public void stopReConnect() {
		// The flag and the target are cleared, and any queued start or stop runnable is removed,
		// before the running scan is stopped. This way no queued task starts a new scan
		// afterwards.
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
		// Returns false when no device is connected, as well as when the connected device is not
		// bonded.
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
