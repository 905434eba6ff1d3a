/*
 * Drives a three-step update, where the caller starts each step after the previous one has
 * reported. First, checkOTA lists the bucket, and doOTASearched picks the greatest version and
 * stores its object key. Then downloadOTA fetches that key into the FirmwareTransfer. Finally,
 * startOTA makes the first write over the watch's GATT and leaves otaState or the firmware data on
 * the manager for the steps after it. FirmwareDownloader holds the state shared between the steps
 * (client, firmware list, object key), and its asynchronous callbacks reach this class through
 * OTAListener.
 */
package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.firmware.FirmwareDownloader;
import com.quadetec.ms.sdk.firmware.FirmwareTransfer;
import com.quadetec.ms.sdk.interfaces.OTACallback;
import com.quadetec.ms.sdk.interfaces.OTAListener;

import java.util.HashMap;

/**
 * Firmware updates over the air: check the bucket (MSSDK.OSS_*) for a newer firmware, download it,
 * and send it to the watch over the transport its services show.
 */
public class OTAModule implements OTAListener {

	private DeviceGattManager bleConnection;
	private FirmwareTransfer ota;
	private Context mContext;
	private OTACallback mCallback;
	private FirmwareDownloader downloader;

	public OTAModule(DeviceGattManager bleConnection, FirmwareTransfer ota, Context context) {
		this.bleConnection = bleConnection;
		this.ota = ota;
		this.mContext = context;
		downloader = new FirmwareDownloader(context, ota);
		// The listener is registered before any request can be made, so the listing and the
		// download always have someone to report to.
		downloader.otaCallback = this;
	}

	public void setCallback(OTACallback callback) {
		mCallback = callback;
	}

	/** lists the bucket: onOTAChecked tells whether it holds a firmware newer than the watch's */
	public void checkOTA() {
		// the client is made at each check, so the bucket settings in force then apply
		downloader.ossClient = new OSSClient(mContext, MSSDK.OSS_ENDPOINT,
				new OSSPlainTextAKSKCredentialProvider(MSSDK.OSS_ACCESS_KEY_ID, MSSDK.OSS_ACCESS_KEY_SECRET));
		// The list is emptied so that a repeated check does not keep entries from an earlier
		// listing.
		downloader.firmwareList.clear();
		downloader.ossClient.asyncListObjects(new ListObjectsRequest(MSSDK.OSS_BUCKET), new FirmwareDownloader.FirmwareListCallback(downloader));
	}

	/** downloads the firmware the check found into the FirmwareTransfer */
	public void downloadOTA() {
		// Must follow a check that found a firmware: the request reuses the ossClient and
		// objectKey that the check left in the downloader.
		GetObjectRequest request = new GetObjectRequest(MSSDK.OSS_BUCKET, downloader.objectKey);
		request.setProgressListener(new FirmwareDownloader.DownloadProgressCallback(downloader));
		downloader.ossClient.asyncGetObject(request, new FirmwareDownloader.DownloadCallback(downloader));
	}

	/** sends the downloaded firmware to the watch */
	public boolean startOTA() {
		// Without a link there is nothing to write, so it returns false at once.
		if (bleConnection.gatt == null) {
			return false;
		}
		// serviceType chooses the transport; any type other than these two returns false without
		// writing anything.
		if (bleConnection.serviceType == DeviceGattManager.TYPE_MXD) {
			BluetoothGattService service = bleConnection.gatt.getService(BleUuids.OTA_SERVICE);
			if (service == null) {
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.OTA_CHARACTERISTIC);
			// start packet: command 1; the end packet MSSDK writes is command 2
			characteristic.setValue(new byte[] { 1, (byte) 0xFF });
			// Records that the start packet has been sent, before the write is issued.
			bleConnection.otaState = 1;
			return bleConnection.gatt.writeCharacteristic(characteristic);
		} else if (bleConnection.serviceType == DeviceGattManager.TYPE_DFU) {
			BluetoothGattService service = bleConnection.gatt.getService(BleUuids.UUID_SERV_DFUTRANSPORT);
			if (service == null) {
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE);
			// The downloaded firmware is handed to the manager before the descriptor write, which
			// is the first step of this transport.
			bleConnection.ota = ota.firmwareData;
			bleConnection.gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);
			// On Android, notifications need both the local setCharacteristicNotification call and
			// this write of the client configuration descriptor on the watch.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return bleConnection.gatt.writeDescriptor(descriptor);
		}
		return false;
	}

	@Override
	public void doOTASearched(boolean success) {
		if (!success) {
			mCallback._doOTASearched(false);
			return;
		}
		String newest = "";
		for (HashMap<String, Object> firmware : downloader.firmwareList) {
			String version = (String) firmware.get("version");
			if (version.compareTo(newest) > 0) {
				newest = version;
				downloader.objectKey = (String) firmware.get("filename");
			}
		}
		// Reports true only when the best version is strictly greater than the watch's version
		// string; an equal version gives false.
		mCallback._doOTAChecked(newest.compareTo(DeviceGattManager.firmwareVersion) > 0);
	}

	@Override
	public void doOTADownloaded(boolean success) {
		mCallback._doOTADownloaded(success);
	}
}
