/*
 * Finds and downloads firmware images from OSS object storage and hands them to a
 * FirmwareTransfer. Three callback classes share the downloader's state. FirmwareListCallback
 * fills firmwareList from a bucket listing, and DownloadCallback reads the object stream into buf,
 * advancing offset. DownloadProgressCallback waits for the final progress report, then moves buf
 * into the FirmwareTransfer and resets the download fields. Each outcome reaches otaCallback as
 * doOTASearched or doOTADownloaded.
 */
package com.quadetec.ms.sdk.firmware;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.quadetec.ms.sdk.interfaces.OTAListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class FirmwareDownloader {

	/**
	 * Each entry maps "filename" to the object key and "version" to the 11 characters just before
	 * its four-character extension.
	 */
	public ArrayList<HashMap<String, Object>> firmwareList = new ArrayList<HashMap<String, Object>>();

	public OSS ossClient;
	private Context mContext;
	public OTAListener otaCallback;
	FirmwareTransfer ota;
	public String objectKey = "";
	/**
	 * offset and buf are shared between callbacks: DownloadCallback fills buf from offset onward,
	 * and DownloadProgressCallback hands buf over and resets both to their starting values.
	 */
	int offset = 0;
	byte[] buf;

	public FirmwareDownloader(Context context, FirmwareTransfer firmwareTransfer) {
		mContext = context;
		ota = firmwareTransfer;
		firmwareList = new ArrayList<HashMap<String, Object>>();

		OSSLog.disableLog();

	}

	/** the bucket's listing: each .bin file joins firmwareList with the version its name ends in */
	public static final class FirmwareListCallback implements OSSCompletedCallback {
		final FirmwareDownloader downloader;

		public FirmwareListCallback(FirmwareDownloader downloader) {
			this.downloader = downloader;
		}

		@Override
		public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
			downloader.otaCallback.doOTASearched(false);
		}

		@Override
		public final void onSuccess(OSSRequest request, OSSResult result) {
			ListObjectsResult ossResult = (ListObjectsResult) result;
			for (int i = 0; i < ossResult.getObjectSummaries().size(); i++) {
				String fileName = ossResult.getObjectSummaries().get(i).getKey();
				// Skips keys that contain ".bin" nowhere, in any letter case.
				if (!fileName.toLowerCase().contains(".bin")) continue;
				// For the 19-character key "abc_12345678901.bin" this takes indices 4 to 14,
				// giving "12345678901". A key shorter than 15 characters makes substring throw.
				String version = fileName.substring(fileName.length() - 15, fileName.length() - 4);
				HashMap<String, Object> tmp = new HashMap<String, Object>();
				tmp.put("filename", fileName);
				tmp.put("version", version);
				downloader.firmwareList.add(tmp);
			}

			// Reports success even when the listing held no .bin key.
			downloader.otaCallback.doOTASearched(true);
		}
	}

	/** the download's progress: once complete, the downloaded bytes go to the FirmwareTransfer */
	public static final class DownloadProgressCallback implements OSSProgressCallback {
		final FirmwareDownloader downloader;

		public DownloadProgressCallback(FirmwareDownloader downloader) {
			this.downloader = downloader;
		}

		@Override
		public final void onProgress(Object object, long currentSize, long totalSize) {
			// Ignores intermediate progress; only the report where currentSize equals totalSize
			// continues.
			if (currentSize != totalSize) return;
			// Dereferences buf, so it depends on DownloadCallback.onSuccess having allocated it.
			if (downloader.buf.length != 0) {
				// close() runs first so that chunksSent from an earlier transfer restarts at zero
				// before the new size and data are set.
				downloader.ota.close();
				downloader.ota.totalSize = downloader.buf.length;
				// Each chunk carries 16 bytes, so a 1000-byte image gives ceil(62.5) = 63 chunks,
				// and buildPacket pads the last one.
				downloader.ota.chunkCount = (int) Math.ceil((float) downloader.ota.totalSize / 16.0F);
				downloader.ota.firmwareData = downloader.buf;
				downloader.objectKey = "";
				downloader.offset = 0;
				downloader.buf = null;
			}

			// Success is reported even when buf was empty and nothing was handed over.
			downloader.otaCallback.doOTADownloaded(true);
		}
	}

	/** the downloaded object: its stream is read into buf */
	public static final class DownloadCallback implements OSSCompletedCallback {
		final FirmwareDownloader downloader;

		public DownloadCallback(FirmwareDownloader downloader) {
			this.downloader = downloader;
		}

		@Override
		public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
			downloader.otaCallback.doOTADownloaded(false);
		}

		@Override
		public final void onSuccess(OSSRequest osssrequest, OSSResult ossresult) {
			GetObjectResult objectResult = (GetObjectResult) ossresult;

			// The content length is cast to int and sizes buf to hold the whole object.
			int contentLength = (int) objectResult.getContentLength();
			InputStream ins = objectResult.getObjectContent();
			downloader.buf = new byte[contentLength];
			int bufsize = contentLength;
			try {
				do {
					// Asks only for the bytes still missing; offset is a field, so each read
					// resumes where the previous one stopped.
					int len = ins.read(downloader.buf, downloader.offset, bufsize - downloader.offset);
					// Stops at end of stream, or once DownloadProgressCallback has set buf to null
					// after taking it.
					if (len == -1 || downloader.buf == null) break;
					downloader.offset += len;
				} while (downloader.offset < bufsize);
			} catch (IOException e) {
				// A read error reports a failed download; the finally block closes the stream in
				// every case.
				downloader.otaCallback.doOTADownloaded(false);
			} finally {
				IOUtils.safeClose(ins);
			}
		}
	}
}
