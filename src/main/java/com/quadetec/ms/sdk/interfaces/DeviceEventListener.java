/*
 * Holds the single callback through which FirmwareModule passes on the WeRun registration outcome:
 * a success flag and a ticket string, which is empty on failure.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * What FirmwareModule reports to the SDK.
 */
public interface DeviceEventListener {

	void _doWeRunConnected(boolean b, String json);
}
