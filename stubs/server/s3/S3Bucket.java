/*
 * Unlike S3, this bucket checks no policy or signature, so any form with a key field and a file
 * part is stored.
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the S3 bucket that uploadMedia posts to, on the JDK's HTTP server on loopback.
 * A multipart/form-data POST (browser-upload form) stores its "file" part under the "key" field's
 * name in a folder and answers 204; without key or file it answers 400 with an S3-style XML error.
 * A GET of /key serves the stored object, or 404.
 *
 * Start: java stubs/server/s3/S3Bucket.java PORT FOLDER
 */
public class S3Bucket {

	private final HttpServer m_server;
	private final Path m_folder;
	private volatile Map<String, String> m_lastFields = new HashMap<String, String>();

	public S3Bucket(int port, Path folder) throws IOException {
		m_folder = folder;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public static void main(String[] args) throws IOException {
		S3Bucket bucket = new S3Bucket(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("S3 stand-in at " + bucket.url() + " storing in " + args[1]);
	}

	public String url() {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	/** The text fields of the last POST, by name. */
	public Map<String, String> lastFields() {
		return m_lastFields;
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				post(exchange);
			} else {
				Path object = m_folder.resolve(exchange.getRequestURI().getPath().substring(1));
				if (Files.isRegularFile(object)) {
					send(exchange, 200, Files.readAllBytes(object));
				} else {
					sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
				}
			}
		} finally {
			exchange.close();
		}
	}

	private void post(HttpExchange exchange) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int b = contentType.indexOf("boundary=");
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file = null;
		if (b >= 0) {
			byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
			// a leading CRLF lets the first delimiter be found like the others
			byte[] body = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), exchange.getRequestBody().readAllBytes());
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int partStart = start + delimiter.length;
				if (partStart + 2 > body.length || body[partStart] == '-') {
					break;	// closing delimiter
				}
				int next = indexOf(body, delimiter, partStart);
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
				if (next < 0 || headersEnd < 0 || headersEnd > next) {
					break;
				}
				String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
				int n = headers.indexOf("name=\"");
				String name = n < 0 ? "" : headers.substring(n + 6, headers.indexOf('"', n + 6));
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
				// S3 takes the file as the last form field and ignores any fields after it; here
				// every part is read wherever it falls.
				if ("file".equals(name)) {
					file = content;
				} else {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
				start = next;
			}
		}
		m_lastFields = fields;
		String key = fields.get("key");
		if (key == null || key.isEmpty() || file == null) {
			sendError(exchange, 400, "InvalidArgument", "Bucket POST must contain a field named 'key' and a file.");
			return;
		}
		// S3 replaces ${filename} in the key with the uploaded file's name; here the key is used
		// exactly as sent.
		Path object = m_folder.resolve(key);
		Files.createDirectories(object.getParent());
		Files.write(object, file);
		// Always 204, unlike S3, which honours a success_action_status or success_action_redirect
		// field.
		exchange.sendResponseHeaders(204, -1);
	}

	private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
				+ message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; ++i) {
			for (int j = 0; j < pattern.length; ++j) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
