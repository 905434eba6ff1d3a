package com.quadetec.ms.sdk.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quadetec.ms.sdk.interfaces.OTAListener;

import org.junit.Test;

public class FirmwareTransferTest {

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	/** a downloaded file as FirmwareDownloader$2 hands it over, cut into CRC-16 checked chunks */
	@Test
	public void downloadedFirmwareIsCutIntoIndexedPaddedCrcCheckedChunks() {
		FirmwareTransfer transfer = new FirmwareTransfer();
		FirmwareDownloader downloader = new FirmwareDownloader(null, transfer);
		final boolean[] downloaded = new boolean[1];
		downloader.otaCallback = new OTAListener() {
			@Override
			public void doOTASearched(boolean success) {
			}

			@Override
			public void doOTADownloaded(boolean success) {
				downloaded[0] = success;
			}
		};
		byte[] firmware = new byte[20];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) i;
		}
		downloader.buf = firmware;
		new FirmwareDownloader$2(downloader).onProgress(null, 20, 20);

		assertEquals(true, downloaded[0]);
		assertEquals(2, transfer.chunkCount);
		// index low, high; 16 data bytes; CRC-16 (poly 0xA001, init 0xFFFF) low, high
		assertArrayEquals(bytes(0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x7B, 0xF3), transfer.buildPacket(0));
		// the last chunk is padded with 0xFF
		assertArrayEquals(bytes(1, 0, 16, 17, 18, 19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x80, 0x18),
				transfer.buildPacket(1));
	}
}
