package com.quadetec.ms.sdk.firmware;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

import java.io.IOException;
import java.io.InputStream;

public final class FirmwareDownloader$3
  implements OSSCompletedCallback
{
  final FirmwareDownloader downloader;

  public FirmwareDownloader$3(FirmwareDownloader downloader)
  {
    this.downloader = downloader;
  }

  @Override
  public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException)
  {
    downloader.otaCallback.doOTADownloaded(false);
  }

  @Override
  public final void onSuccess(OSSRequest osssrequest, OSSResult ossresult)
  {
    GetObjectResult objectResult = (GetObjectResult)ossresult;

    int contentLength = (int)objectResult.getContentLength();
    InputStream ins = objectResult.getObjectContent();
    downloader.buf = new byte[contentLength];
    int bufsize = contentLength;
    try
    {
      do
      {
        int len = ins.read(downloader.buf, downloader.offset, bufsize - downloader.offset);
        if (len == -1 || downloader.buf == null) break;
        downloader.offset += len;
      }
      while (downloader.offset < bufsize);
    }
    catch(IOException e)
    {
      downloader.otaCallback.doOTADownloaded(false);
    }
    finally
    {
      IOUtils.safeClose(ins);
    }
  }
}
