/*
 * STAND-IN: the WeChat server that WeRun registration talks to (it can't be had here). A small
 * working replacement on the JDK's HTTP server, on this machine's loopback address: it issues access
 * tokens to the app id and secret it was set up with, device ids and QR tickets for its product id
 * to holders of a token, and authorizes the MAC of a device it issued, keeping what it authorized.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WeChatServer {

	private final HttpServer server;
	private final String appId;
	private final String appSecret;
	private final String productId;
	private final Set<String> tokens = new HashSet<String>();
	private final Set<String> devices = new HashSet<String>();
	/** the MAC authorized for each device id */
	public final Map<String, String> authorized = new HashMap<String, String>();
	/** the QR ticket issued for each device id */
	public final Map<String, String> tickets = new HashMap<String, String>();

	public WeChatServer(String appId, String appSecret, String productId) throws IOException {
		this.appId = appId;
		this.appSecret = appSecret;
		this.productId = productId;
		// Port 0 lets the system pick a free port, which host() reads back; this stub speaks plain
		// HTTP, while WeChat's own server uses HTTPS.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** the host to give WeRunApi.WX_HOST */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		JSONObject answer = new JSONObject();
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/cgi-bin/token":
				// The grant_type parameter that WeChat's token request requires is ignored here,
				// so a request without it still gets a token.
				if (appId.equals(query.get("appid")) && appSecret.equals(query.get("secret"))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					// Tokens stay valid here for as long as the server runs, while WeChat expires
					// an access token after the 7200 seconds it reports in expires_in.
					tokens.add(token);
					answer.put("access_token", token).put("expires_in", 7200);
				} else {
					answer.put("errcode", 40013).put("errmsg", "invalid appid or secret");
				}
				break;
			case "/device/getqrcode":
				if (!tokens.contains(query.get("access_token"))) {
					answer.put("errcode", 40001).put("errmsg", "invalid credential");
				} else if (!productId.equals(query.get("product_id"))) {
					answer.put("base_resp", new JSONObject().put("errcode", 100002).put("errmsg", "invalid product id"));
				} else {
					String device = "gh_" + UUID.randomUUID().toString().substring(0, 12);
					String ticket = "http://we.qq.com/d/" + UUID.randomUUID().toString().replace("-", "");
					devices.add(device);
					tickets.put(device, ticket);
					answer.put("base_resp", new JSONObject().put("errcode", 0).put("errmsg", "ok")).put("deviceid", device).put("qrticket", ticket);
				}
				break;
			case "/device/authorize_device":
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject device = body.getJSONArray("device_list").getJSONObject(0);
				int errcode = !tokens.contains(query.get("access_token")) ? 40001
						: !devices.contains(device.getString("id")) ? 100002
						: !device.getString("mac").matches("[0-9A-F]{12}") ? 100003 : 0;
				if (errcode == 0) {
					authorized.put(device.getString("id"), device.getString("mac"));
				}
				answer.put("resp", new org.json.JSONArray().put(new JSONObject().put("base_info",
						new JSONObject().put("device_type", productId).put("device_id", device.getString("id"))).put("errcode", errcode)
						.put("errmsg", errcode == 0 ? "ok" : "error")));
				break;
			default:
				answer.put("errcode", 40000).put("errmsg", "unknown request");
				break;
			}
		} catch (JSONException e) {
			answer = new JSONObject();
			try {
				answer.put("errcode", 47001).put("errmsg", "data format error");
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
