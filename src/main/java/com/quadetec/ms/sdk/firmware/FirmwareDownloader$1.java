package com.quadetec.ms.sdk.firmware;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

import java.util.HashMap;

public final class FirmwareDownloader$1
  implements OSSCompletedCallback
{
  final FirmwareDownloader downloader;

  public FirmwareDownloader$1(FirmwareDownloader downloader)
  {
    this.downloader = downloader;
  }

  @Override
  public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException)
  {
    downloader.otaCallback.doOTASearched(false);
  }

  @Override
  public final void onSuccess(OSSRequest request, OSSResult result)
  {
    ListObjectsResult ossResult = (ListObjectsResult)result;
    for (int i = 0; i < ossResult.getObjectSummaries().size(); i++)
    {
      String fileName = ((OSSObjectSummary)ossResult.getObjectSummaries().get(i)).getKey();
      if (!fileName.toLowerCase().contains(".bin")) continue;
      String version = fileName.substring(fileName.length() - 15, fileName.length() - 4);
      HashMap < String, Object > tmp = new HashMap < String, Object >();
      tmp.put("filename", fileName);
      tmp.put("version", version);
      downloader.firmwareList.add(tmp);
    }

    downloader.otaCallback.doOTASearched(true);
  }
}
