// Stand-in for the ads site's backend server (not the real one): the messages between users about an ad.
// A discussion is an ad plus the account that wrote first about it (the initiator); its messages are Store
// records (keys documented in Store.java).
package backend;

import static backend.Backend.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessagesApi {

	static final int PAGE = 20;
	static final String[] COLORS = {"#e67e22", "#2980b9", "#27ae60", "#8e44ad", "#c0392b", "#16a085"};

	static void register() {
		route("getMessages", MessagesApi::inbox);
		route("getChat", r -> {
			JSONObject ad = Store.ad(r.get("ad_id"));
			// Nothing to show is "" (the screens need "data" and "discussions" in any JSON reply).
			if (r.user == null || ad == null) return "";
			return r.get("initiator").isEmpty() ? heads(r.user, ad) : chat(r.user, ad, r.get("initiator"));
		});
		route("writeMessage", r -> {
			JSONObject ad = Store.ad(r.get("ad_id"));
			if (r.user == null) return new JSONObject().put("error", "Trebuie sa fiti autentificat.");
			if (ad == null) return new JSONObject().put("error", "Anuntul nu mai exista.");
			String me = r.user.getString("id"), owner = ad.getString("user_id");
			String to = me.equals(owner) ? r.get("to") : owner;
			JSONObject other = Store.account(to);
			if (other == null || to.equals(me)) return new JSONObject().put("error", "Destinatarul nu exista.");
			if (r.get("message").trim().isEmpty()) return new JSONObject().put("error", "Scrieti un mesaj.");
			if (blocked(other, me)) return new JSONObject().put("error", "Utilizatorul nu mai primeste mesaje de la dumneavoastra.");
			if (blocked(r.user, to)) return new JSONObject().put("error", "Ati blocat acest utilizator. Deblocati-l pentru a-i scrie.");
			post(ad, me, to, me.equals(owner) ? to : me, r.get("message").trim());
			return new JSONObject().put("success", "1");
		});
		route("banUser", r -> {
			JSONObject other = Store.account(r.get("user"));
			if (r.user == null || other == null || other.getString("id").equals(r.user.getString("id"))) return new JSONObject();
			JSONArray banned = r.user.getJSONArray("banned");
			for (int i = banned.length() - 1; i >= 0; i--) if (banned.getString(i).equals(other.getString("id"))) banned.remove(i);
			if (r.get("type").equals("1")) banned.put(other.getString("id"));
			return new JSONObject().put("message", r.get("type").equals("1") ? "Utilizatorul a fost blocat." : "Utilizatorul a fost deblocat.");
		});
		route("deleteDiscussion", r -> {
			JSONObject ad = Store.ad(r.get("id"));
			if (r.user == null || ad == null) return new JSONObject();
			String me = r.user.getString("id");
			List<JSONObject> d = discussion(ad.getString("id"), me.equals(ad.getString("user_id")) ? r.get("user") : me);
			if (d.isEmpty()) return new JSONObject();
			for (JSONObject m : d) if (!deletedBy(m, me)) m.getJSONArray("deleted_by").put(me);
			return new JSONObject().put("deleted", "1");
		});
	}

	/**
	 * Stores a message from account from to account to about ad, in the discussion of initiator; writing
	 * brings a deleted discussion back for both.
	 */
	public static JSONObject post(JSONObject ad, String from, String to, String initiator, String text) throws Exception {
		for (JSONObject m : discussion(ad.getString("id"), initiator)) m.put("deleted_by", new JSONArray());
		JSONObject m = new JSONObject().put("id", Store.newId()).put("ad_id", ad.getString("id")).put("from", from).put("to", to)
				.put("initiator", initiator).put("text", text).put("ts", Store.now()).put("read", "0")
				.put("images", new JSONArray()).put("files", new JSONArray()).put("deleted_by", new JSONArray());
		Store.messages.add(m);
		if (!from.equals(ad.getString("user_id"))) ad.put("views_email", ad.optInt("views_email") + 1);
		return m;
	}

	/** Unread messages to the ad's owner about the ad (the badge in My Ads). */
	static int unreadOnAd(JSONObject ad) throws Exception {
		int n = 0;
		for (JSONObject m : Store.messages) {
			if (m.getString("ad_id").equals(ad.getString("id")) && m.getString("to").equals(ad.getString("user_id")) && m.getString("read").equals("0")
					&& !deletedBy(m, ad.getString("user_id"))) n++;
		}
		return n;
	}

	static boolean blocked(JSONObject account, String id) throws Exception {
		return account.getJSONArray("banned").toString().contains("\"" + id + "\"");
	}

	static boolean deletedBy(JSONObject m, String id) throws Exception {
		return m.getJSONArray("deleted_by").toString().contains("\"" + id + "\"");
	}

	/** The discussion's messages, oldest first. */
	static List<JSONObject> discussion(String adId, String initiator) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : Store.messages) if (m.getString("ad_id").equals(adId) && m.getString("initiator").equals(initiator)) out.add(m);
		out.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
		return out;
	}

	/** All discussions matching (ad, initiator), by "ad_id/initiator", newest last message first. */
	static List<List<JSONObject>> discussions(Filter f) throws Exception {
		Map<String, List<JSONObject>> byKey = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject m : Store.messages) {
			JSONObject ad = Store.ad(m.getString("ad_id"));
			if (ad == null || !f.ok(ad, m.getString("initiator"))) continue;
			String key = m.getString("ad_id") + "/" + m.getString("initiator");
			if (!byKey.containsKey(key)) byKey.put(key, discussion(m.getString("ad_id"), m.getString("initiator")));
		}
		List<List<JSONObject>> out = new ArrayList<List<JSONObject>>(byKey.values());
		out.sort((a, b) -> Long.compare(last(b).optLong("ts"), last(a).optLong("ts")));
		return out;
	}

	interface Filter {
		boolean ok(JSONObject ad, String initiator) throws Exception;
	}

	static JSONObject last(List<JSONObject> d) {
		return d.get(d.size() - 1);
	}

	static int unread(List<JSONObject> d, String me) throws Exception {
		int n = 0;
		for (JSONObject m : d) if (m.getString("to").equals(me) && m.getString("read").equals("0")) n++;
		return n;
	}

	static String name(String id) throws Exception {
		JSONObject a = Store.account(id);
		return a == null ? "Utilizator" : a.getString("username");
	}

	static String initials(String name) {
		StringBuilder s = new StringBuilder();
		for (String w : name.trim().split("\\s+")) if (!w.isEmpty() && s.length() < 2) s.append(Character.toUpperCase(w.charAt(0)));
		return s.toString();
	}

	static String color(String id) {
		return COLORS[Math.abs(id.hashCode()) % COLORS.length];
	}

	/** The last message's text, or what it carries. */
	static String preview(JSONObject m) throws Exception {
		if (!m.getString("text").isEmpty()) return m.getString("text");
		return m.getJSONArray("images").length() > 0 ? "Imagine" : "Fisier atasat";
	}

	/** One inbox tab: "primite" = discussions on my ads, "trimise" = the ones I started; 20 a page. */
	static Object inbox(Backend.Req r) throws Exception {
		if (r.user == null) return new JSONObject().put("total", 0).put("message", new JSONArray());
		String me = r.user.getString("id");
		boolean got = !r.get("message_type").equals("trimise");
		List<List<JSONObject>> all = discussions((ad, initiator) -> got ? ad.getString("user_id").equals(me) && !initiator.equals(me) : initiator.equals(me));
		all.removeIf(d -> {
			try {
				return deletedBy(last(d), me);
			} catch (Exception e) {
				return false;
			}
		});
		int page = Math.max(1, r.get("page").matches("[0-9]+") ? Integer.parseInt(r.get("page")) : 1);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PAGE; i < all.size() && i < page * PAGE; i++) {
			List<JSONObject> d = all.get(i);
			JSONObject m = last(d), ad = Store.ad(m.getString("ad_id"));
			String initiator = m.getString("initiator");
			String other = got ? initiator : ad.getString("user_id");
			JSONObject acc = Store.account(other);
			list.put(new JSONObject()
					.put("message", new JSONObject().put("id", m.getString("id")).put("time", Api.date(m.getLong("ts"))).put("initiator", initiator)
							.put("text", preview(m)).put("users_name", name(other)).put("new", String.valueOf(unread(d, me))))
					.put("owner", new JSONObject().put("profile", new JSONObject().put("initials", initials(name(other))).put("color", color(other))
							.put("phone", acc == null ? "" : acc.getString("phone")).put("photo", "")))
					.put("ad", new JSONObject().put("id", ad.getString("id")).put("title", ad.getString("titlu")).put("price_combined", Api.price(ad))));
		}
		return new JSONObject().put("total", all.size()).put("message", list);
	}

	static JSONObject adData(JSONObject ad) throws Exception {
		return new JSONObject().put("id", ad.getString("id")).put("title", ad.getString("titlu")).put("price_combined", Api.price(ad))
				.put("first_image", Api.thumb(ad));
	}

	/** The owner's view of an ad: one head per discussion, deleted ones too. */
	static Object heads(JSONObject user, JSONObject ad) throws Exception {
		String owner = ad.getString("user_id");
		if (!user.getString("id").equals(owner)) return "";
		List<List<JSONObject>> all = discussions((a, initiator) -> a.getString("id").equals(ad.getString("id")));
		JSONArray list = new JSONArray();
		for (List<JSONObject> d : all) {
			JSONObject m = last(d);
			String initiator = m.getString("initiator");
			list.put(new JSONObject().put("head", new JSONObject().put("id", m.getString("id")).put("time", Api.date(m.getLong("ts")))
					.put("initials", initials(name(initiator))).put("color", color(initiator)).put("initiator", initiator).put("text", preview(m))
					.put("users_name", name(initiator)).put("new", String.valueOf(unread(d, owner))).put("photo", "")
					.put("deleted_by_initiator", deletedBy(m, initiator) ? "1" : "0").put("deleted_by_owner", deletedBy(m, owner) ? "1" : "0")));
		}
		return new JSONObject().put("total", all.size()).put("data", adData(ad)).put("discussions", list);
	}

	/** One discussion, for one of its two sides; reading it marks the messages to me as read. */
	static Object chat(JSONObject user, JSONObject ad, String initiator) throws Exception {
		String me = user.getString("id"), owner = ad.getString("user_id");
		if (!me.equals(owner) && !me.equals(initiator)) return "";
		String other = me.equals(owner) ? initiator : owner;
		JSONObject acc = Store.account(other);
		String phone = other.equals(owner) ? (ad.getString("afisare_tel").equals("1") ? ad.getString("telefon") : "") : acc == null ? "" : acc.getString("phone");
		JSONArray list = new JSONArray();
		String day = "";
		for (JSONObject m : discussion(ad.getString("id"), initiator)) {
			if (m.getString("to").equals(me)) m.put("read", "1");
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(m.getLong("ts") * 1000);
			String d = Api.date(m.getLong("ts")).replaceFirst(" [0-9]{2}:[0-9]{2}$", "");
			if (!d.equals(day)) list.put(new JSONObject().put("splitter", d));
			day = d;
			JSONArray images = new JSONArray(), files = new JSONArray();
			for (int i = 0; i < m.getJSONArray("images").length(); i++) {
				String url = Store.imgUrl(m.getJSONArray("images").getString(i));
				images.put(new JSONObject().put("preview", url).put("url", url));
			}
			for (int i = 0; i < m.getJSONArray("files").length(); i++) {
				String f = m.getJSONArray("files").getString(i);
				files.put(new JSONObject().put("real_name", f).put("url", Backend.base + "file/" + f));
			}
			list.put(new JSONObject().put("text", m.getString("text")).put("from", m.getString("from"))
					.put("time", String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)))
					.put("attachments", new JSONObject().put("image", images).put("other", files)));
		}
		return new JSONObject().put("talking_with_id", other).put("current_user", me).put("can_bann", 1).put("banned", blocked(user, other) ? 1 : 0)
				.put("owner", new JSONObject().put("profile", new JSONObject().put("email_id", owner))).put("phone", phone)
				.put("data", adData(ad)).put("discussions", list);
	}
}
