/*
 * Checks WeRun registration from end to end. register starts a WeChatServer with the given app
 * secret and points WeRunApi at it. It then wraps SDKManager's MSCallbacks in a proxy that records
 * each onWeRunConnected before forwarding every call to the manager, starts connectWeRun and polls
 * for the first report. One test registers a connected watch and expects a single (true, ticket)
 * report. The other registers first with no watch and then with a wrong secret, and expects a
 * single (false, "") report each time.
 */
package com.calnenex.cordova.plugins.heartbeat;

import static org.junit.Assert.assertEquals;

import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.thirdparty.WeRunApi;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WeChatServer;

/** WeRun registration of the connected watch, through SDKManager's MSSDK and the WeChat stand-in. */
public class WeRunTest extends WatchTestBase {

	private WeChatServer server;
	/** each onWeRunConnected the SDK reports, as its arguments */
	private final List<List<Object>> connected = new ArrayList<List<Object>>();

	private void register(String appSecret) throws Exception {
		server = new WeChatServer("YOUR_WX_APP_ID", appSecret, "39010");
		WeRunApi.WX_HOST = server.host();
		SDKManager manager = SDKManager.instance();
		manager.sdk.setMSCallbacks((MSCallbacks) Proxy.newProxyInstance(MSCallbacks.class.getClassLoader(), new Class<?>[] { MSCallbacks.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onWeRunConnected")) {
						synchronized (connected) {
							connected.add(Arrays.asList(args));
						}
					}
					return method.invoke(manager, args);
				}));
		manager.getFirmware().connectWeRun();
		// 500 polls of 10 ms cap the wait at about 5 s, and the loop stops at the first report, so
		// a later report is not waited for.
		for (int i = 0; i < 500 && connected.isEmpty(); i++) {
			Thread.sleep(10);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theConnectedWatchIsAuthorizedAndItsTicketReported() throws Exception {
		connect();
		register("YOUR_WX_APP_SECRET");

		String device = server.authorized.keySet().iterator().next();
		// The watch's address D0:11:22:33:44:55 reaches the server without its colons, as
		// D01122334455.
		assertEquals("D01122334455", server.authorized.get(device));
		assertEquals(Arrays.asList(Arrays.asList(true, server.tickets.get(device))), connected);
	}

	@Test
	public void withoutAWatchOrWithARefusedTokenRegistrationFails() throws Exception {
		register("YOUR_WX_APP_SECRET");
		assertEquals(Arrays.asList(Arrays.asList(false, "")), connected);
		assertEquals(0, server.authorized.size());
		// The first server is stopped here because the second register starts a new one, and
		// @After only stops the one held last.
		server.stop();

		connected.clear();
		connect();
		register("another secret");
		assertEquals(Arrays.asList(Arrays.asList(false, "")), connected);
	}
}
