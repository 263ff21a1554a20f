// Stand-in for the ads site's backend server (not the real one): browsing, search, ad details, account and
// saved-ads methods, the pages and the photos. Replies have the shapes the app's screens parse.
package backend;

import static backend.Backend.route;
import static backend.Backend.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Api {

	static final int PAGE = 20;
	static final String[] MONTHS = {"ian", "feb", "mar", "apr", "mai", "iun", "iul", "aug", "sep", "oct", "nov", "dec"};

	static void register() {
		route("getLastVersion", r -> new JSONObject().put("success", Store.data.getString("lastVersion")));
		route("getCategories", r -> Store.data.getJSONArray("categories"));
		route("getRegions", r -> {
			JSONArray out = new JSONArray();
			JSONArray all = Store.data.getJSONArray("regions");
			for (int i = 0; i < all.length(); i++) {
				JSONObject g = all.getJSONObject(i);
				out.put(new JSONObject().put("id", g.get("id")).put("initiale", g.get("initiale")).put("regiune", g.get("regiune"))
						.put("url", g.get("url")).put("breadcrumbs", g.get("breadcrumbs")));
			}
			return out;
		});
		route("getCities", r -> {
			JSONObject g = Store.region(r.get("id_county"));
			return g == null ? new JSONArray() : g.getJSONArray("cities");
		});
		route("getDefaultFilters", r -> Store.data.getJSONArray("defaultFilters"));
		route("getExtraFilters", r -> {
			String cat = r.parts.length > 1 ? r.parts[1] : "0";
			JSONArray out = new JSONArray().put(range("pret"));
			addFilters(out, Store.fieldsOf(cat, "", ""));
			return out;
		});
		route("getRealEstateExtraFilters", r -> {
			String cat = r.parts.length > 1 ? r.parts[1] : "0";
			String type = r.parts.length > 2 && !r.parts[2].equals("0") && !r.parts[2].equals("null") ? r.parts[2] : "";
			JSONArray out = new JSONArray();
			// An exchange has no price.
			if (!type.equals("3")) out.put(range("pret"));
			addFilters(out, Store.fieldsOf(cat, type, r.get("id_city")));
			return out;
		});
		route("getSearchUrl", Api::searchUrl);
		route("cauta", Api::search);
		route("getAdDetails", Api::details);
		route("isUsersAd", r -> {
			JSONObject ad = Store.ad(r.get("id"));
			boolean mine = r.user != null && ad != null && ad.getString("user_id").equals(r.user.getString("id"));
			return new JSONObject().put("status", mine ? "success" : "error");
		});
		route("saveAd", r -> {
			JSONObject ad = Store.ad(r.get("ad_id"));
			if (r.user == null || ad == null) return status("error", r.user == null ? "Trebuie sa fiti autentificat." : "Anuntul nu exista.");
			JSONObject s = savedEntry(r.user, ad.getString("id"));
			if (s == null) {
				s = new JSONObject().put("id", Store.newId()).put("user_id", r.user.getString("id")).put("ad_id", ad.getString("id")).put("ts", Store.now());
				Store.saved.add(s);
			}
			return new JSONObject().put("status", "success").put("id_saved", s.getString("id"));
		});
		route("deleteSavedAd", r -> {
			if (r.user == null) return status("error", "Trebuie sa fiti autentificat.");
			return deleteSaved(r.user, Collections.singletonList(r.get("id_saved")))
					? status("success", "Anuntul a fost scos din lista de favorite.") : status("error", "Anuntul nu este in lista de favorite.");
		});
		route("deleteMultipleSavedAds", r -> {
			if (r.user == null) return status("error", "Trebuie sa fiti autentificat.");
			List<String> ids = new ArrayList<String>();
			for (String s : r.get("ids_saved").split(",")) ids.add(s.trim());
			return deleteSaved(r.user, ids)
					? status("success", "Anunturile au fost scoase din lista de favorite.") : status("error", "Anunturile nu sunt in lista de favorite.");
		});
		route("getSavedAds", r -> {
			JSONArray list = new JSONArray();
			if (r.user != null) {
				List<JSONObject> mine = new ArrayList<JSONObject>();
				for (JSONObject s : Store.saved) if (s.getString("user_id").equals(r.user.getString("id")) && Store.ad(s.getString("ad_id")) != null) mine.add(s);
				mine.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
				for (JSONObject s : mine) {
					JSONObject ad = Store.ad(s.getString("ad_id"));
					list.put(new JSONObject().put("ad_id", ad.getString("id")).put("id_saved", s.getString("id")).put("title", ad.getString("titlu"))
							.put("city", place(ad)).put("price", price(ad)).put("img", thumb(ad))
							.put("phone", ad.getString("afisare_tel").equals("1") ? ad.getString("telefon") : ""));
				}
			}
			return new JSONObject().put("total", list.length()).put("ads", list);
		});
		route("sendEmail", Api::sendEmail);
		route("reportAbuse", r -> {
			JSONObject ad = Store.ad(r.get("id"));
			String err = ad == null ? "Anuntul nu exista." : !validEmail(r.get("email")) ? "Adresa de email nu este valida."
					: r.get("mesaj").trim().isEmpty() ? "Descrieti problema anuntului." : "";
			if (!err.isEmpty()) return new JSONObject().put("error", err);
			Store.reports.add(new JSONObject().put("id", Store.newId()).put("ad_id", ad.getString("id")).put("email", r.get("email"))
					.put("mesaj", r.get("mesaj")).put("ts", Store.now()));
			return new JSONObject().put("success", "Multumim! Sesizarea a fost trimisa si va fi verificata.");
		});
		route("login", r -> {
			JSONObject a = Store.accountByEmail(r.get("email"));
			if (a == null || !a.getString("password").equals(r.get("password"))) return status("error", "Adresa de email sau parola este gresita.");
			if (a.getString("token").isEmpty()) a.put("token", UUID.randomUUID().toString().replace("-", ""));
			return new JSONObject().put("status", "success").put("token", a.getString("token")).put("username", a.getString("username"))
					.put("email", a.getString("email")).put("phone", a.getString("phone"));
		});
		route("getAccountSettings", r -> r.user == null ? new JSONObject() : settings(r.user));
		route("setAccountSettings", Api::setSettings);
		route("changePassword", r -> {
			if (r.user == null) return status("error", "Trebuie sa fiti autentificat.");
			if (r.get("settings_password").length() < 6) return status("error", "Parola trebuie sa contina minim 6 caractere.");
			r.user.put("password", r.get("settings_password"));
			return status("success", "Parola a fost schimbata.");
		});
		route("resetPassword", r -> {
			String email = r.get("forgot_email").trim();
			JSONObject a = validEmail(email) ? Store.accountByEmail(email) : null;
			if (a == null) {
				return new JSONObject().put("status", "error").put("errors", new JSONObject()
						.put("forgot_email", email.isEmpty() ? "Introduceti adresa de email." : !validEmail(email) ? "Adresa de email nu este valida." : "Nu exista niciun cont cu aceasta adresa de email."));
			}
			String pass = UUID.randomUUID().toString().substring(0, 8);
			a.put("password", pass);
			Store.emails.add(new JSONObject().put("to", a.getString("email")).put("subject", "Parola noua").put("text", "Parola ta noua este: " + pass).put("ts", Store.now()));
			return new JSONObject().put("status", "success").put("message_title", "Am trimis o parola noua la adresa " + a.getString("email") + ".");
		});
		route("getNotification", r -> {
			int got = 0, sent = 0;
			if (r.user != null) {
				String me = r.user.getString("id");
				for (JSONObject m : Store.messages) {
					if (!m.getString("to").equals(me) || !m.getString("read").equals("0") || m.getJSONArray("deleted_by").toString().contains("\"" + me + "\"")) continue;
					if (m.getString("initiator").equals(me)) sent++;
					else got++;
				}
			}
			return new JSONObject().put("messages", new JSONObject().put("total", String.valueOf(got + sent))
					.put("primite", String.valueOf(got)).put("trimise", String.valueOf(sent)));
		});
		route("promptRating", r -> {
			if (r.user == null || !r.user.optBoolean("prompt_rating")) return new JSONObject().put("prompt_rating", 0);
			r.user.put("prompt_rating", false);
			JSONObject rec = new JSONObject().put("id", Store.newId()).put("user_id", r.user.getString("id")).put("phone_id", r.get("phone_id"))
					.put("phone_model", r.get("phone_model")).put("system_version", r.get("system_version")).put("accepted", false);
			Store.ratings.add(rec);
			JSONObject t = Store.data.getJSONObject("rating");
			return new JSONObject().put("prompt_rating", Integer.parseInt(rec.getString("id"))).put("title", t.get("title"))
					.put("message", t.get("message")).put("ok_btn", t.get("ok_btn")).put("cancel_btn", t.get("cancel_btn"));
		});
		route("sendExtraDelivery", r -> {
			for (JSONObject rec : Store.ratings) {
				if (rec.getString("id").equals(r.get("record_id"))) {
					rec.put("accepted", true);
					return new JSONObject().put("status", "success");
				}
			}
			return new JSONObject().put("status", "error");
		});
		route("terms", r -> Store.data.getString("terms"));
		route("courier", r -> Store.data.getString("courier"));
		route("img", r -> r.parts.length < 2 ? null : Store.images.get(r.parts[1].replaceFirst("\\.jpg$", "")));
		route("file", r -> r.parts.length < 2 ? null : Store.files.get(r.parts[1]));
	}

	// Filters

	/** The double_picker filter over <name>_min / <name>_max, from data.json "ranges". */
	static JSONObject range(String name) throws Exception {
		JSONObject g = Store.data.getJSONObject("ranges").getJSONObject(name);
		JSONArray values = new JSONArray();
		JSONArray v = g.getJSONArray("values");
		for (int i = 0; i < v.length(); i++) values.put(new JSONObject().put("value", v.getString(i)).put("label", v.getString(i)));
		return new JSONObject().put("label", g.getString("label")).put("display_type", "double_picker").put("filters", new JSONArray()
				.put(new JSONObject().put("name", name + "_min").put("values", values))
				.put(new JSONObject().put("name", name + "_max").put("values", values)));
	}

	/** Category fields as filters: a select is a list (a page of its own when long), a text with a range a double picker. */
	static void addFilters(JSONArray out, JSONArray fields) throws Exception {
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String name = f.getString("field");
			if (f.getString("type").equals("select")) {
				JSONArray values = new JSONArray().put(new JSONObject().put("value", "0").put("label", "Toate"));
				JSONArray v = f.getJSONArray("values");
				for (int j = 0; j < v.length(); j++) values.put(v.get(j));
				out.put(new JSONObject().put("name", name).put("label", f.getString("label"))
						.put("display_type", v.length() > 4 ? "new_page" : "action_menu").put("values", values));
			} else if (Store.data.getJSONObject("ranges").has(name)) {
				out.put(range(name));
			}
		}
	}

	// Search

	/** The list URL of a search: "cauta?" and the filters that are set; paged by the app with "&page=". */
	static Object searchUrl(Backend.Req r) throws Exception {
		StringBuilder url = new StringBuilder("cauta?");
		String sep = "";
		for (Map.Entry<String, String> e : r.p.entrySet()) {
			String v = e.getValue();
			if (e.getKey().equals("token") || v == null || v.isEmpty() || v.equals("null")) continue;
			// The app sends the search text already URL-encoded.
			if (e.getKey().equals("q")) v = URLDecoder.decode(v, "UTF-8");
			url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
			sep = "&";
		}
		return new JSONObject().put("success", url.toString());
	}

	static Object search(Backend.Req r) throws Exception {
		Map<String, String> f = r.p;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject ad : Store.ads) if (matches(ad, f)) found.add(ad);
		boolean byPrice = "sp".equals(f.get("order_type"));
		String page = r.get("page");
		int from = 0;
		if (byPrice) {
			found.sort((a, b) -> {
				double pa = lei(a), pb = lei(b);
				return pa != pb ? Double.compare(pa, pb) : Long.compare(b.optLong("ts"), a.optLong("ts"));
			});
			if (!page.isEmpty()) from = (Integer.parseInt(page) - 1) * PAGE;
		} else {
			found.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
			// The page is the date_approved_ts of the last ad shown: the list goes on from that ad (included,
			// since several ads may share it; the app skips the ones it has).
			if (!page.isEmpty()) {
				long cursor = Long.parseLong(page);
				while (from < found.size() && found.get(from).getLong("ts") > cursor) from++;
			}
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < found.size() && i < from + PAGE; i++) {
			JSONObject ad = found.get(i);
			JSONObject o = new JSONObject().put("id", ad.getString("id")).put("titlu", ad.getString("titlu")).put("src", thumb(ad))
					.put("src_grid", thumb(ad)).put("data", date(ad.getLong("ts"))).put("pret_display", price(ad))
					.put("date_approved_ts", String.valueOf(ad.getLong("ts")));
			if (ad.getString("has_courier").equals("1")) o.put("has_courier", "true");
			if (ad.getString("promoted").equals("1")) o.put("is_promoted", "1");
			list.put(o);
		}
		return new JSONObject().put("anunturi", list).put("has_next_page", from + PAGE < found.size());
	}

	static boolean matches(JSONObject ad, Map<String, String> f) throws Exception {
		if (!ad.getString("status").equals("a")) return false;
		for (Map.Entry<String, String> e : f.entrySet()) {
			String k = e.getKey(), v = e.getValue();
			if (v == null || v.isEmpty() || v.equals("0") || k.equals("token") || k.equals("page") || k.equals("order_type")) continue;
			if (k.equals("category")) {
				JSONObject c = Store.category(ad.getString("cat_id"));
				if (!ad.getString("cat_id").equals(v) && (c == null || !c.getString("parinte").equals(v))) return false;
			} else if (k.equals("county")) {
				// A county id followed by "00" means that county and its neighbours.
				if (v.length() > 2 && v.endsWith("00")) {
					JSONObject g = Store.region(v.substring(0, v.length() - 2));
					String county = ad.getString("county");
					if (g == null || !(g.getString("id").equals(county) || g.getJSONArray("neighbours").toString().contains("\"" + county + "\""))) return false;
				} else if (!ad.getString("county").equals(v)) return false;
			} else if (k.equals("city")) {
				if (!ad.getString("city").equals(v)) return false;
			} else if (k.equals("q")) {
				String text = (ad.getString("titlu") + " " + ad.optString("descriere")).toLowerCase();
				for (String w : v.toLowerCase().trim().split("\\s+")) if (!text.contains(w)) return false;
			} else if (k.equals("img")) {
				if (ad.getJSONArray("imgs").length() == 0) return false;
			} else if (k.endsWith("_min") || k.endsWith("_max")) {
				String field = k.substring(0, k.length() - 4);
				double x = field.equals("pret") ? lei(ad) : num(ad.optString(field));
				if (Double.isNaN(x) || Double.isInfinite(x)) return false;
				double lim = Double.parseDouble(v);
				if (k.endsWith("_min") ? x < lim : x > lim) return false;
			} else if (!ad.optString(k).equals(v)) {
				return false;
			}
		}
		return true;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** The price in lei (eur converted); ads without a price sort last. */
	static double lei(JSONObject ad) {
		double p = num(ad.optString("pret"));
		if (Double.isNaN(p)) return Double.POSITIVE_INFINITY;
		return ad.optString("moneda").equals("eur") ? p * Store.data.optDouble("eurToLei", 5) : p;
	}

	// Ad texts

	static String price(JSONObject ad) throws Exception {
		String p = ad.optString("pret");
		if (p.isEmpty()) return ad.optString("ad_type").equals("4") ? "Gratuit"
				: ad.optString("ad_type").equals("3") || ad.optString("real_estate_type").equals("3") ? "Schimb" : "Pret negociabil";
		StringBuilder s = new StringBuilder(p);
		for (int i = s.length() - 3; i > 0; i -= 3) s.insert(i, '.');
		return s + (ad.optString("moneda").equals("eur") ? " EUR" : " lei");
	}

	static String thumb(JSONObject ad) throws Exception {
		JSONArray imgs = ad.getJSONArray("imgs");
		return imgs.length() == 0 ? "" : Store.imgUrl(imgs.getString(0));
	}

	/** "City, County" (or only the county for the whole county). */
	static String place(JSONObject ad) throws Exception {
		JSONObject g = Store.region(ad.getString("county"));
		String county = g == null ? "" : g.getString("regiune");
		String city = Store.cityLabel(ad.getString("county"), ad.getString("city"));
		return ad.getString("city").equals("0") || city.isEmpty() ? county : city + ", " + county;
	}

	/** "Azi 14:05", "Ieri 09:30" or "12 dec 2024". */
	static String date(long ts) {
		Calendar c = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		c.setTimeInMillis(ts * 1000);
		String hm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) return "Azi " + hm;
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) return "Ieri " + hm;
		return c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
	}

	// Details

	static Object details(Backend.Req r) throws Exception {
		JSONObject ad = Store.ad(r.get("id"));
		if (ad == null) return new JSONObject();
		ad.put("views", ad.optInt("views") + 1);
		String cat = ad.getString("cat_id");
		boolean realEstate = Store.REAL_ESTATE.contains(cat);
		String type = realEstate ? Store.filterLabel("real_estate_type", ad.optString("real_estate_type")) : Store.filterLabel("ad_type", ad.optString("ad_type"));
		JSONObject out = new JSONObject().put("id", ad.getString("id")).put("titlu", ad.getString("titlu"))
				.put("published", new JSONObject().put("approved", date(ad.getLong("ts"))).put("by", ad.getString("nume")))
				.put("ad_type", type).put("afisare_tel", ad.getString("afisare_tel")).put("fara_agenti", ad.optString("fara_agenti"))
				.put("status", ad.getString("status")).put("pret_display", price(ad)).put("localitate", place(ad))
				.put("descriere", ad.optString("descriere")).put("telefon", ad.optString("telefon")).put("url", Backend.base + "anunt/" + ad.getString("id"))
				.put("tip_user", Store.filterLabel("user_type", ad.optString("user_type")))
				.put("categorie", Store.category(cat) == null ? "" : Store.category(cat).getString("categorie"));
		JSONObject s = r.user == null ? null : savedEntry(r.user, ad.getString("id"));
		out.put("is_saved", s == null ? "" : s.getString("id"));
		if (ad.optString("has_courier").equals("1")) out.put("has_courier", "true");
		JSONArray extra = new JSONArray();
		JSONArray fields = Store.fieldsOf(cat, realEstate ? ad.optString("real_estate_type") : "", ad.getString("city"));
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String name = f.getString("field"), v = ad.optString(name);
			if (v.isEmpty()) continue;
			if (f.has("values")) v = Store.optionLabel(f.getJSONArray("values"), v);
			if (!v.isEmpty()) extra.put(new JSONObject().put("field", name).put("label", f.getString("label")).put("value", v));
		}
		out.put("extra_fields", extra);
		JSONArray imgs = ad.getJSONArray("imgs");
		if (imgs.length() == 0) out.put("imgs", new JSONArray());
		else {
			JSONObject o = new JSONObject();
			for (int i = 0; i < imgs.length(); i++) o.put(String.valueOf(i + 1), new JSONObject().put("normal", Store.imgUrl(imgs.getString(i))));
			out.put("imgs", o);
		}
		return out;
	}

	// Saved ads

	static JSONObject savedEntry(JSONObject user, String adId) throws Exception {
		for (JSONObject s : Store.saved) if (s.getString("user_id").equals(user.getString("id")) && s.getString("ad_id").equals(adId)) return s;
		return null;
	}

	/** Removes the user's saved entries with these ids; false when none was there. */
	static boolean deleteSaved(JSONObject user, List<String> ids) throws Exception {
		boolean any = false;
		for (Iterator<JSONObject> it = Store.saved.iterator(); it.hasNext(); ) {
			JSONObject s = it.next();
			if (s.getString("user_id").equals(user.getString("id")) && ids.contains(s.getString("id"))) {
				it.remove();
				any = true;
			}
		}
		return any;
	}

	// Contact

	static boolean validEmail(String e) {
		return e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static Object sendEmail(Backend.Req r) throws Exception {
		JSONObject ad = Store.ad(r.get("id"));
		JSONObject err = new JSONObject();
		if (r.get("nume").trim().isEmpty()) err.put("nume", "Campul nume este obligatoriu.");
		if (!validEmail(r.get("email"))) err.put("email", "Adresa de email nu este valida.");
		if (!r.get("telefon").matches("\\+?[0-9 ]{10,15}")) err.put("telefon", "Numarul de telefon nu este valid.");
		if (r.get("mesaj").trim().isEmpty()) err.put("mesaj", "Campul mesaj este obligatoriu.");
		else if (ad == null || !ad.getString("status").equals("a")) err.put("mesaj", "Anuntul nu mai este activ.");
		if (err.length() > 0) return new JSONObject().put("error", err);
		ad.put("views_email", ad.optInt("views_email") + 1);
		Store.emails.add(new JSONObject().put("to", ad.getString("email")).put("subject", r.get("subject") + ": " + ad.getString("titlu"))
				.put("text", r.get("mesaj") + "\n\n" + r.get("nume") + ", " + r.get("email") + ", " + r.get("telefon")).put("ts", Store.now()));
		return new JSONObject().put("success", "Mesajul a fost trimis vanzatorului.");
	}

	// Account

	static JSONObject settings(JSONObject user) throws Exception {
		JSONObject s = new JSONObject(user.getJSONObject("settings").toString());
		return s.put("settings_email", user.getString("email"));
	}

	static Object setSettings(Backend.Req r) throws Exception {
		if (r.user == null) return status("error", new JSONObject().put("settings_name", "Trebuie sa fiti autentificat."));
		Map<String, String> p = r.p;
		JSONObject err = new JSONObject();
		if (p.containsKey("settings_name") && p.get("settings_name").trim().length() < 3) err.put("settings_name", "Numele trebuie sa aiba minim 3 caractere.");
		if (p.containsKey("settings_phone") && !p.get("settings_phone").matches("\\+?[0-9 ]{10,15}")) err.put("settings_phone", "Numarul de telefon nu este valid.");
		String type = p.containsKey("user_type") ? p.get("user_type") : r.user.getJSONObject("settings").getString("user_type");
		if (type.equals("0")) {
			String serial = p.get("settings_identity_serial"), number = p.get("settings_identity_number");
			if (serial != null && !serial.isEmpty() && !serial.matches("[A-Za-z]{2}")) err.put("settings_identity_serial", "Seria buletinului are doua litere.");
			if (number != null && !number.isEmpty() && !number.equals("0") && !number.matches("[0-9]{6}")) err.put("settings_identity_number", "Numarul buletinului are sase cifre.");
		} else {
			String cif = p.get("settings_identity_cif"), cui = p.get("settings_identity_cui");
			if (cif != null && cif.trim().isEmpty()) err.put("settings_identity_cif", "Campul CIF este obligatoriu.");
			if (cui != null && cui.trim().isEmpty()) err.put("settings_identity_cui", "Campul numar de inregistrare este obligatoriu.");
		}
		if (err.length() > 0) return status("error", err);
		JSONObject s = r.user.getJSONObject("settings");
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			if ((k.startsWith("settings_") || k.equals("user_type")) && !k.equals("settings_email") && !k.equals("settings_password")) s.put(k, e.getValue());
		}
		if (s.getString("settings_identity_number").isEmpty()) s.put("settings_identity_number", "0");
		r.user.put("username", s.getString("settings_name")).put("phone", s.getString("settings_phone"));
		JSONObject out = settings(r.user);
		return out.put("status", "success").put("message", "Datele contului au fost salvate.");
	}
}
