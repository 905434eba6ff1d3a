/*
 * Wraps a WeRunApi, created in the constructor with this module as its callback. connectWeRun
 * starts the registration; the outcome comes back through doWeRunConnected and goes straight to
 * the DeviceEventListener. setCallback must be called before any outcome arrives, because the
 * forward dereferences mCallback.
 */
package com.quadetec.ms.sdk.modules;

import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.interfaces.DeviceEventListener;
import com.quadetec.ms.sdk.interfaces.WeRunCallback;
import com.quadetec.ms.sdk.thirdparty.WeRunApi;

/**
 * Services of the watch's firmware beyond the link itself: registering the connected watch with
 * WeChat WeRun.
 */
public class FirmwareModule implements WeRunCallback {

	private DeviceGattManager bleConnection;
	private DeviceEventListener mCallback;
	private WeRunApi weRun;

	public FirmwareModule(DeviceGattManager bleConnection) {
		this.bleConnection = bleConnection;
		weRun = new WeRunApi();
		weRun.setCallback(this);
	}

	public void setCallback(DeviceEventListener callback) {
		mCallback = callback;
	}

	/** registers the connected watch: onWeRunConnected(true, QR ticket), or (false, "") */
	public void connectWeRun() {
		weRun.register();
	}

	@Override
	public void doWeRunConnected(boolean success, String qrticket) {
		mCallback._doWeRunConnected(success, qrticket);
	}
}
