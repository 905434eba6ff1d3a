/*
 * Resets the plugin's and the SDK's static state before each Robolectric test, as a fresh process
 * has it, then builds a CordovaHost and places a Watch read from src/test/resources/watch.json.
 * SDKManager's default callback is swapped for one that records each result's string message in
 * channel, in order, so tests can check what the plugin reported there. Subclasses may override
 * profile() to place a differently set-up watch, and call connect() to exec connBLE for ADDRESS
 * and run the host until the first sync has finished.
 */
package com.calnenex.cordova.plugins.heartbeat;

import com.quadetec.ms.sdk.ble.DeviceGattManager;

import host.CordovaHost;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Watch;

/**
 * The plugin as Cordova loads it, a fresh SDKManager whose default channel is recorded, and the
 * watch stand-in from the test profile.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTestBase {

	static final String ADDRESS = "D0:11:22:33:44:55";
	static final String CONNECTED = "{\"type\": \"watch\", \"name\":\"TestWatch\", \"id\":\"" + ADDRESS + "\", \"state\":\"1\"}";

	CordovaHost host;
	Watch watch;
	/** what reaches SDKManager's default channel */
	final List<String> channel = new ArrayList<String>();

	@Before
	public void placeWatch() throws Exception {
		// The singleton is cleared by reflection because statics outlive a single test in the same
		// JVM, so an earlier test's SDKManager and its state would otherwise carry over.
		Field manager = SDKManager.class.getDeclaredField("manager");
		manager.setAccessible(true);
		manager.set(null, null);
		SDKManager.callbackCC = SDKManager.callbackHR = SDKManager.callbackBP = SDKManager.callbackSYNC = SDKManager.callbackFWBATT = null;
		SDKManager.callback = new CallbackContext("default", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				channel.add(result.getStrMessage());
			}
		};
		SDKManager.appContext = RuntimeEnvironment.getApplication();
		// the SDK's static state, as a new process has it
		DeviceGattManager.deviceAddress = "";
		DeviceGattManager.firmwareVersion = "";
		host = new CordovaHost();
		watch = Watch.place(RuntimeEnvironment.getApplication(), profile());
	}

	JSONObject profile() throws Exception {
		return Watch.profile("src/test/resources/watch.json");
	}

	/** connBLE, and the connection flow with its first sync run to its end */
	void connect() throws Exception {
		host.exec("connBLE", "[\"" + ADDRESS + "\"]");
		CordovaHost.run(15000);
	}

	static String quoted(String json) {
		return JSONObject.quote(json);
	}
}
