/*
 * Stores each POST that carries both line and name under the key line/name, replacing an earlier
 * file, and wakes waiting await() calls; every other request gets 400.
 */
package de.ellano.pp60pro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the upload server that saved projects are sent to (the real one can't be had).
 * It runs on 127.0.0.1 on a free port, takes POST /upload?name=..&line=.. with the .cld bytes as
 * body and keeps each file in memory under its line and name.
 */
public class UploadServerStandIn {

	private final HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();

	public UploadServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", this::receive);
		server.start();
	}

	/** The address to set as the app's upload server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	public void stop() {
		server.stop(0);
	}

	/** The file received under this line and name, waiting up to timeoutMs for it; null if none came. */
	public synchronized byte[] await(String line, String name, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!files.containsKey(line + "/" + name) && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return files.get(line + "/" + name);
	}

	private void receive(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		int code = 400;
		if ("POST".equals(exchange.getRequestMethod()) && query.containsKey("name") && query.containsKey("line")) {
			synchronized (this) {
				files.put(query.get("line") + "/" + query.get("name"), body);
				notifyAll();
			}
			code = 200;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}
}
