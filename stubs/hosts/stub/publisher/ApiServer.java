// Stand-in for the publisher's API server: config.ini, the signed /api and /login addresses and
// the picture upload, served over HTTP on 127.0.0.1 for tests.
package stub.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ApiServer implements HttpHandler {

	private final String appKey;
	private HttpServer server;
	private long lastOrder = System.currentTimeMillis();

	/** "http://127.0.0.1:<port>", set by start. */
	public String baseUrl;
	/** What /config.ini answers as one JSON object; filled by start, tests may change it. */
	public final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Any other status makes /config.ini answer that status with a plain text body. */
	public volatile int configStatus = 200;
	/** When set, /config.ini answers this text instead of the JSON of config. */
	public volatile String configBody;

	/** Every request received, oldest first. */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** When set, Recharge/Orderno refuses with this message. */
	public volatile String refuseOrderMessage;
	/** When set, Recharge/Checkgg fails with this message and credits nothing. */
	public volatile String checkFailMessage;
	/** Order numbers issued by Recharge/Orderno. */
	public final Set<String> orders = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Order numbers credited by Recharge/Checkgg. */
	public final Set<String> credited = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** The recover code of each uid given to game/recover. */
	public final Map<String, String> recoverCodes = Collections.synchronizedMap(new HashMap<String, String>());
	/** The parameters of each fbevent/share_invite, oldest first. */
	public final List<Map<String, String>> shareInvites = new CopyOnWriteArrayList<Map<String, String>>();
	/** The body and content type of the last POST to /upload. */
	public volatile byte[] uploadBody;
	public volatile String uploadContentType;

	public static class Request {
		public final String method;
		public final String path;
		/** The query parameters, URL-decoded. */
		public final Map<String, String> params;
		/** Whether app_secret held the right signature. */
		public final boolean signed;

		Request(String method, String path, Map<String, String> params, boolean signed) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.signed = signed;
		}
	}

	public ApiServer(String appKey) {
		this.appKey = appKey;
	}

	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		config.put("api_url", baseUrl + "/api");
		config.put("login_url", baseUrl + "/login");
		config.put("basic_url", baseUrl + "/main");
		config.put("appinfo_url", baseUrl + "/appinfo?x=1");
		config.put("fb_auto_send", "1");
		config.put("single_server", "0");
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> raw = new LinkedHashMap<String, String>();
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.length() == 0) continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				raw.put(name, value);
				params.put(name, decode(value));
			}
		}
		boolean signed = isSigned(raw);
		requests.add(new Request(exchange.getRequestMethod(), path, params, signed));

		if (path.equals("/config.ini")) {
			if (configStatus != 200) {
				send(exchange, configStatus, "text/plain", "status " + configStatus);
			} else if (configBody != null) {
				send(exchange, 200, "application/json", configBody);
			} else {
				send(exchange, 200, "application/json", json(config));
			}
		} else if (path.equals("/login")) {
			if (signed) {
				send(exchange, 200, "text/html", "<html>login</html>");
			} else {
				send(exchange, 403, "text/html", "<html>forbidden</html>");
			}
		} else if (path.equals("/api")) {
			Map<String, String> answer = signed ? api(params) : fail("bad sign");
			send(exchange, 200, "application/json", json(answer));
		} else if (path.equals("/upload")) {
			uploadContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			uploadBody = readAll(exchange.getRequestBody());
			send(exchange, 200, "application/json", json(ok()));
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private synchronized Map<String, String> api(Map<String, String> params) {
		String call = params.get("group") + "/" + params.get("api");
		if (call.equals("Recharge/Orderno")) {
			if (refuseOrderMessage != null) return fail(refuseOrderMessage);
			lastOrder++;
			String orderno = String.valueOf(lastOrder);
			orders.add(orderno);
			Map<String, String> answer = ok();
			answer.put("orderno", orderno);
			return answer;
		}
		if (call.equals("Recharge/Checkgg")) {
			if (checkFailMessage != null) return fail(checkFailMessage);
			String orderno;
			try {
				orderno = new JSONObject(params.get("usertoken")).optString("developerPayload");
			} catch (Exception e) {
				return fail("bad purchase");
			}
			if (!orders.contains(orderno)) return fail("unknown order");
			if (!credited.add(orderno)) return fail("order already credited");
			return ok();
		}
		if (call.equals("game/recover")) {
			String uid = params.get("uid");
			if (uid == null || uid.length() == 0) return fail("no uid");
			String code = recoverCodes.get(uid);
			if (code == null) {
				code = md5(appKey + " " + uid).substring(0, 8).toUpperCase();
				recoverCodes.put(uid, code);
			}
			Map<String, String> answer = ok();
			answer.put("recover_code", code);
			return answer;
		}
		if (call.equals("fbevent/share_invite")) {
			Map<String, String> invite = new LinkedHashMap<String, String>();
			for (String name : new String[] { "request_id", "frends_num", "frends_fbid", "event_type" }) {
				if (params.containsKey(name)) invite.put(name, params.get(name));
			}
			shareInvites.add(invite);
			return ok();
		}
		return fail("unknown api");
	}

	/** app_secret must be the MD5 of the other raw parameters plus app_secret=appKey, sorted, empty ones left out. */
	private boolean isSigned(Map<String, String> raw) {
		String sign = raw.get("app_secret");
		if (sign == null) return false;
		TreeMap<String, String> sorted = new TreeMap<String, String>(raw);
		sorted.put("app_secret", appKey);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (entry.getValue() == null || entry.getValue().length() == 0) continue;
			if (text.length() > 0) text.append("&");
			text.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sign.equals(md5(text.toString()));
	}

	private static Map<String, String> ok() {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", "1");
		return answer;
	}

	private static Map<String, String> fail(String msg) {
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", "0");
		answer.put("msg", msg);
		return answer;
	}

	/** One flat JSON object of strings. */
	private static String json(Map<String, String> map) {
		StringBuilder out = new StringBuilder("{");
		synchronized (map) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (out.length() > 1) out.append(",");
				quote(out, entry.getKey());
				out.append(":");
				quote(out, entry.getValue() == null ? "" : entry.getValue());
			}
		}
		return out.append("}").toString();
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
