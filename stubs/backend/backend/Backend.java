// Stand-in for the ads site's backend server (not the real one): a small HTTP server (NanoHTTPD) over an
// in-memory store (Store), for running and testing the app. Every request is a POST (or GET) to /<method>[/<more parts>];
// the form body and the query string become the parameters, and "token" picks the logged-in account.
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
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
	static NanoHTTPD server;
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
		register();
		server = new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession session) {
				return Backend.serve(session);
			}
		};
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
	}

	/** Sets every route to its handler. */
	public static void register() {
		Api.register();
		PostingApi.register();
		MessagesApi.register();
	}

	public static synchronized void stop() {
		if (server != null) server.stop();
		server = null;
	}

	/** One request at a time, so the store needs no locking. */
	static synchronized Response serve(IHTTPSession ex) {
		Response.Status code = Response.Status.OK;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			// The path as the request line sends it (percent-decoded): "//courier" is "courier".
			String path = ex.getUri().replaceFirst("^/+", "");
			Req r = new Req();
			r.parts = path.split("/");
			// The query string and the form body.
			ex.parseBody(new HashMap<String, String>());
			r.p = new LinkedHashMap<String, String>(ex.getParms());
			r.user = Store.accountByToken(r.p.get("token"));
			Handler h = routes.get(r.parts[0]);
			Object res = h == null ? null : h.handle(r);
			if (res == null) {
				code = Response.Status.NOT_FOUND;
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
			code = Response.Status.INTERNAL_ERROR;
			out = String.valueOf(e).getBytes();
		}
		return NanoHTTPD.newFixedLengthResponse(code, type, new ByteArrayInputStream(out), out.length);
	}

	/** {"status": status, "message": message}. */
	public static JSONObject status(String status, Object message) throws Exception {
		return new JSONObject().put("status", status).put("message", message);
	}
}
