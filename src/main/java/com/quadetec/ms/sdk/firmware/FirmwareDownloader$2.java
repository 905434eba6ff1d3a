package com.quadetec.ms.sdk.firmware;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

public final class FirmwareDownloader$2
  implements OSSProgressCallback
{
  final FirmwareDownloader downloader;

  public FirmwareDownloader$2(FirmwareDownloader downloader)
  {
    this.downloader = downloader;
  }

  @Override
  public final void onProgress(Object object, long currentSize, long totalSize)
  {
        if (currentSize != totalSize) return;
        if (downloader.buf.length != 0)
        {
          downloader.ota.close();
          downloader.ota.totalSize = downloader.buf.length;
          downloader.ota.chunkCount = (int)Math.ceil((float)downloader.ota.totalSize / 16.0F);
          downloader.ota.firmwareData = downloader.buf;
          downloader.objectKey = "";
          downloader.offset = 0;
          downloader.buf = null;
        }

        downloader.otaCallback.doOTADownloaded(true);
  }
}
