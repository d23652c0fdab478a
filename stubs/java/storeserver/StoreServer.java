package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the store's servers (every *.example host the app names): one HTTP server on port
 * 80 of the address that stubs/hosts gives those names, serving the catalogue in
 * stubs/catalogue.json. The app reaches it through -Djdk.net.hosts.file=stubs/hosts; each area's
 * calls are in the *Api classes beside this one.
 */
public class StoreServer {

	/** One call: a handler answers with a JSON object, or with bytes through Request.reply. */
	public interface Api {
		Object handle(Request request) throws Exception;
	}

	/** A request as the handlers see it: host, path, and the query and form fields together. */
	public static class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final byte[] body;
		final Map<String, String> headers = new HashMap<String, String>();
		/** headers of the answer beside Content-Type */
		final Map<String, String> replyHeaders = new HashMap<String, String>();
		byte[] replyBytes;
		String replyType;
		int replyStatus = 200;

		Request(String method, String host, String path, byte[] body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.body = body;
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** Answers with raw bytes instead of JSON. */
		public Object reply(int status, String contentType, byte[] bytes) {
			replyStatus = status;
			replyType = contentType;
			replyBytes = bytes;
			return null;
		}
	}

	private static final Map<String, Api> routes = new HashMap<String, Api>();
	private static HttpServer server;
	private static volatile boolean refusing;

	/** Starts the server once per process; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		Catalogue.load(new File("stubs"));
		AccountApi.register();
		PayApi.register();
		GameApi.register();
		FileApi.register();
		HallApi.register();
		GuideApi.register();
		DetailApi.register();
		SearchApi.register();
		DownloadApi.register();
		FlashApi.register();
		FeedbackApi.register();
		server = HttpServer.create(new InetSocketAddress(address(), 80), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** While refusing, every call gets HTTP 503, as a server that is down would. */
	public static void setRefusing(boolean refuse) {
		refusing = refuse;
	}

	/** Adds the call at host + path; a path ending in '*' takes every path below it. */
	static void route(String host, String path, Api api) {
		routes.put(host + path, api);
	}

	/** The address the store's names map to in stubs/hosts. */
	private static InetAddress address() throws IOException {
		for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length > 1 && !parts[0].startsWith("#")) {
				return InetAddress.getByName(parts[0]);
			}
		}
		throw new IOException("stubs/hosts names no address");
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		Request request = new Request(exchange.getRequestMethod(), host, URLDecoder.decode(path, "UTF-8"),
				readAll(exchange.getRequestBody()));
		for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
			request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
		}
		parseFields(exchange.getRequestURI().getRawQuery(), request.params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseFields(new String(request.body, "UTF-8"), request.params);
		}
		Api api = find(host + request.path);
		byte[] out;
		try {
			if (refusing) {
				request.reply(503, "text/plain", "refusing".getBytes("UTF-8"));
			} else if (api == null) {
				request.reply(404, "text/plain", ("no call " + host + request.path).getBytes("UTF-8"));
			} else {
				Object result = api.handle(request);
				if (result != null) {
					request.reply(200, "application/json; charset=utf-8", result.toString().getBytes("UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			request.reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
		out = request.replyBytes;
		exchange.getResponseHeaders().set("Content-Type", request.replyType);
		for (Map.Entry<String, String> h : request.replyHeaders.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		if ("HEAD".equals(request.method)) {
			exchange.sendResponseHeaders(request.replyStatus, -1);
		} else {
			exchange.sendResponseHeaders(request.replyStatus, out.length == 0 ? -1 : out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		}
		exchange.close();
	}

	private static Api find(String key) {
		Api api = routes.get(key);
		for (Map.Entry<String, Api> e : routes.entrySet()) {
			String k = e.getKey();
			if (api == null && k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1))) {
				api = e.getValue();
			}
		}
		return api;
	}

	private static void parseFields(String text, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The store's reply envelope: {ok, reason, data}. */
	static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("ok", true).put("reason", "").put("data", data == null ? new JSONObject() : data);
	}

	static JSONObject fail(String reason) throws Exception {
		return new JSONObject().put("ok", false).put("reason", reason).put("data", new JSONObject());
	}
}
