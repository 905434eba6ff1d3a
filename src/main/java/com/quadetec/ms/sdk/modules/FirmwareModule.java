package com.quadetec.ms.sdk.modules;

import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.interfaces.DeviceEventListener;

/**
 * Services of the watch's firmware beyond the link itself.
 */
public class FirmwareModule {

	private DeviceGattManager bleConnection;
	private DeviceEventListener mCallback;

	public FirmwareModule(DeviceGattManager bleConnection) {
		this.bleConnection = bleConnection;
	}

	public void setCallback(DeviceEventListener callback) {
		mCallback = callback;
	}
}
