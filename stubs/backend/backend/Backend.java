// Stand-in for the ads site's backend server (not the real one): a small HTTP server over an in-memory
// store (Store), for running and testing the app. Every request is a POST (or GET) to /<method>[/<more parts>];
// the form body and the query string become the parameters, and "token" picks the logged-in account.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Backend {

	public interface Handler {
		/** A JSONObject, JSONArray or String (UTF-8 text; HTML when it starts with "<"), byte[] (JPEG), or null (404). */
		Object handle(Req r) throws Exception;
	}

	public static class Req {
		/** The path split on "/": parts[0] is the method name, e.g. {"getExtraFilters", "12"}. */
		public String[] parts;
		/** Query string and form body, decoded. */
		public Map<String, String> p;
		/** The account whose token was sent, or null. */
		public JSONObject user;

		public String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}
	}

	static final Map<String, Handler> routes = new HashMap<String, Handler>();
	static HttpServer server;
	/** "http://127.0.0.1:<port>/", for the URLs handed out. */
	public static String base;

	public static void route(String name, Handler h) {
		routes.put(name, h);
	}

	public static void main(String[] args) throws Exception {
		start(8089);
		System.out.println("Backend stand-in on " + base);
	}

	public static synchronized void start(int port) throws Exception {
		base = "http://127.0.0.1:" + port + "/";
		Store.load();
		Api.register();
		PostingApi.register();
		MessagesApi.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// The default executor handles one request at a time, so the store needs no locking.
		server.createContext("/", Backend::serve);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static void serve(HttpExchange ex) {
		int code = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
			Req r = new Req();
			r.parts = path.split("/");
			for (int i = 0; i < r.parts.length; i++) r.parts[i] = URLDecoder.decode(r.parts[i], "UTF-8");
			r.p = new LinkedHashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), r.p);
			parse(new String(readAll(ex.getRequestBody()), "UTF-8"), r.p);
			r.user = Store.accountByToken(r.p.get("token"));
			Handler h = routes.get(r.parts[0]);
			Object res = h == null ? null : h.handle(r);
			if (res == null) {
				code = 404;
				out = new byte[0];
			} else if (res instanceof byte[]) {
				out = (byte[]) res;
				type = path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
			} else {
				String s = res.toString();
				if (s.startsWith("<")) type = "text/html; charset=utf-8";
				out = s.getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes();
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	static void parse(String s, Map<String, String> into) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** {"status": status, "message": message}. */
	public static JSONObject status(String status, Object message) throws Exception {
		return new JSONObject().put("status", status).put("message", message);
	}

	/** An empty JSONArray when a is null. */
	public static JSONArray arr(JSONArray a) {
		return a == null ? new JSONArray() : a;
	}
}
