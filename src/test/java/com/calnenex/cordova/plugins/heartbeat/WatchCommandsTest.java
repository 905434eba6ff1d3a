/*
 * Calls UserModule and BLEModule directly through SDKManager instead of plugin actions. It then
 * checks what the watch recorded (shown, alarmNames, medicine, commands) and the messages on
 * channel. The profile field lets a test place the watch again with a changed profile partway
 * through.
 */
package com.calnenex.cordova.plugins.heartbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.quadetec.ms.sdk.modules.UserModule;

import host.CordovaHost;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The SDK's watch commands, the discovery scan and the signal strength, through SDKManager's MSSDK. */
public class WatchCommandsTest extends WatchTestBase {

	private JSONObject profile;

	@Override
	JSONObject profile() throws Exception {
		// Stays null until a test sets it; from then on, placeWatch uses the replacement profile.
		return profile != null ? profile : super.profile();
	}

	private UserModule user() throws Exception {
		// Every call connects first, so the second call in the alarm test connects again to the
		// newly placed watch.
		connect();
		return SDKManager.instance().getUserModule();
	}

	@Test
	public void aLongTextIsSentInPacketsOfEightCharactersAndShownWhole() throws Exception {
		String text = "Meeting moved to 10:30 in room 4B, bring slides";
		assertTrue(user().sendPushNotification(3, text));
		CordovaHost.run(2000);

		assertEquals(Arrays.asList(text), watch.shown);
		int packets = 0;
		for (byte[] command : watch.commands) {
			// Counts the commands whose first byte is 0xF2. The 47-character text needs six of
			// them, at eight characters each.
			packets += command.length > 0 && (command[0] & 0xFF) == 0xF2 ? 1 : 0;
		}
		assertEquals(6, packets);
	}

	@Test
	public void theCallersNameIsShownOnAnIncomingCall() throws Exception {
		assertTrue(user().setIncomingOn("Alice", 1));
		CordovaHost.run(2000);

		assertEquals(Arrays.asList("Alice"), watch.shown);
	}

	@Test
	public void alarmNamesAreSetWhenTheWatchAcknowledgesEachAndFailWhenItDoesNot() throws Exception {
		ArrayList<HashMap<String, Object>> alarms = new ArrayList<HashMap<String, Object>>();
		for (Object[] alarm : new Object[][] { { 1, "Wake up" }, { 2, "Gym" } }) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("vast_alarm_number", alarm[0]);
			map.put("vast_alarm_name", alarm[1]);
			alarms.add(map);
		}
		assertTrue(user().setVastAlarmName(alarms));
		CordovaHost.run(2000);
		assertTrue(channel.contains("set Vast Alarm Name :true"));
		Map<Integer, String> expected = new HashMap<Integer, String>();
		expected.put(1, "Wake up");
		expected.put(2, "Gym");
		assertEquals(expected, watch.alarmNames);

		// This watch does not acknowledge alarm names, so the same request must end in failure.
		profile = super.profile().put("acknowledgeAlarmNames", false);
		placeWatch();
		assertTrue(user().setVastAlarmName(alarms));
		// The failure comes only after a wait, so the looper gets 7 s instead of 2.
		CordovaHost.run(7000);
		assertTrue(channel.contains("set Vast Alarm Name :false"));
		// the failed job leaves the link free for the next command
		assertTrue(SDKManager.instance().getUserModule().sendPushNotification(1, "ok"));
	}

	@Test
	public void aMedicineScheduleIsSentAndConfirmed() throws Exception {
		byte[] schedule = new byte[] { 8, 0, 1, 12, 30, 1, 20, 0, 1 };
		assertTrue(user().setMedicineRemind(schedule));
		CordovaHost.run(2000);

		assertTrue(channel.contains("Medicine Set true"));
		// copyOf is used because the watch's medicine record may be longer than the schedule sent;
		// only that many bytes are compared.
		assertArrayEquals(schedule, Arrays.copyOf(watch.medicine, schedule.length));
	}

	@Test
	public void aDiscoveryScanFindsTheWatchUntilItsTimerStopsIt() throws Exception {
		// No connect is needed for a discovery scan. The timer is set to 3000 ms, so at 2 s the
		// scan is still running.
		SDKManager.instance().getBLE().startScan(3000);
		CordovaHost.run(2000);
		assertTrue(channel.contains("Found device: TestWatch address: " + ADDRESS));

		CordovaHost.run(2000);
		// 4 s in, past the 3000 ms timer, no scan callback remains registered.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theSignalStrengthOfTheConnectedWatchIsRead() throws Exception {
		connect();
		assertTrue(SDKManager.instance().getBLE().readRSSI());
		CordovaHost.run(1000);

		// -70 is the signal strength the placed watch reports.
		assertTrue(channel.contains("Device rssi: -70"));
	}
}
