// Stand-in for the ads site's backend server (not the real one): its in-memory store, loaded from data.json
// (reference data and a small seed) and changed only by the requests.
//
// Record keys (all values are strings unless said otherwise):
//
// account: id, email, password, username, phone,
//   token          issued by login ("" before; a new one at each login),
//   settings       JSONObject, the account settings as the screens send them back: user_type ("0" person, "1" company),
//                  settings_name, settings_email (kept equal to email), settings_phone, settings_street,
//                  settings_county (region id), settings_city (city value), settings_location ("City, County"),
//                  settings_identity_serial, settings_identity_number ("0" = none) (person),
//                  settings_identity_cif, settings_identity_cui (company) (all four always present),
//                  settings_newsletter, settings_notifications ("1"/"0"),
//   banned         JSONArray of the account ids this account has blocked,
//   prompt_rating  boolean, set when the account adds an ad; promptRating answers once and clears it.
//
// ad: id, user_id (owner account id), cat_id (leaf category), titlu, descriere,
//   pret           number as text, "" = no price; moneda "lei" | "eur",
//   ad_type        ad_type filter id (1 Vand, 2 Cumpar, 3 Schimb, 4 Donez), non-real-estate ads,
//   real_estate_type  real_estate_type filter id (1 Vanzare, 2 Inchiriere, 3 Schimb, 4 Cumparare), real-estate ads
//                  (categories App.realEstateIds 6, 7, 8, 9, 12),
//   user_type      "1" person | "2" company (user_type filter ids; the owner's settings user_type "0" -> "1", else "2"),
//   county         region id; city: city value ("0" = whole county),
//   nume, telefon, email   the contact data; afisare_tel "1" show the phone | "0"; fara_agenti "" or its text,
//   status         "a" active | "s" deactivated by the owner,
//   ts             long, approval time in seconds (the list's date_approved_ts),
//   has_courier    "1"/"0"; promoted "1"/"0",
//   imgs           JSONArray of image names (keys of Store.images, served at img/<name>.jpg), in order,
//   img_version    int, next image version; nr_img: comma list of the image versions, in order,
//   views, views_phone, views_email   int counters,
//   <field>        the category's extra fields, flat under their names (data.json "fields"/"categoryFields").
//
// saved: id (the id_saved), user_id, ad_id, ts.
//
// message: id, ad_id, from, to (account ids), initiator (account id of the one who wrote first on that ad:
//   a discussion is ad_id + initiator), text, ts (long seconds), read ("0"/"1", by "to"),
//   images (JSONArray of image names), files (JSONArray of names in Store.files, served at file/<name>),
//   deleted_by (JSONArray of account ids that deleted the discussion).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store {

	public static JSONObject data;
	public static List<JSONObject> accounts, ads, saved, messages;
	/** Mail the site "sent": {to, subject, text, ts} (contact-the-seller mails, new passwords). */
	public static List<JSONObject> emails;
	/** Abuse reports {id, ad_id, email, mesaj, ts}; rating prompts {id, user_id, phone_id, phone_model, system_version, accepted}. */
	public static List<JSONObject> reports, ratings;
	/** Photos by name, served at img/<name>.jpg. */
	public static Map<String, byte[]> images;
	/** Message attachments by file name, served at file/<name>. */
	public static Map<String, byte[]> files;
	static int lastId;

	public static final List<String> REAL_ESTATE = Arrays.asList("6", "7", "8", "9", "12");

	/** Reads data.json (system property backend.data overrides the path) and data-posting.json next to it, then seeds. */
	public static void load() throws Exception {
		File f = new File(System.getProperty("backend.data", "stubs/backend/data.json"));
		data = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		File extra = new File(f.getParentFile(), "data-posting.json");
		if (extra.exists()) {
			JSONObject more = new JSONObject(new String(Files.readAllBytes(extra.toPath()), "UTF-8"));
			for (Iterator<String> it = more.keys(); it.hasNext(); ) {
				String k = it.next();
				data.put(k, more.get(k));
			}
		}
		accounts = new ArrayList<JSONObject>();
		ads = new ArrayList<JSONObject>();
		saved = new ArrayList<JSONObject>();
		messages = new ArrayList<JSONObject>();
		emails = new ArrayList<JSONObject>();
		reports = new ArrayList<JSONObject>();
		ratings = new ArrayList<JSONObject>();
		images = new HashMap<String, byte[]>();
		files = new HashMap<String, byte[]>();
		lastId = 1000;
		seed(data.getJSONObject("seed"));
	}

	public static String newId() {
		return String.valueOf(++lastId);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static JSONObject accountByToken(String token) {
		if (token == null || token.isEmpty()) return null;
		for (JSONObject a : accounts) if (token.equals(a.optString("token"))) return a;
		return null;
	}

	public static JSONObject accountByEmail(String email) {
		for (JSONObject a : accounts) if (a.optString("email").equalsIgnoreCase(email.trim())) return a;
		return null;
	}

	public static JSONObject account(String id) {
		for (JSONObject a : accounts) if (a.optString("id").equals(id)) return a;
		return null;
	}

	public static JSONObject ad(String id) {
		for (JSONObject a : ads) if (a.optString("id").equals(id)) return a;
		return null;
	}

	/** A new account; settings get the name, phone and email. */
	public static JSONObject newAccount(String email, String password, String username, String phone) throws Exception {
		JSONObject a = new JSONObject().put("id", newId()).put("email", email).put("password", password)
				.put("username", username).put("phone", phone).put("token", "").put("banned", new JSONArray())
				.put("prompt_rating", false);
		a.put("settings", new JSONObject().put("user_type", "0").put("settings_name", username).put("settings_phone", phone)
				.put("settings_email", email).put("settings_street", "").put("settings_county", "").put("settings_city", "")
				.put("settings_location", "").put("settings_identity_serial", "").put("settings_identity_number", "0")
				.put("settings_identity_cif", "").put("settings_identity_cui", "")
				.put("settings_newsletter", "0").put("settings_notifications", "1"));
		accounts.add(a);
		return a;
	}

	// Reference data

	public static JSONObject region(String id) throws Exception {
		JSONArray r = data.getJSONArray("regions");
		for (int i = 0; i < r.length(); i++) if (r.getJSONObject(i).getString("id").equals(id)) return r.getJSONObject(i);
		return null;
	}

	/** The city's label in the county, or "" when unknown. */
	public static String cityLabel(String county, String value) throws Exception {
		JSONObject r = region(county);
		if (r == null) return "";
		JSONArray groups = r.getJSONArray("cities");
		for (int g = 0; g < groups.length(); g++) {
			JSONArray c = groups.getJSONArray(g);
			for (int i = 0; i < c.length(); i++) if (c.getJSONObject(i).getString("value").equals(value)) return c.getJSONObject(i).getString("label");
		}
		return "";
	}

	/** Any category (top level or child) by id, or null. */
	public static JSONObject category(String id) throws Exception {
		JSONArray top = data.getJSONArray("categories");
		for (int i = 0; i < top.length(); i++) {
			JSONObject t = top.getJSONObject(i);
			if (t.getString("cat_id").equals(id)) return t;
			JSONArray ch = t.getJSONArray("children");
			for (int j = 0; j < ch.length(); j++) if (ch.getJSONObject(j).getString("cat_id").equals(id)) return ch.getJSONObject(j);
		}
		return null;
	}

	/** The label of option value among the values of a default filter (e.g. "ad_type"), or "". */
	public static String filterLabel(String name, String value) throws Exception {
		JSONArray f = data.getJSONArray("defaultFilters");
		for (int i = 0; i < f.length(); i++) {
			if (f.getJSONObject(i).getString("name").equals(name)) return optionLabel(f.getJSONObject(i).getJSONArray("values"), value);
		}
		return "";
	}

	public static String optionLabel(JSONArray values, String value) throws Exception {
		for (int i = 0; i < values.length(); i++) if (values.getJSONObject(i).getString("value").equals(value)) return values.getJSONObject(i).getString("label");
		return "";
	}

	/**
	 * The extra field definitions of a category (copies, add-form field shape), for real-estate type
	 * realEstateType ("" = any) and city (fills zona's options; zona is left out when the city has no zones).
	 */
	public static JSONArray fieldsOf(String catId, String realEstateType, String city) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray names = data.getJSONObject("categoryFields").optJSONArray(catId);
		if (names == null) return out;
		for (int i = 0; i < names.length(); i++) {
			JSONObject f = new JSONObject(data.getJSONObject("fields").getJSONObject(names.getString(i)).toString());
			JSONArray types = f.optJSONArray("types");
			f.remove("types");
			if (types != null && !realEstateType.isEmpty() && !types.toString().contains("\"" + realEstateType + "\"")) continue;
			if (f.getString("field").equals("zona")) {
				JSONArray z = data.getJSONObject("zones").optJSONArray(city);
				if (z == null) continue;
				f.put("values", z);
			}
			out.put(f);
		}
		return out;
	}

	public static String imgUrl(String name) {
		return Backend.base + "img/" + name + ".jpg";
	}

	/** A small JPEG of one solid colour ("#rrggbb"). */
	public static byte[] jpeg(String color) throws Exception {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Stores an image under a new name and returns the name. */
	public static String addImage(byte[] jpeg) {
		String name = "p" + newId();
		images.put(name, jpeg);
		return name;
	}

	static void seed(JSONObject s) throws Exception {
		JSONArray acc = s.getJSONArray("accounts");
		for (int i = 0; i < acc.length(); i++) {
			JSONObject a = acc.getJSONObject(i);
			JSONObject n = newAccount(a.getString("email"), a.getString("password"), a.getString("username"), a.getString("phone"));
			JSONObject st = n.getJSONObject("settings");
			JSONObject given = a.getJSONObject("settings");
			for (Iterator<String> it = given.keys(); it.hasNext(); ) {
				String k = it.next();
				st.put(k, given.get(k));
			}
		}
		// The first seed ad is the newest; each next one is an hour older.
		JSONArray list = s.getJSONArray("ads");
		long t = now() - 600;
		for (int i = 0; i < list.length(); i++, t -= 3600) {
			JSONObject src = list.getJSONObject(i);
			JSONObject owner = accounts.get(src.getInt("owner"));
			JSONObject ad = new JSONObject(src.toString());
			ad.remove("owner");
			ad.remove("photos");
			ad.put("id", newId()).put("user_id", owner.getString("id")).put("ts", t).put("status", "a")
					.put("nume", owner.getString("username")).put("telefon", owner.getString("phone")).put("email", owner.getString("email"))
					.put("user_type", owner.getJSONObject("settings").getString("user_type").equals("0") ? "1" : "2")
					.put("afisare_tel", "1").put("fara_agenti", REAL_ESTATE.contains(src.getString("cat_id")) ? "Nu doresc agentii" : "")
					.put("has_courier", src.optString("has_courier", "0")).put("promoted", src.optString("promoted", "0"))
					.put("views", 10 + i * 7).put("views_phone", i % 5).put("views_email", i % 3);
			JSONArray photos = src.getJSONArray("photos");
			JSONArray imgs = new JSONArray();
			StringBuilder nr = new StringBuilder();
			for (int p = 0; p < photos.length(); p++) {
				imgs.put(addImage(jpeg(photos.getString(p))));
				nr.append(p == 0 ? "" : ",").append(p + 1);
			}
			ad.put("imgs", imgs).put("img_version", photos.length() + 1).put("nr_img", nr.toString());
			ads.add(ad);
		}
		JSONArray sv = s.getJSONArray("saved");
		for (int i = 0; i < sv.length(); i++) {
			saved.add(new JSONObject().put("id", newId()).put("user_id", accounts.get(sv.getJSONObject(i).getInt("user")).getString("id"))
					.put("ad_id", ads.get(sv.getJSONObject(i).getInt("ad")).getString("id")).put("ts", now() - 100 + i));
		}
		JSONObject c = s.getJSONObject("conversation");
		JSONObject ad = ads.get(c.getInt("ad"));
		String owner = ad.getString("user_id");
		String buyer = accounts.get(c.getInt("buyer")).getString("id");
		JSONArray msgs = c.getJSONArray("messages");
		long mt = now() - 86400 - 3600;
		for (int i = 0; i < msgs.length(); i++, mt += 1500) {
			JSONObject m = msgs.getJSONObject(i);
			boolean fromBuyer = m.getString("from").equals("buyer");
			JSONObject rec = new JSONObject().put("id", newId()).put("ad_id", ad.getString("id"))
					.put("from", fromBuyer ? buyer : owner).put("to", fromBuyer ? owner : buyer).put("initiator", buyer)
					.put("text", m.getString("text")).put("ts", mt).put("read", i < msgs.length() - 1 ? "1" : "0")
					.put("images", new JSONArray()).put("files", new JSONArray()).put("deleted_by", new JSONArray());
			if (m.has("image")) rec.getJSONArray("images").put(addImage(jpeg(m.getString("image"))));
			if (m.has("file")) {
				JSONObject file = m.getJSONObject("file");
				files.put(file.getString("name"), file.getString("text").getBytes("UTF-8"));
				rec.getJSONArray("files").put(file.getString("name"));
			}
			messages.add(rec);
		}
	}
}
