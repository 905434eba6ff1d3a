package com.quadetec.ms.sdk.firmware;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.quadetec.ms.sdk.interfaces.OTAListener;

import java.util.ArrayList;
import java.util.HashMap;

public final class FirmwareDownloader {

	public ArrayList<HashMap<String, Object>> firmwareList = new ArrayList<HashMap<String, Object>>();

	public OSS ossClient;
	private Context mContext;
	public OTAListener otaCallback;
	FirmwareTransfer ota;
	public String objectKey = "";
	int offset = 0;
	byte[] buf;

	public FirmwareDownloader(Context context, FirmwareTransfer firmwareTransfer) {
		mContext = context;
		ota = firmwareTransfer;
		firmwareList = new ArrayList<HashMap<String, Object>>();

		OSSLog.disableLog();

	}
}
