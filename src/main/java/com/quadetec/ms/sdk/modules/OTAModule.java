package com.quadetec.ms.sdk.modules;

import android.content.Context;

import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.firmware.FirmwareTransfer;
import com.quadetec.ms.sdk.interfaces.OTACallback;

/**
 * Firmware updates over the air.
 */
public class OTAModule {

	private DeviceGattManager bleConnection;
	private FirmwareTransfer ota;
	private Context mContext;
	private OTACallback mCallback;

	public OTAModule(DeviceGattManager bleConnection, FirmwareTransfer ota, Context context) {
		this.bleConnection = bleConnection;
		this.ota = ota;
		this.mContext = context;
	}

	public void setCallback(OTACallback callback) {
		mCallback = callback;
	}
}
