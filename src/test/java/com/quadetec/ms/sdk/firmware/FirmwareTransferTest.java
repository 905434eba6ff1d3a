/*
 * Drives FirmwareDownloader's OSS callbacks directly over in-memory streams, with no network
 * involved. Each test calls DownloadCallback.onSuccess and DownloadProgressCallback.onProgress in
 * a different order. It then checks, through the OTAListener, that the download was reported good
 * exactly once and that FirmwareTransfer holds the same bytes. The last test fills the
 * downloader's buffer directly and checks how FirmwareTransfer cuts 20 bytes into indexed, padded,
 * CRC-checked packets.
 */
package com.quadetec.ms.sdk.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.quadetec.ms.sdk.interfaces.OTAListener;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareTransferTest {

	private final List<Boolean> downloaded = new ArrayList<Boolean>();

	private FirmwareDownloader downloader(FirmwareTransfer transfer) {
		FirmwareDownloader downloader = new FirmwareDownloader(null, transfer);
		// Only doOTADownloaded is recorded, one flag per call, so a list holding a single true
		// proves exactly one successful hand-over.
		downloader.otaCallback = new OTAListener() {
			@Override
			public void doOTASearched(boolean success) {
			}

			@Override
			public void doOTADownloaded(boolean success) {
				downloaded.add(success);
			}
		};
		return downloader;
	}

	private static byte[] firmware(int size) {
		byte[] firmware = new byte[size];
		for (int i = 0; i < size; i++) {
			// The tests use at most 40 bytes, so the cast never wraps and each byte equals its
			// index: 0, 1, … 39.
			firmware[i] = (byte) i;
		}
		return firmware;
	}

	/** the SDK reports the download's progress from inside the reads of DownloadCallback, the last one completing it */
	@Test
	public void aDownloadHandsItsBytesOnOnceWhenItsProgressCompletesWithinTheLastRead() throws Exception {
		FirmwareTransfer transfer = new FirmwareTransfer();
		FirmwareDownloader downloader = downloader(transfer);
		FirmwareDownloader.DownloadProgressCallback progress = new FirmwareDownloader.DownloadProgressCallback(downloader);
		byte[] firmware = firmware(40);
		GetObjectResult result = new GetObjectResult();
		result.setContentLength(firmware.length);
		result.setObjectContent(new ByteArrayInputStream(firmware) {
			@Override
			public synchronized int read(byte[] buffer, int offset, int length) {
				// Each read is capped at 16 bytes, so the 40 bytes arrive in three reads of 16, 16
				// and 8. Each read reports progress with pos, the count already consumed, so the
				// third read reports 40 of 40 before it returns.
				int read = super.read(buffer, offset, Math.min(length, 16));
				if (read > 0) {
					progress.onProgress(null, pos, firmware.length);
				}
				return read;
			}
		});
		new FirmwareDownloader.DownloadCallback(downloader).onSuccess(null, result);

		assertEquals(Arrays.asList(true), downloaded);
		assertArrayEquals(firmware, transfer.firmwareData);
	}

	/** a download whose bytes are all read before its progress completes: the reads end at the full buffer */
	@Test(timeout = 10000)
	public void aDownloadReadInFullBeforeItsProgressCompletesStopsReadingAndIsHandedOnThen() throws Exception {
		FirmwareTransfer transfer = new FirmwareTransfer();
		FirmwareDownloader downloader = downloader(transfer);
		byte[] firmware = firmware(40);
		GetObjectResult result = new GetObjectResult();
		result.setContentLength(firmware.length);
		// a read of zero bytes returns 0, as InputStream's contract has it
		result.setObjectContent(new BufferedInputStream(new ByteArrayInputStream(firmware)));
		// onSuccess must return on its own with no progress reported yet. The 10 s timeout turns a
		// read loop that never ends into a failure rather than a hang. onProgress(40, 40) is then
		// what completes the hand-over.
		new FirmwareDownloader.DownloadCallback(downloader).onSuccess(null, result);
		new FirmwareDownloader.DownloadProgressCallback(downloader).onProgress(null, firmware.length, firmware.length);

		assertEquals(Arrays.asList(true), downloaded);
		assertArrayEquals(firmware, transfer.firmwareData);
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	/** a downloaded file as DownloadProgressCallback hands it over, cut into CRC-16 checked chunks */
	@Test
	public void downloadedFirmwareIsCutIntoIndexedPaddedCrcCheckedChunks() {
		FirmwareTransfer transfer = new FirmwareTransfer();
		FirmwareDownloader downloader = downloader(transfer);
		// Filling buf directly skips the reading, so onProgress(20, 20) alone hands on the 20
		// bytes 0 to 19.
		downloader.buf = firmware(20);
		new FirmwareDownloader.DownloadProgressCallback(downloader).onProgress(null, 20, 20);

		assertEquals(Arrays.asList(true), downloaded);
		// 20 bytes at 16 per chunk give two chunks: bytes 0 to 15, then bytes 16 to 19 followed by
		// 12 bytes of padding.
		assertEquals(2, transfer.chunkCount);
		// index low, high; 16 data bytes; CRC-16 (poly 0xA001, init 0xFFFF) low, high
		assertArrayEquals(bytes(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x7B, 0xF3), transfer.buildPacket(0));
		// the last chunk is padded with 0xFF
		assertArrayEquals(bytes(1, 0, 16, 17, 18, 19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x80, 0x18),
				transfer.buildPacket(1));
	}
}
