/*
 * Carries OTAModule's results up to the SDK: a failed listing, whether a newer firmware exists,
 * and how the download ended.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * What OTAModule reports to the SDK.
 */
public interface OTACallback {

	void _doOTASearched(boolean b);

	void _doOTAChecked(boolean b);

	void _doOTADownloaded(boolean b);
}
