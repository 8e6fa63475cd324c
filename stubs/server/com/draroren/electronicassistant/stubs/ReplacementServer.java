/*
 * Stand-in for the servers the app calls at fixed addresses, which can't be reached here: the
 * parts catalogue (/apii1.aspx), the app server (.../Index/getAppTime, getRecommendApp,
 * addDownRecord), the feedback server (.../Index/addSuggestion) and the files hosts (PDFs, images,
 * icons, version.json). One JDK HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy,
 * so no address in the app changes; it answers by the request's path, whatever the host, from the
 * data files in stubs/data, and keeps what the app sent for a test to read back.
 */
package com.draroren.electronicassistant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplacementServer {
	private static final File DATA = new File("stubs/data");
	private static final int PAGE_SIZE = 5;

	/** The recommended apps list that the app server answers; a test may point it at another file. */
	public static File appsFile;
	/** The folder that the files hosts serve; a test may point it at another folder. */
	public static File filesDir;
	/** When set, answers go out chunked, with no length; a test may set it. */
	public static boolean chunked;
	/** "imei/docid" of each download the app recorded. */
	public static final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
	/** The form fields of each suggestion the app posted. */
	public static final List<Map<String, String>> suggestions = Collections
			.synchronizedList(new ArrayList<Map<String, String>>());

	private static HttpServer server;

	/**
	 * Starts the server once on a free port and makes it the JVM's HTTP proxy; each call goes back
	 * to the shipped data and forgets what was recorded.
	 */
	public static synchronized void start() throws IOException {
		appsFile = new File(DATA, "apps.json");
		filesDir = new File(DATA, "files");
		chunked = false;
		downloads.clear();
		suggestions.clear();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ReplacementServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			int call = path.indexOf("/Index/");
			if (path.endsWith("/apii1.aspx")) {
				catalogue(exchange, query);
			} else if (call >= 0) {
				appServer(exchange, path.substring(call + "/Index/".length()).split("/"));
			} else {
				File file = new File(filesDir, path);
				if (file.isFile()) {
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found");
				}
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString());
		} finally {
			exchange.close();
		}
	}

	private static void catalogue(HttpExchange exchange, Map<String, String> query) throws Exception {
		JSONArray parts = new JSONArray(read(new File(DATA, "parts.json")));
		if ("PartNoList".equals(query.get("ApiKey"))) {
			String key = String.valueOf(query.get("PartNoKey")).toLowerCase();
			int first = (Integer.parseInt(query.get("page")) - 1) * PAGE_SIZE;
			JSONArray found = new JSONArray();
			int matched = 0;
			for (int i = 0; i < parts.length(); i++) {
				JSONObject part = parts.getJSONObject(i);
				if (part.getString("PartNoName").toLowerCase().contains(key)
						&& matched++ >= first && found.length() < PAGE_SIZE) {
					JSONObject row = new JSONObject();
					for (String name : new String[] { "DocId", "DocIdFormat", "PartNoName", "Description",
							"CNDescription", "ManufacturerShort" }) {
						row.put(name, part.get(name));
					}
					found.put(row);
				}
			}
			json(exchange, found.toString());
			return;
		}
		for (int i = 0; "PartNo".equals(query.get("ApiKey")) && i < parts.length(); i++) {
			JSONObject part = parts.getJSONObject(i);
			if (part.getString("DocIdFormat").equals(query.get("PartNoid"))) {
				JSONObject detail = new JSONObject();
				for (String name : new String[] { "PartNoName", "Description", "CNDescription", "Manufacturer",
						"PdfUrl", "Spec" }) {
					detail.put(name, part.get(name));
				}
				JSONArray images = part.optJSONArray("PartNoImg");
				detail.put("PartNoImg", images == null ? "null" : images.toString());
				json(exchange, detail.toString());
				return;
			}
		}
		send(exchange, 404, "text/plain", "no such part");
	}

	private static void appServer(HttpExchange exchange, String[] call) throws Exception {
		JSONArray apps = new JSONArray(read(appsFile));
		if ("getAppTime".equals(call[0])) {
			String time = apps.length() == 0 ? "null"
					: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(appsFile.lastModified()));
			json(exchange, "\"" + time + "\"");
		} else if ("getRecommendApp".equals(call[0])) {
			json(exchange, apps.length() == 0 ? "null" : apps.toString());
		} else if ("addDownRecord".equals(call[0]) && call.length == 5) {
			downloads.add(call[2] + "/" + call[4]);
			json(exchange, "success");
		} else if ("addSuggestion".equals(call[0])) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			suggestions.add(form(new String(body, StandardCharsets.UTF_8)));
			json(exchange, "success");
		} else {
			send(exchange, 404, "text/plain", "no such call");
		}
	}

	private static Map<String, String> form(String encoded) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return fields;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/json", body);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
