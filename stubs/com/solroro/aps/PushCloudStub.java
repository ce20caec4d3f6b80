/*
 * Stand-in for the push cloud server, which can't be had here: a small HTTP server on 127.0.0.1
 * at a free port that answers the library's GCM sender-id request (GET <base>/gcm_sender_id?app_key=K)
 * from the app keys and sender ids that whoever starts it gives, and refuses an unknown key.
 */
package com.solroro.aps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PushCloudStub implements AutoCloseable {

	private final Map<String, String> senderIds;
	private final HttpServer server;
	private int requests;

	public PushCloudStub(Map<String, String> senderIdsByAppKey) throws IOException {
		senderIds = new HashMap<>(senderIdsByAppKey);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/gcm_sender_id", this::answer);
		server.start();
	}

	public URL baseURL() throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort());
	}

	public synchronized int requests() {
		return requests;
	}

	private void answer(HttpExchange exchange) throws IOException {
		synchronized (this) {
			requests++;
		}
		String appKey = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("app_key=")) {
				appKey = URLDecoder.decode(pair.substring("app_key=".length()), "UTF-8");
			}
		}
		String senderId = senderIds.get(appKey);
		Map<String, String> answer = new HashMap<>();
		if (senderId == null) {
			answer.put("error", "Unknown app key: " + appKey);
		} else {
			answer.put("sender_id", senderId);
		}
		byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(senderId == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
