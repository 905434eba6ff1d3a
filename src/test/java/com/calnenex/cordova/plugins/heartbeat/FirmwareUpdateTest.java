/*
 * Runs checkOTA, downloadOTA and startOTA against a BucketServer that serves files from a
 * temporary folder, with the Watch placed to offer the telink or the fd00 transport. Each test
 * points MSSDK's bucket fields at that server through ota(), then waits for the messages the SDK's
 * callbacks put on channel. The fd00 tests build a file with a 16-byte header ahead of the
 * payload. They check that only the payload gets installed, and that nothing is installed when the
 * header names other hardware.
 */
package com.calnenex.cordova.plugins.heartbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.modules.OTAModule;

import host.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.BucketServer;

/** Check, download and transfer a firmware from the bucket stand-in to the watch stand-in. */
public class FirmwareUpdateTest extends WatchTestBase {

	@Rule
	public TemporaryFolder bucket = new TemporaryFolder();

	private BucketServer server;
	/**
	 * Empty by default. A test sets it before calling placeWatch, so the overridden profile offers
	 * that transport.
	 */
	private String transport = "";

	@Override
	JSONObject profile() throws Exception {
		// the FD00 transport's version: model 0x0102, hardware 1, software 2, build 0x0304
		return super.profile().put("ota", transport).put("fd00Version", new JSONArray("[2, 1, 1, 2, 4, 3, 0, 0]"));
	}

	private OTAModule ota(String accessKeyId) throws Exception {
		// The server accepts only requests made with the "test-key" access key id; any other key
		// id gets the listing refused.
		server = new BucketServer("firmware-test", bucket.getRoot(), "test-key");
		MSSDK.OSS_ENDPOINT = server.endpoint();
		MSSDK.OSS_BUCKET = "firmware-test";
		MSSDK.OSS_ACCESS_KEY_ID = accessKeyId;
		// The module is the SDK's shared one; it reads the fields set above at its next checkOTA,
		// which builds a new client.
		return SDKManager.instance().getOTAModule();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void await(String message) throws Exception {
		// Polls up to 1000 times. Each round advances the looper 50 ms and also sleeps 10 ms of
		// real time, so the asynchronous HTTP calls can finish. A further 100 ms afterwards lets
		// callbacks that follow the awaited message arrive.
		for (int i = 0; i < 1000 && !channel.contains(message); i++) {
			CordovaHost.run(50);
			Thread.sleep(10);
		}
		assertTrue(message + " in " + channel, channel.contains(message));
		CordovaHost.run(100);
	}

	private byte[] firmware(String name, int size) throws Exception {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++) {
			// The bytes depend on the index and on the name's length, so files with different
			// names differ. For "watch_01.02.03.04.bin", which is 21 characters long, the first
			// bytes are 21 and 28.
			content[i] = (byte) (i * 7 + name.length());
		}
		Files.write(new File(bucket.getRoot(), name).toPath(), content);
		return content;
	}

	@Test
	public void aCheckFindsANewerFirmwareNothingInAnEmptyBucketAndFailsOnARefusedListing() throws Exception {
		connect();
		ota("test-key").checkOTA();
		// With an empty bucket, nothing is newer than the watch.
		await("OTA Checked: false");

		firmware("watch_01.02.03.04.bin", 40);
		channel.clear();
		SDKManager.instance().getOTAModule().checkOTA();
		await("OTA Checked: true");

		// A refused listing also ends in "OTA Checked: false", the same message as "no newer
		// firmware".
		MSSDK.OSS_ACCESS_KEY_ID = "other-key";
		channel.clear();
		SDKManager.instance().getOTAModule().checkOTA();
		await("OTA Checked: false");
	}

	@Test
	public void theNewestFirmwareIsDownloadedOnceAndSentInCheckedChunksOverTheOtaService() throws Exception {
		transport = "telink";
		placeWatch();
		connect();
		firmware("watch_01.02.03.04.bin", 100);
		byte[] newest = firmware("watch_01.10.00.00.bin", 400);
		OTAModule ota = ota("test-key");
		ota.checkOTA();
		await("OTA Checked: true");
		ota.downloadOTA();
		await("OTA Downloaded: true");
		CordovaHost.run(1000);
		// The extra second shows the download is reported exactly once, not again later.
		assertEquals(1, Collections.frequency(channel, "OTA Downloaded: true"));
		assertTrue(channel.toString(), !channel.contains("OTA Downloaded: false"));

		assertTrue(ota.startOTA());
		await("OTA End");
		assertTrue(channel.contains("OTA Start"));
		assertTrue(channel.toString(), channel.stream().anyMatch(message -> message.startsWith("OTA Process")));
		// 25 chunks of 16 bytes
		assertArrayEquals(newest, watch.installed);
	}

	/** an FD00 update whose file starts with this version (8 bytes) and its size and checksum, started */
	private byte[] startFd00Update(byte[] version) throws Exception {
		transport = "fd00";
		placeWatch();
		connect();
		byte[] payload = firmware("payload", 90);
		// copyOf pads the 8 version bytes with zeros up to 16 bytes. Byte 8 then holds the size,
		// 90, and bytes 12 to 15 get {1, 2, 3, 4}.
		byte[] header = Arrays.copyOf(version, 16);
		header[8] = 90;
		System.arraycopy(new byte[] { 1, 2, 3, 4 }, 0, header, 12, 4);
		byte[] file = Arrays.copyOf(header, 16 + payload.length);
		System.arraycopy(payload, 0, file, 16, payload.length);
		Files.write(new File(bucket.getRoot(), "watch_02.00.00.01.bin").toPath(), file);
		// The raw payload file is removed, so the listing holds only the firmware built here.
		new File(bucket.getRoot(), "payload").delete();

		OTAModule ota = ota("test-key");
		ota.checkOTA();
		await("OTA Checked: true");
		ota.downloadOTA();
		await("OTA Downloaded: true");
		assertTrue(ota.startOTA());
		return payload;
	}

	@Test
	public void overTheFd00TransportTheFirmwareAfterItsHeaderIsSentAndChecksummed() throws Exception {
		// model 0x0102, hardware 0, software 0, build 0x0304 (the watch's)
		byte[] payload = startFd00Update(new byte[] { 2, 1, 0, 0, 4, 3, 0, 0 });
		await("OTA End");

		assertArrayEquals(payload, watch.installed);
	}

	@Test
	public void theFd00HeaderCheckTakesTheWatchsHardwareAndAnotherBuildBuiltOnTheWatchsVersion() throws Exception {
		// hardware 1 (the watch's), software 0, build 0x0305, built on hardware 1 and software 2
		byte[] payload = startFd00Update(new byte[] { 2, 1, 1, 0, 5, 3, 1, 2 });
		await("OTA End");

		assertArrayEquals(payload, watch.installed);
	}

	@Test
	public void theFd00HeaderCheckRefusesAFirmwareForOtherHardware() throws Exception {
		// hardware 3, software 0, build 0x0304 (the watch's)
		startFd00Update(new byte[] { 2, 1, 3, 0, 4, 3, 0, 0 });
		// The looper gets 5 s, long enough for the other fd00 tests to reach OTA End, and yet
		// nothing is reported or installed.
		CordovaHost.run(5000);

		assertFalse(channel.toString(), channel.contains("OTA End"));
		assertNull(watch.installed);
	}
}
