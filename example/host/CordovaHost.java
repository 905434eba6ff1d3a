/*
 * Builds a Robolectric Activity, grants the Bluetooth permissions and initializes
 * HeartBeatBLEPlugin with a CordovaInterfaceImpl and a proxy web view, so that tests can call
 * actions as JavaScript would. Each exec gets a fresh callback id "HeartBeatBLEPlugin<n>", with n
 * counting from 1. Every PluginResult the plugin sends for that id becomes one line in received,
 * and results(n) later picks out the lines of the n-th call. Answers that come later only appear
 * after run has let the main looper advance, so callers must exec, then run, then read results.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.calnenex.cordova.plugins.heartbeat.HeartBeatBLEPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Cordova's part for the plugin, and no more: an Activity, a real CordovaInterfaceImpl, the
 * plugin initialized as PluginManager does, Bluetooth permissions granted, and each action sent
 * through execute(action, rawArgs, callbackContext). Every result goes through Cordova's own
 * CallbackContext to a web view that records (and prints) what JavaScript would receive.
 */
public final class CordovaHost {

	/** what JavaScript received, one line a result: callbackId status message keepCallback */
	public final List<String> received = new ArrayList<String>();
	/**
	 * When true, receive also prints each line to standard output as it arrives.
	 */
	public boolean print;

	private final Activity activity;
	private final HeartBeatBLEPlugin plugin = new HeartBeatBLEPlugin();
	private final CordovaWebView webView;
	private int nextCallbackId;

	public CordovaHost() {
		Application application = RuntimeEnvironment.getApplication();
		// The permissions are granted on the application before the plugin exists, so any
		// permission check made through it already passes.
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The proxy acts only on sendPluginResult and hands its result and callback id to receive.
		// Every other CordovaWebView method does nothing and returns null.
		webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) {
						receive((PluginResult) args[0], (String) args[1]);
					}
					return null;
				});
		// This must run after the activity and the web view exist, because both are handed to the
		// plugin here.
		plugin.privateInitialize("HeartBeatBLEPlugin", new CordovaInterfaceImpl(activity), webView, new CordovaPreferences());
	}

	/**
	 * Synchronized together with results, so a line is never added while results is iterating over
	 * received. getStatus gives the ordinal of PluginResult.Status, and values() maps it back to a
	 * name. getMessage is the JSON-encoded message, so string messages keep their quotes, as in
	 * HeartBeatBLEPlugin4 OK "66" keepCallback=false.
	 */
	private synchronized void receive(PluginResult result, String callbackId) {
		String line = callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
				+ " keepCallback=" + result.getKeepCallback();
		received.add(line);
		if (print) {
			System.out.println(line);
		}
	}

	/** cordova.exec(ok, err, "HeartBeatBLEPlugin", action, args): false for an invalid action */
	public boolean exec(String action, String rawArgs) throws JSONException {
		// The increment comes first, so the first call gets id 1, which matches results(1).
		String callbackId = "HeartBeatBLEPlugin" + (++nextCallbackId);
		return plugin.execute(action, rawArgs, new CallbackContext(callbackId, webView));
	}

	/** lets the main looper run for this long, so that the watch's answers arrive */
	public static void run(long millis) {
		// idleFor advances the shadowed main looper's clock and runs every task due within it. It
		// is static because all hosts share that looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** the results that reached the callback of the n-th exec, in order */
	public synchronized List<String> results(int n) {
		List<String> results = new ArrayList<String>();
		for (String line : received) {
			// The trailing space keeps n = 1 from also matching ids 10, 11 and so on. The
			// substring drops the id, so each result starts at its status.
			if (line.startsWith("HeartBeatBLEPlugin" + n + " ")) {
				results.add(line.substring(line.indexOf(' ') + 1));
			}
		}
		return results;
	}
}
