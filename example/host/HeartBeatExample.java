/*
 * Runs one JUnit test as a command-line driver. It builds a CordovaHost with printing on, places
 * the Watch from a JSON profile, then reads action/argument pairs from a system property and sends
 * each pair through exec. After every action it lets the main looper run. If example.log is set,
 * Android log output also goes to standard output.
 */
package host;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.Watch;

/**
 * The start: the plugin as a Cordova app loads it, with the watch stand-in placed from a profile,
 * and each action of -Dexample.actions (an action, then its JSON arguments as cordova.exec passes
 * them, e.g. connBLE ["C4:7C:8D:6A:3E:21"] getBLEHR []) sent to it in turn, -Dexample.wait ms of
 * the main looper between them. Run it with: mvn -B test -Dtest=HeartBeatExample -Dexample.actions=...
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost();
		host.print = true;
		if (Boolean.getBoolean("example.log")) {
			ShadowLog.stream = System.out;
		}
		Watch.place(RuntimeEnvironment.getApplication(), Watch.profile(System.getProperty("example.profile", "stubs/watch.json")));
		long wait = Long.parseLong(System.getProperty("example.wait", "15000"));

		// The property is read as a stream of JSON values: a bare word such as connBLE parses as a
		// string, and the bracketed list parses as a JSONArray. An empty property runs no action,
		// and an action with no array after it fails at nextValue or at the cast.
		JSONTokener actions = new JSONTokener(System.getProperty("example.actions", ""));
		while (actions.more()) {
			String action = actions.nextValue().toString();
			JSONArray args = (JSONArray) actions.nextValue();
			System.out.println("> " + action + " " + args);
			if (!host.exec(action, args.toString())) {
				System.out.println("invalid action: " + action);
			}
			// The wait defaults to 15000 ms and follows every action, including one the plugin
			// rejected as invalid.
			CordovaHost.run(wait);
		}
	}
}
