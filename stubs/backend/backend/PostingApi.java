// Stand-in for the ads site's backend server (not the real one): posting and changing ads (the add-ad form
// and its pickers, validation, photos), the user's own ads and their deactivation. The form is data-posting.json's
// "addAdForm"; ads are Store records (keys documented in Store.java).
package backend;

import static backend.Backend.route;
import static backend.Backend.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostingApi {

	static final int PAGE = 10;
	/** Ids handed out by getIdForInsert and not used yet; a new ad's photos are uploaded under one. */
	static final Set<String> insertIds = new HashSet<String>();
	/** Form field name -> ad key, where they differ (ModifyAd knows some fields by other names). */
	static final Map<String, String> AD_KEY = new HashMap<String, String>();
	/** Ad key -> the field name in the modify form. */
	static final Map<String, String> MODIFY_NAME = new HashMap<String, String>();

	static {
		AD_KEY.put("afiseaza_tel", "afisare_tel");
		AD_KEY.put("phone", "telefon");
		AD_KEY.put("real_estate_exchange_type", "schimb_cu");
		AD_KEY.put("real_estate_exchange_rooms", "schimb_camere");
		AD_KEY.put("real_estate_exchange_custom", "schimb_altceva");
		MODIFY_NAME.put("telefon", "phone");
		MODIFY_NAME.put("schimb_cu", "real_estate_exchange_type");
		MODIFY_NAME.put("schimb_camere", "real_estate_exchange_rooms");
		MODIFY_NAME.put("schimb_altceva", "real_estate_exchange_custom");
	}

	static void register() {
		route("getIdForInsert", r -> {
			String id = Store.newId();
			insertIds.add(id);
			return new JSONObject().put("index", id);
		});
		route("getDefaultFields", r -> {
			JSONArray out = new JSONArray();
			JSONArray form = Store.data.getJSONArray("addAdForm");
			for (int i = 0; i < form.length(); i++) {
				// A logged-in user posts on the own account, with no password.
				if (r.user == null || !form.getJSONObject(i).getString("field").equals("parola")) out.put(form.get(i));
			}
			return out;
		});
		route("groupCallback", PostingApi::groupCallback);
		route("addAd", PostingApi::addAd);
		route("uploadImages", r -> {
			String key = r.get("ad_id");
			boolean allowed = r.get("new_ad").equals("1") ? insertIds.contains(key) : owns(r.user, Store.ad(key));
			byte[] img = allowed ? Base64.getDecoder().decode(r.get("image")) : new byte[0];
			if (img.length == 0) return new JSONObject().put("uploaded", "0");
			// The app sends its first photo as version 0 but lists it as 1.
			Store.images.put(key + "_" + Math.max(1, Integer.parseInt(r.get("img_version"))), img);
			return new JSONObject().put("uploaded", "1");
		});
		route("modifyAd", PostingApi::modifyAd);
		route("deactivateAd", r -> {
			JSONObject ad = Store.ad(r.get("id"));
			if (!owns(r.user, ad)) return status("error", "Nu aveti dreptul sa dezactivati acest anunt.");
			if (!ad.getString("status").equals("a")) return status("error", "Anuntul este deja dezactivat.");
			ad.put("status", "s");
			return status("success", "Anuntul a fost dezactivat.");
		});
		route("getUserAdsUrl", r -> new JSONObject().put("success", "getUserAds/anunturile-mele.html"));
		route("getUserAds", PostingApi::userAds);
	}

	static boolean owns(JSONObject user, JSONObject ad) throws Exception {
		return user != null && ad != null && ad.getString("user_id").equals(user.getString("id"));
	}

	static boolean realEstate(String cat) {
		return Store.REAL_ESTATE.contains(cat);
	}

	/** The leaf category the app may post in (a child, or a top level without children), or null. */
	static JSONObject leaf(String id) throws Exception {
		JSONObject c = Store.category(id);
		return c == null || c.has("children") && c.getJSONArray("children").length() > 0 ? null : c;
	}

	static JSONArray options(String filter) throws Exception {
		JSONArray f = Store.data.getJSONArray("defaultFilters"), out = new JSONArray();
		for (int i = 0; i < f.length(); i++) {
			if (!f.getJSONObject(i).getString("name").equals(filter)) continue;
			JSONArray v = f.getJSONObject(i).getJSONArray("values");
			for (int j = 0; j < v.length(); j++) if (!v.getJSONObject(j).getString("value").equals("0")) out.put(v.get(j));
		}
		return out;
	}

	/** The category's extra fields for the forms: data.json's, and for real estate the realEstateFields of the type. */
	static JSONArray extras(String cat, String type, String city) throws Exception {
		boolean re = realEstate(cat);
		JSONArray out = Store.fieldsOf(cat, re ? type : "", city);
		if (!re) return out;
		JSONArray more = Store.data.getJSONArray("realEstateFields");
		for (int i = 0; i < more.length(); i++) {
			JSONObject f = new JSONObject(more.getJSONObject(i).toString());
			JSONArray types = f.optJSONArray("types");
			f.remove("types");
			if (types == null || types.toString().contains("\"" + type + "\"")) out.put(f);
		}
		return out;
	}

	static boolean courier(String cat) throws Exception {
		return Store.data.getJSONArray("courierCategories").toString().contains("\"" + cat + "\"");
	}

	// The pickers

	static Object groupCallback(Backend.Req r) throws Exception {
		String name = r.parts.length > 1 ? r.parts[1] : "";
		JSONArray values = new JSONArray();
		switch (name) {
			case "categories": {
				JSONArray top = Store.data.getJSONArray("categories");
				for (int i = 0; i < top.length(); i++) values.put(option(top.getJSONObject(i).getString("cat_id"), top.getJSONObject(i).getString("categorie")));
				return picker("main_category", "Categorie", values).put("group_callback", "subcategories").put("group_fields", new JSONArray().put("main_category"));
			}
			case "subcategories": {
				JSONObject main = Store.category(r.get("main_category"));
				if (main == null) return "";
				JSONArray ch = main.getJSONArray("children");
				for (int i = 0; i < ch.length(); i++) values.put(option(ch.getJSONObject(i).getString("cat_id"), ch.getJSONObject(i).getString("categorie")));
				// A category without subcategories is its own only choice.
				if (ch.length() == 0) values.put(option(main.getString("cat_id"), main.getString("categorie")));
				return picker("id_categories", "Subcategorie", values).put("group_callback", "adTypes").put("group_fields", new JSONArray().put("id_categories"));
			}
			case "adTypes": {
				String type = realEstate(r.get("id_categories")) ? "real_estate_type" : "ad_type";
				return picker(type, type.equals("ad_type") ? "Tip anunt" : "Tip oferta", options(type)).put("callback", "extraFields")
						.put("group_fields", new JSONArray().put("id_categories").put(type));
			}
			case "extraFields": {
				String cat = r.get("cat_id");
				if (leaf(cat) == null) return "";
				// Zones depend on the city, which the form does not know yet: they come with modifying the ad.
				return extras(cat, r.get("type"), "").put(new JSONObject().put("can_have_courier", courier(cat)));
			}
			case "regions": {
				JSONArray all = Store.data.getJSONArray("regions");
				for (int i = 0; i < all.length(); i++) values.put(option(all.getJSONObject(i).getString("id"), all.getJSONObject(i).getString("regiune")));
				return picker("county", "Judet", values).put("group_callback", "cities").put("group_fields", new JSONArray().put("county"));
			}
			case "cities": {
				JSONObject g = Store.region(r.get("county"));
				if (g == null) return "";
				JSONArray groups = g.getJSONArray("cities");
				for (int i = 0; i < groups.length(); i++) {
					JSONArray c = groups.getJSONArray(i);
					for (int j = 0; j < c.length(); j++) if (!c.getJSONObject(j).getString("value").equals("0")) values.put(c.get(j));
				}
				return picker("city", "Localitate", values);
			}
		}
		return null;
	}

	static JSONObject option(String value, String label) throws Exception {
		return new JSONObject().put("value", value).put("label", label);
	}

	static JSONObject picker(String field, String label, JSONArray values) throws Exception {
		return new JSONObject().put("type", "select").put("field", field).put("label", label).put("values", values);
	}

	// Validation and saving

	/** The params under the ad's keys. */
	static Map<String, String> adValues(Map<String, String> p) {
		Map<String, String> v = new HashMap<String, String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = AD_KEY.containsKey(e.getKey()) ? AD_KEY.get(e.getKey()) : e.getKey();
			v.put(k, e.getValue() == null ? "" : e.getValue().trim());
		}
		return v;
	}

	/**
	 * Errors by ad key. A new ad (ad == null) also checks the category, place, email and account password;
	 * a changed one keeps those from the ad.
	 */
	static JSONObject validate(Map<String, String> v, JSONObject user, JSONObject ad) throws Exception {
		JSONObject err = new JSONObject();
		String cat = ad != null ? ad.getString("cat_id") : v.getOrDefault("id_categories", "");
		String typeKey = realEstate(cat) ? "real_estate_type" : "ad_type";
		String type = ad != null ? ad.optString(typeKey) : v.getOrDefault(typeKey, "");
		String city = ad != null ? ad.getString("city") : v.getOrDefault("city", "");
		if (ad == null) {
			if (leaf(cat) == null) err.put("CATEGORY", "Alegeti categoria anuntului.");
			else if (Store.optionLabel(options(typeKey), type).isEmpty()) err.put("CATEGORY", "Alegeti tipul anuntului.");
			if (city.isEmpty() || city.equals("0") || Store.cityLabel(v.getOrDefault("county", ""), city).isEmpty()) err.put("LOCATION", "Alegeti judetul si localitatea.");
		}
		String titlu = v.getOrDefault("titlu", "");
		if (titlu.length() < 5 || titlu.length() > 100) err.put("titlu", "Titlul trebuie sa aiba intre 5 si 100 de caractere.");
		if (v.getOrDefault("descriere", "").length() < 10) err.put("descriere", "Descrierea trebuie sa aiba minim 10 caractere.");
		String pret = v.getOrDefault("pret", "");
		if (!pret.isEmpty() && !pret.matches("[0-9]{1,9}")) err.put("pret", "Pretul trebuie sa fie un numar intreg.");
		else if (pret.isEmpty() && (typeKey.equals("ad_type") ? type.equals("1") : type.equals("1") || type.equals("2"))) err.put("pret", "Introduceti pretul.");
		if (v.getOrDefault("nume", "").length() < 3) err.put("nume", "Introduceti numele (minim 3 caractere).");
		if (!v.getOrDefault("telefon", "").matches("\\+?[0-9 ]{10,15}")) err.put("telefon", "Numarul de telefon nu este valid.");
		if (ad == null) {
			String email = v.getOrDefault("email", "");
			if (!Api.validEmail(email)) err.put("email", "Adresa de email nu este valida.");
			else if (user == null) {
				JSONObject acc = Store.accountByEmail(email);
				String parola = v.getOrDefault("parola", "");
				if (acc != null && !acc.getString("password").equals(parola)) err.put("parola", "Parola nu este corecta pentru contul " + email + ".");
				else if (acc == null && parola.length() < 6) err.put("parola", "Alegeti o parola de minim 6 caractere pentru contul nou.");
			}
		}
		if (leaf(cat) != null) {
			JSONArray fields = extras(cat, type, city);
			for (int i = 0; i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				String name = f.getString("field"), value = v.getOrDefault(name, "");
				if (value.isEmpty() || f.getString("type").equals("checkbox")) continue;
				if (f.getString("type").equals("select") && Store.optionLabel(f.getJSONArray("values"), value).isEmpty())
					err.put(name, "Alegeti o valoare din lista pentru " + f.getString("label") + ".");
				else if (Store.data.getJSONObject("ranges").has(name) && !value.matches("[0-9]{1,9}"))
					err.put(name, f.getString("label") + " trebuie sa fie un numar.");
			}
		}
		return err;
	}

	/** Writes the values the user may change (v valid) into the ad. */
	static void apply(JSONObject ad, Map<String, String> v) throws Exception {
		for (String k : new String[] {"titlu", "descriere", "pret", "nume", "telefon"}) ad.put(k, v.getOrDefault(k, ""));
		ad.put("moneda", v.getOrDefault("moneda", "").equals("eur") ? "eur" : "lei");
		ad.put("afisare_tel", v.getOrDefault("afisare_tel", "0").equals("1") ? "1" : "0");
		String cat = ad.getString("cat_id");
		ad.put("has_courier", courier(cat) && v.getOrDefault("courier", "0").equals("1") ? "1" : "0");
		ad.put("fara_agenti", "");
		JSONArray fields = extras(cat, ad.optString(realEstate(cat) ? "real_estate_type" : "ad_type"), ad.getString("city"));
		for (int i = 0; i < fields.length(); i++) {
			String name = fields.getJSONObject(i).getString("field"), value = v.getOrDefault(name, "");
			if (name.equals("fara_agenti")) ad.put(name, value.equals("1") ? "Nu doresc agentii" : "");
			else if (value.isEmpty()) ad.remove(name);
			else ad.put(name, value);
		}
	}

	/**
	 * The ad's photos from the app's list of versions: version -> photo, from the ones the ad has and the
	 * ones uploaded under key (key_version).
	 */
	static void photos(JSONObject ad, String key, String nrImg) throws Exception {
		Map<String, String> byVersion = new HashMap<String, String>();
		String[] had = ad.optString("nr_img").split(",");
		JSONArray imgs = ad.optJSONArray("imgs");
		for (int i = 0; imgs != null && i < imgs.length() && i < had.length; i++) byVersion.put(had[i], imgs.getString(i));
		JSONArray out = new JSONArray();
		List<String> kept = new ArrayList<String>();
		int next = ad.optInt("img_version", 1);
		for (String s : nrImg.split(",")) {
			if (s.isEmpty()) continue;
			String name = Store.images.containsKey(key + "_" + s) ? key + "_" + s : byVersion.get(s);
			if (name == null) continue;
			out.put(name);
			kept.add(s);
			next = Math.max(next, Integer.parseInt(s) + 1);
		}
		ad.put("imgs", out).put("nr_img", String.join(",", kept)).put("img_version", next);
	}

	static Object addAd(Backend.Req r) throws Exception {
		Map<String, String> v = adValues(r.p);
		String index = r.get("index");
		JSONObject user = r.user != null ? r.user : Store.accountByToken(r.get("authCode"));
		boolean validating = r.get("validate_ad").equals("1");
		if (!insertIds.contains(index)) {
			return validating ? new JSONObject().put("error", new JSONObject().put("CATEGORY", "Formularul a expirat. Deschideti-l din nou."))
					: new JSONObject().put("error", "Formularul a expirat. Deschideti-l din nou.");
		}
		JSONObject err = validate(v, user, null);
		if (validating) return err.length() > 0 ? new JSONObject().put("error", err) : new JSONObject().put("success", "1");
		if (err.length() > 0) return new JSONObject().put("error", err.getString((String) err.keys().next()));
		if (!r.get("terms").equals("1")) return new JSONObject().put("error", "Trebuie sa acceptati termenii si conditiile.");
		// A guest posts on the account of that email (password checked above) or on a new one.
		boolean confirmed = true;
		if (user == null) {
			user = Store.accountByEmail(v.get("email"));
			if (user == null) {
				user = Store.newAccount(v.get("email"), v.get("parola"), v.get("nume"), v.get("telefon"));
				confirmed = false;
			}
		}
		String cat = v.get("id_categories");
		boolean re = realEstate(cat);
		JSONObject ad = new JSONObject().put("id", index).put("user_id", user.getString("id")).put("cat_id", cat)
				.put(re ? "real_estate_type" : "ad_type", v.get(re ? "real_estate_type" : "ad_type"))
				.put("user_type", user.getJSONObject("settings").getString("user_type").equals("0") ? "1" : "2")
				.put("county", v.get("county")).put("city", v.get("city")).put("email", v.get("email"))
				.put("status", "a").put("ts", Store.now()).put("promoted", "0").put("views", 0).put("views_phone", 0).put("views_email", 0)
				.put("imgs", new JSONArray()).put("nr_img", "").put("img_version", 1);
		apply(ad, v);
		photos(ad, index, r.get("nr_img"));
		Store.ads.add(ad);
		insertIds.remove(index);
		user.put("prompt_rating", true);
		return new JSONObject().put("index", index).put("auto_confirmed", confirmed ? "1" : "0");
	}

	// Changing an ad

	static Object modifyAd(Backend.Req r) throws Exception {
		JSONObject ad = Store.ad(r.get("id"));
		boolean load = !r.p.containsKey("img_version"), validating = r.get("validate_ad").equals("1");
		String denied = !owns(r.user, ad) ? "Nu aveti dreptul sa modificati acest anunt." : !ad.getString("status").equals("a") ? "Anuntul este dezactivat." : "";
		if (load) return denied.isEmpty() ? form(ad) : new JSONObject().put("errors", owns(r.user, ad) ? denied : "incorrect access");
		if (!denied.isEmpty()) return validating ? new JSONObject().put("errors", new JSONObject().put("titlu", denied)) : new JSONObject().put("error", denied);
		Map<String, String> v = adValues(r.p);
		JSONObject err = validate(v, r.user, ad);
		if (validating) {
			if (err.length() == 0) return new JSONObject().put("success", "1");
			JSONObject named = new JSONObject();
			for (Iterator<String> it = err.keys(); it.hasNext(); ) {
				String k = it.next();
				named.put(MODIFY_NAME.containsKey(k) ? MODIFY_NAME.get(k) : k, err.get(k));
			}
			return new JSONObject().put("errors", named);
		}
		if (err.length() > 0) return new JSONObject().put("error", err.getString((String) err.keys().next()));
		if (!r.get("terms").equals("1")) return new JSONObject().put("error", "Trebuie sa acceptati termenii si conditiile.");
		apply(ad, v);
		photos(ad, ad.getString("id"), r.get("nr_img"));
		return new JSONObject().put("success", "1");
	}

	/** The add form with the ad's values; the category, place and email cannot be changed. */
	static JSONArray form(JSONObject ad) throws Exception {
		String cat = ad.getString("cat_id");
		String typeKey = realEstate(cat) ? "real_estate_type" : "ad_type";
		JSONArray out = new JSONArray();
		JSONArray form = Store.data.getJSONArray("addAdForm");
		for (int i = 0; i < form.length(); i++) {
			JSONObject f = new JSONObject(form.getJSONObject(i).toString());
			String name = f.getString("field");
			if (name.equals("parola")) continue;
			f.remove("group_callback");
			f.remove("group_fields");
			if (name.equals("CATEGORY")) {
				JSONObject c = Store.category(cat), main = Store.category(c.getString("parinte"));
				String text = (main == null ? "" : main.getString("categorie") + " - ") + c.getString("categorie") + " - " + Store.optionLabel(options(typeKey), ad.optString(typeKey));
				f.put("type", "select").put("disabled", "1").put("value", text);
			} else if (name.equals("LOCATION")) {
				f.put("type", "select").put("disabled", "1").put("value", Api.place(ad));
			} else if (name.equals("images")) {
				JSONArray urls = new JSONArray();
				for (int j = 0; j < ad.getJSONArray("imgs").length(); j++) urls.put(Store.imgUrl(ad.getJSONArray("imgs").getString(j)));
				f.put("value", new JSONObject().put("urls", urls).put("nr_img", ad.optString("nr_img")).put("img_version", ad.optInt("img_version", 1)));
			} else if (name.equals("extra")) {
				JSONArray fields = extras(cat, ad.optString(typeKey), ad.getString("city"));
				for (int j = 0; j < fields.length(); j++) {
					JSONObject x = fields.getJSONObject(j);
					String k = x.getString("field");
					x.put("value", k.equals("fara_agenti") ? (ad.optString(k).isEmpty() ? "0" : "1") : ad.optString(k));
					if (MODIFY_NAME.containsKey(k)) x.put("field", MODIFY_NAME.get(k));
				}
				f.put("childrens", fields);
			} else if (name.equals("courier")) {
				f.put("value", ad.optString("has_courier", "0")).put("can_have_courier", courier(cat));
			} else if (f.getString("type").equals("group")) {
				JSONObject ch = f.getJSONObject("childrens");
				ch.getJSONObject("1").put("value", ad.optString("pret"));
				ch.getJSONObject("2").put("value", ad.optString("moneda", "lei"));
			} else if (!name.equals("terms")) {
				String key = AD_KEY.containsKey(name) ? AD_KEY.get(name) : name;
				f.put("value", ad.optString(key));
				if (name.equals("email")) f.put("disabled", "1");
				if (MODIFY_NAME.containsKey(name)) f.put("field", MODIFY_NAME.get(name));
			}
			out.put(f);
		}
		return out;
	}

	// My ads

	/** The user's active ads, newest first, 10 a page from the date_approved_ts in the path ("incepedela-<ts>"). */
	static Object userAds(Backend.Req r) throws Exception {
		if (r.user == null) return new JSONObject();
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject ad : Store.ads) if (owns(r.user, ad) && ad.getString("status").equals("a")) mine.add(ad);
		mine.sort((a, b) -> a.optLong("ts") != b.optLong("ts") ? Long.compare(b.optLong("ts"), a.optLong("ts")) : b.optString("id").compareTo(a.optString("id")));
		int from = 0;
		Matcher m = Pattern.compile("incepedela-([0-9]+)").matcher(String.join("/", r.parts));
		if (m.find()) {
			// The page starts at the last ad shown (the app skips the ones it has, as several may share the time).
			long cursor = Long.parseLong(m.group(1));
			while (from < mine.size() && mine.get(from).getLong("ts") > cursor) from++;
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < mine.size() && i < from + PAGE; i++) {
			JSONObject ad = mine.get(i);
			long days = Math.max(0, 30 - (Store.now() - ad.getLong("ts")) / 86400);
			JSONObject o = new JSONObject().put("id", ad.getString("id")).put("title", ad.getString("titlu")).put("thumb_src", Api.thumb(ad))
					.put("nice_data", Api.date(ad.getLong("ts"))).put("nice_price", Api.price(ad)).put("date_approved_ts", String.valueOf(ad.getLong("ts")))
					.put("url", Backend.base + "anunt/" + ad.getString("id"))
					.put("stats", new JSONObject().put("valability", days + (days == 1 ? " zi" : " zile")).put("views", String.valueOf(ad.optInt("views")))
							.put("phone", String.valueOf(ad.optInt("views_phone"))).put("email", String.valueOf(ad.optInt("views_email"))));
			int unread = MessagesApi.unreadOnAd(ad);
			if (unread > 0) o.put("notification", String.valueOf(unread));
			list.put(o);
		}
		return new JSONObject().put("records_count", new JSONObject().put("total_records", mine.size())).put("ads", list)
				.put("has_next_page", from + PAGE < mine.size());
	}
}
