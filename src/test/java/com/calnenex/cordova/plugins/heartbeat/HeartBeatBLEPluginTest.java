/*
 * Sends each plugin action through host.exec and reads its answers through host.results. connect()
 * is usually call 1, so later execs are numbered from 2. Actions that stay open first answer
 * NO_RESULT with keepCallback=true, then give OK lines that keep the callback. One-shot answers
 * end with keepCallback=false. The bytes the SDK wrote are checked in watch.commands.
 */
package com.calnenex.cordova.plugins.heartbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import host.CordovaHost;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Each action as cordova.exec sends it, through the plugin and the SDK to the watch stand-in. */
public class HeartBeatBLEPluginTest extends WatchTestBase {

	@Test
	public void connBLEConnectsAndRunsTheConnectionFlowToAFirstSync() throws Exception {
		connect();

		// Call 1 is connect's connBLE: it gives the open placeholder, then the connected watch.
		assertEquals(Arrays.asList("NO_RESULT \"No result\" keepCallback=true", "OK " + quoted(CONNECTED) + " keepCallback=true"), host.results(1));
		// battery read → vibrate → notifications on → the first sync, run to the time set at its end
		assertArrayEquals(new byte[] { (byte) 0xF4, 0 }, watch.commands.get(1));
		assertTrue(watch.time != null);
	}

	@Test
	public void disconnBLEClosesTheLinkWithoutReconnecting() throws Exception {
		connect();
		host.exec("disconnBLE", "[]");
		CordovaHost.run(30000);

		// The state field in CONNECTED changes from "1" to "0". After 30 s there is still no scan
		// callback registered, which shows that a deliberate disconnect starts no target scan.
		assertEquals(Arrays.asList("NO_RESULT \"No result\" keepCallback=true", "OK " + quoted(CONNECTED.replace("\"1\"", "\"0\"")) + " keepCallback=true"),
				host.results(2));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		host.exec("getconnBLE", "[]");
		// getconnBLE is call 3, and with no link it answers a single error that closes the
		// callback.
		assertEquals(Arrays.asList("ERROR \"No connected devices\" keepCallback=false"), host.results(3));
	}

	@Test
	public void getconnBLEAnswersWithTheConnectedWatch() throws Exception {
		connect();
		host.exec("getconnBLE", "[]");

		assertEquals(Arrays.asList("OK " + quoted(CONNECTED) + " keepCallback=false"), host.results(2));
	}

	@Test
	public void measurementsAnswerOnceWithTheValueOrFailWithoutAWatch() throws Exception {
		host.exec("getBLEHR", "[]");
		host.exec("getBLEBP", "[]");
		// Without a watch, both calls fail at once: one error with keepCallback=false and no
		// placeholder before it.
		assertEquals(Arrays.asList("ERROR \"Please connect and try again\" keepCallback=false"), host.results(1));
		assertEquals(Arrays.asList("ERROR \"Please connect and try again\" keepCallback=false"), host.results(2));

		connect();
		host.exec("getBLEHR", "[]");
		CordovaHost.run(5000);
		host.exec("getBLEBP", "[]");
		CordovaHost.run(5000);

		// connect() here is call 3, so the two measurements are calls 4 and 5.
		assertEquals(Arrays.asList("NO_RESULT \"No result\" keepCallback=true", "OK \"66\" keepCallback=false"), host.results(4));
		assertEquals(Arrays.asList("NO_RESULT \"No result\" keepCallback=true", "OK \"125:82\" keepCallback=false"), host.results(5));
	}

	@Test
	public void startBLESYNCSendsHistoriesStateAndSensorHistoriesAcknowledgingEachPage() throws Exception {
		connect();
		watch.commands.clear();
		host.exec("startBLESYNC", "[]");
		CordovaHost.run(15000);

		String watchId = "{\"type\": \"watch\", \"name\":\"TestWatch\", \"id\":\"" + ADDRESS + "\", ";
		List<String> expected = Arrays.asList("NO_RESULT \"No result\" keepCallback=true",
				watchId + "\"state\":\"Walking\", \"steps\":\"100\", \"start\":\"1797282000000\"}",
				watchId + "\"state\":\"Running\", \"steps\":\"200\", \"start\":\"1797282600000\"}",
				watchId + "\"state\":\"Sleep\", \"steps\":\"0\", \"start\":\"1797283200000\"}",
				watchId + "\"state\":\"Walking\", \"steps\":\"400\", \"start\":\"1797285600000\"}",
				watchId + "\"state\":\"Running\", \"steps\":\"5000\", \"calories\":\"195.1\", \"distance\":\"3.42\", \"start\":\"1797285600000\", \"far\":",
				watchId + "\"time\":\"1797228060000\", \"hr\":\"70\"}",
				watchId + "\"time\":\"1797228120000\", \"oxygen\":\"95\"}",
				watchId + "\"time\":\"1797228180000\", \"bp\":\"130:85\"}");
		// The lines after the placeholder are compared by prefix, because the Running line ends in
		// a "far" field whose value is not fixed. quoted adds the JSON quotes and escapes, and
		// replaceAll drops the closing quote so that startsWith can match. The loop starts at 1,
		// so the placeholder counts only toward the size.
		List<String> results = host.results(2);
		assertEquals(expected.size(), results.size());
		for (int i = 1; i < expected.size(); i++) {
			assertTrue(results.get(i), results.get(i).startsWith("OK " + quoted(expected.get(i)).replaceAll("\"$", "")));
			assertTrue(results.get(i).endsWith("keepCallback=true"));
		}
		// two pages of each history, each acknowledged by its sequence
		assertCommandsInclude(new byte[] { (byte) 0xF4, 2, 0, 0 }, new byte[] { (byte) 0xF4, 2, 1, 0 }, new byte[] { (byte) 0xF4, 3 },
				new byte[] { (byte) 0xF4, 6, 0, 0 }, new byte[] { (byte) 0xF4, 6, 1, 0 }, new byte[] { (byte) 0xF4, 7 });
	}

	private void assertCommandsInclude(byte[]... commands) {
		// Checks for a subsequence: each expected command must appear after the previous one, with
		// other commands allowed in between. at counts how many have matched so far.
		int at = 0;
		for (byte[] command : watch.commands) {
			if (at < commands.length && Arrays.equals(command, commands[at])) {
				at++;
			}
		}
		assertEquals("commands in order", commands.length, at);
	}

	@Test
	public void getBLEFWBATTReportsEachBatteryNotificationWithTheFirmware() throws Exception {
		connect();
		host.exec("getBLEFWBATT", "[]");
		CordovaHost.run(20000);

		// the version's format strings are hidden, so it reads "..."
		assertEquals(Arrays.asList("NO_RESULT \"No result\" keepCallback=true", "OK \"... 49% 0\" keepCallback=true"), host.results(2));
	}

	@Test
	public void anUnknownActionIsInvalid() throws Exception {
		// An unknown action makes exec return false, with no result sent.
		assertFalse(host.exec("getBLESPO2", "[]"));
	}

	@Test
	public void aWatchThatDropsTheLinkIsFoundAgainByTheTargetScanAndReconnected() throws Exception {
		connect();
		watch.walkAway();
		CordovaHost.run(5000);
		// Within 5 s of the watch dropping the link, a target scan callback is registered.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		watch.comeBack();
		CordovaHost.run(10000);

		List<String> results = host.results(1);
		// On call 1's callback, index 2 carries state "2" while the watch is gone, index 3 carries
		// the reconnected watch, and nothing comes after.
		assertEquals("OK " + quoted(CONNECTED.replace("\"1\"", "\"2\"")) + " keepCallback=true", results.get(2));
		assertEquals("OK " + quoted(CONNECTED) + " keepCallback=true", results.get(3));
		assertEquals(4, results.size());
	}
}
