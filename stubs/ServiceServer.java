/*
 * A small working stand-in for the service's server, for runs and tests on this machine
 * (JDK's com.sun.net.httpserver on 127.0.0.1):
 *   POST upload                multipart; saves the part inputPicture under a new name and replies
 *                              <script>setTmpFile('NAME');</script>
 *   POST request               the service form; keeps the request and replies a page that confirms it
 *   GET  boothinfo?event_id=N  the booths of that event as the kept requests give them
 * Run: java stubs/ServiceServer.java [port]   (port 8080 by default; uploads go to a new temporary folder)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ServiceServer {
	public final HttpServer http;
	public final Path uploads;
	private final List<Map<String, String>> requests = new ArrayList<>();
	private int uploaded = 0;
	private static final String PAGE = "<!DOCTYPE html><meta name=\"viewport\" content=\"width=device-width\">";

	public ServiceServer(int port, Path uploads) throws IOException {
		this.uploads = uploads;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/upload", this::upload);
		http.createContext("/request", this::request);
		http.createContext("/boothinfo", this::boothInfo);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		ServiceServer server = new ServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Files.createTempDirectory("uploads"));
		System.out.println("http://127.0.0.1:" + server.http.getAddress().getPort() + "/, uploads in " + server.uploads);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] picture = !type.contains("boundary=") ? null : part(exchange.getRequestBody().readAllBytes(),
				type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), "inputPicture");
		if (picture == null) {
			reply(exchange, 400, "No inputPicture");
			return;
		}
		String name;
		synchronized (this) {
			name = "picture_" + ++uploaded + ".jpg";
		}
		Files.write(uploads.resolve(name), picture);
		reply(exchange, 200, "<script>setTmpFile('" + name + "');</script>");
	}

	private void request(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		synchronized (requests) {
			requests.add(form);
		}
		reply(exchange, 200, PAGE + "<p>Thank you, " + html(form.get("name")) + ". Your request for booth "
				+ html(form.get("booth")) + " is received.</p>");
	}

	private void boothInfo(HttpExchange exchange) throws IOException {
		String eventId = form(exchange.getRequestURI().getRawQuery()).get("event_id");
		StringBuilder rows = new StringBuilder();
		synchronized (requests) {
			for (Map<String, String> r : requests)
				if (r.get("event_id") != null && r.get("event_id").equals(eventId))
					rows.append("<tr><td>" + html(r.get("booth")) + "</td><td>" + html(r.get("company")) + "</td><td>"
							+ html(r.get("name")) + "</td><td>" + html(r.get("mobile")) + "</td></tr>");
		}
		reply(exchange, 200, PAGE + (rows.length() == 0 ? "<p>No booths for this event yet.</p>"
				: "<table><tr><th>Booth</th><th>Company</th><th>Name</th><th>Mobile</th></tr>" + rows + "</table>"));
	}

	// The content of the named part of a multipart body
	private static byte[] part(byte[] body, String boundary, String name) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\""))
				return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static String html(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void reply(HttpExchange exchange, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
