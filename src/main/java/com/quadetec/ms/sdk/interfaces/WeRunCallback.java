/*
 * Carries the single result of WeRunApi.register; FirmwareModule implements it and forwards the
 * result unchanged.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * What WeRunApi reports at the end of its registration chain.
 */
public interface WeRunCallback {

	void doWeRunConnected(boolean success, String qrticket);
}
