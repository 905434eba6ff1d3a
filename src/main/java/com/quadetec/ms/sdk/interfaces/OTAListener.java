/*
 * Carries FirmwareDownloader's two asynchronous outcomes to OTAModule: whether the bucket listing
 * finished, and whether the download finished.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * What FirmwareDownloader reports of the bucket listing and the download.
 */
public interface OTAListener {

	void doOTASearched(boolean success);

	void doOTADownloaded(boolean success);
}
