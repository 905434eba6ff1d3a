/*
 * STAND-IN: the cloud bucket that holds the watch's firmware files (an OSS server can't be had
 * here). A small working replacement on the JDK's HTTP server, on this machine's loopback address:
 * it serves a folder as one bucket, answering the OSS SDK's ListObjects with the XML it parses and
 * GetObject with the file's bytes, to requests signed with the access key id it was set up with.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public final class BucketServer {

	private final HttpServer server;
	private final String bucket;
	private final File folder;
	private final String accessKeyId;
	private int requests;

	public BucketServer(String bucket, File folder, String accessKeyId) throws IOException {
		this.bucket = bucket;
		this.folder = folder;
		this.accessKeyId = accessKeyId;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** the endpoint to give the OSS client */
	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the access key id in the Authorization header is checked and the signature after
		// the colon is ignored, whereas OSS rejects a request whose signature does not match.
		if (authorization == null || !authorization.startsWith("OSS " + accessKeyId + ":")) {
			error(exchange, 403, "InvalidAccessKeyId");
		} else if (!path[0].equals(bucket)) {
			error(exchange, 404, "NoSuchBucket");
		} else if (path.length == 1 || path[1].isEmpty()) {
			respond(exchange, 200, "application/xml", list().getBytes(StandardCharsets.UTF_8));
		} else if (!new File(folder, path[1]).isFile()) {
			error(exchange, 404, "NoSuchKey");
		} else {
			respond(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(folder, path[1]).toPath()));
		}
	}

	private String list() throws IOException {
		SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>" + bucket
				+ "</Name><Prefix></Prefix><Marker></Marker><MaxKeys>100</MaxKeys><Delimiter></Delimiter><IsTruncated>false</IsTruncated>");
		// The listing ignores the prefix, marker and max-keys parameters and always returns the
		// whole folder as not truncated, whereas OSS filters and pages by them. The ETag is a Java
		// hash of the bytes, not the MD5 that OSS gives a simply uploaded object.
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files) {
			byte[] content = Files.readAllBytes(file.toPath());
			xml.append("<Contents><Key>").append(file.getName()).append("</Key><LastModified>")
					.append(iso8601.format(new Date(file.lastModified()))).append("</LastModified><ETag>\"")
					.append(Integer.toHexString(Arrays.hashCode(content))).append("\"</ETag><Type>Normal</Type><Size>")
					.append(content.length).append("</Size><StorageClass>Standard</StorageClass><Owner><ID>")
					.append(accessKeyId).append("</ID><DisplayName>").append(accessKeyId).append("</DisplayName></Owner></Contents>");
		}
		return xml.append("</ListBucketResult>").toString();
	}

	private void error(HttpExchange exchange, int status, String code) throws IOException {
		respond(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
				+ "</Message><RequestId>" + requests + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("x-oss-request-id", String.valueOf(++requests));
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
