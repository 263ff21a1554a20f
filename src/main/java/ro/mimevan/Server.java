/*
 * Wraps each backend route in a method that posts a copy of its parameters to getBaseUrl() plus
 * the route name on an AsyncTask, through App.httpNewApiHelper, which adds the account token.
 * Callers get onPreExecuteTask before the request and onTaskCompleted with the reply body after,
 * both tagged with the id they passed. getAdsList and getUserAds post to a full URL instead.
 * getNextPrevIds answers from lists held in App without any request. uploadImages reports through
 * the separate OnUploadCompleted callbacks.
 */
package ro.mimevan;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The screens' requests to the backend. Method name(...) posts its map to getBaseUrl() + name
 * (plus the account token) off the UI thread. The listener gets onPreExecuteTask(id) before and
 * onTaskCompleted(id, reply body) after, both on the UI thread; the body is "" on failure.
 */
public class Server {

	public String getBaseUrl() {
		// The base URL is read from the base_url string resource on every call.
		return App.getAppContext().getString(R.string.base_url);
	}

	public String getPrivateBaseUrl() {
		return getBaseUrl();
	}

	/** Posts a copy of params (taken now, on the UI thread) to the absolute url. */
	private void postUrl(final String url, Map<String, String> params, final OnTaskCompleted listener, final int id) {
		// The copy keeps later changes by the caller out of the request and gives the helper a
		// mutable map to add the token to; null becomes an empty map.
		final LinkedHashMap<String, String> p = params == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params);
		// AsyncTask runs onPreExecute inside execute() on the calling thread, so the listener
		// hears onPreExecuteTask before this method returns.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				listener.onPreExecuteTask(id);
			}

			@Override
			protected String doInBackground(Void... v) {
				// Runs off the UI thread; the helper returns "" instead of throwing when the
				// request fails.
				return App.httpNewApiHelper.post(url, p);
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onTaskCompleted(id, result);
			}
		}.execute();
	}

	private void post(String name, Map<String, String> params, OnTaskCompleted listener, int id) {
		// The route is appended with no separator, so base_url must already end where a route name
		// starts.
		postUrl(getBaseUrl() + name, params, listener, id);
	}

	// Account
	public void login(String email, String password, OnTaskCompleted listener, int id) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("email", email);
		p.put("password", password);
		// Insertion order puts email before password in the form body.
		post("login", p, listener, id);
	}

	public void resetPassword(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("resetPassword", params, listener, id);
	}

	public void changePassword(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("changePassword", params, listener, id);
	}

	public void getAccountSettings(OnTaskCompleted listener, int id) {
		post("getAccountSettings", null, listener, id);
	}

	public void setAccountSettings(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("setAccountSettings", params, listener, id);
	}

	public void getNotification(OnTaskCompleted listener, int id) {
		post("getNotification", null, listener, id);
	}

	public void promptRating(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("promptRating", params, listener, id);
	}

	public void sendExtraDelivery(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("sendExtraDelivery", params, listener, id);
	}

	// Browsing
	public void getLastVersion(OnTaskCompleted listener, int id) {
		post("getLastVersion", null, listener, id);
	}

	public void getSearchUrl(Map<String, String> filters, OnTaskCompleted listener, int id) {
		post("getSearchUrl", filters, listener, id);
	}

	public void getAdsList(String url, OnTaskCompleted listener, int id) {
		// Posts to url as given, not under the base URL, with nothing but the token as parameters.
		postUrl(url, null, listener, id);
	}

	public void getDefaultFilters(OnTaskCompleted listener, int id) {
		post("getDefaultFilters", null, listener, id);
	}

	public void getExtraFilters(String key, String path, OnTaskCompleted listener, int id) {
		post("getExtraFilters/" + path, null, listener, id);
	}

	public void getRealEstateExtraFilters(String key, String path, Map<String, String> params, OnTaskCompleted listener, int id) {
		post("getRealEstateExtraFilters/" + path, params, listener, id);
	}

	public void getCategories(OnTaskCompleted listener, int id) {
		post("getCategories", null, listener, id);
	}

	public void getRegions(OnTaskCompleted listener, int id) {
		post("getRegions", null, listener, id);
	}

	public void getCities(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("getCities", params, listener, id);
	}

	// Ad details
	public void getAdDetails(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("getAdDetails", params, listener, id);
	}

	public void isUsersAd(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("isUsersAd", params, listener, id);
	}

	public void deactivateAd(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("deactivateAd", params, listener, id);
	}

	public void saveAd(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("saveAd", params, listener, id);
	}

	public void deleteSavedAd(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("deleteSavedAd", params, listener, id);
	}

	public void sendEmail(String key, Map<String, String> params, OnTaskCompleted listener, int id) {
		post("sendEmail", params, listener, id);
	}

	public void reportAbuse(String key, Map<String, String> params, OnTaskCompleted listener, int id) {
		post("reportAbuse", params, listener, id);
	}

	/**
	 * No request: the neighbours of adId in the list the ad was opened from (My Ads, Saved Ads or
	 * the search results). Delivers [previous, next]; an entry without "id" means none.
	 */
	public void getNextPrevIds(String adId, OnTaskCompleted listener, int id, boolean myAds, boolean savedAds) {
		// My Ads takes precedence over Saved Ads when both flags are set; with neither, the search
		// results list is used.
		ArrayList<HashMap<String, String>> list = myAds ? App.myAdsList : savedAds ? App.savedAdsList : App.adsList;
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// Both slots start as empty maps, so a missing neighbour shows up as a map with no "id".
		result.add(new HashMap<String, String>());
		result.add(new HashMap<String, String>());
		for (int i = 0; i < list.size(); i++) {
			if (adId.equals(list.get(i).get("id"))) {
				// Example: in a list with ids [a, b, c], adId b gives [a, c], a gives [empty, b],
				// and an id not in the list gives [empty, empty].
				if (i > 0) result.set(0, neighbour(list.get(i - 1)));
				if (i < list.size() - 1) result.set(1, neighbour(list.get(i + 1)));
				// Only the first row with that id counts.
				break;
			}
		}
		// Both callbacks run at once on the calling thread, with the list itself rather than a
		// reply string as the result.
		listener.onPreExecuteTask(id);
		listener.onTaskCompleted(id, result);
	}

	/** {id, title as plain text}; titles may hold HTML, and search result rows name it "titlu". */
	private HashMap<String, String> neighbour(HashMap<String, String> ad) {
		HashMap<String, String> n = new HashMap<String, String>();
		n.put("id", ad.get("id"));
		// When neither key exists, String.valueOf yields the text "null", which then becomes the
		// title.
		n.put("title", Html.fromHtml(String.valueOf(ad.containsKey("title") ? ad.get("title") : ad.get("titlu"))).toString());
		return n;
	}

	// Saved ads
	public void getSavedAds(String lastIndexId, OnTaskCompleted listener, int id) {
		post("getSavedAds", null, listener, id);
	}

	public void deleteMultipleSavedAds(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("deleteMultipleSavedAds", params, listener, id);
	}

	// Messages and my ads
	public void getMessages(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("getMessages", params, listener, id);
	}

	public void getChat(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("getChat", params, listener, id);
	}

	public void writeMessage(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("writeMessage", params, listener, id);
	}

	public void banUser(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("banUser", params, listener, id);
	}

	public void deleteDiscussion(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("deleteDiscussion", params, listener, id);
	}

	public void getUserAdsUrl(String lastIdValue, OnTaskCompleted listener, int id) {
		post("getUserAdsUrl", null, listener, id);
	}

	public void getUserAds(String url, OnTaskCompleted listener, int id) {
		postUrl(url, null, listener, id);
	}

	// Posting
	public void getIdForInsert(OnTaskCompleted listener, int id) {
		post("getIdForInsert", null, listener, id);
	}

	public void getDefaultFields(OnTaskCompleted listener, int id) {
		post("getDefaultFields", null, listener, id);
	}

	public void addAd(String addId, Map<String, String> fields, OnTaskCompleted listener, int id) {
		Map<String, String> p = new LinkedHashMap<String, String>(fields);
		// addId is sent as "index", replacing any "index" already in fields; the caller's map
		// stays unchanged.
		p.put("index", addId);
		post("addAd", p, listener, id);
	}

	public void modifyAd(Map<String, String> params, OnTaskCompleted listener, int id) {
		post("modifyAd", params, listener, id);
	}

	public void groupCallback(String name, Map<String, String> params, OnTaskCompleted listener, int id) {
		post("groupCallback/" + name, params, listener, id);
	}

	/**
	 * Posts one photo of an ad: ad_id, img_version, nr_img, position, new_ad and image (Base64
	 * JPEG of the picture at image.get("uri"), fitted into 800x800). The listener gets
	 * onPreExecuteUpload(id), then onUploadCompleted(id, image's "uri" as text, reply body).
	 */
	public void uploadImages(HashMap<String, Object> image, final OnUploadCompleted listener, final int id, String adKey, String imgVersion, String nrImg, String position, boolean isNewAd) {
		final LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("ad_id", adKey);
		p.put("img_version", imgVersion);
		p.put("nr_img", nrImg);
		p.put("position", position);
		p.put("new_ad", isNewAd ? "1" : "0");
		final PictureFromGallery picture = new PictureFromGallery((Uri) image.get("uri"), App.getAppContext().getContentResolver());
		// The uri is kept as text so the listener can tell which picture a reply belongs to when
		// several uploads run.
		final String uri = String.valueOf(image.get("uri"));
		final String url = getBaseUrl() + "uploadImages";
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				listener.onPreExecuteUpload(id);
			}

			@Override
			protected String doInBackground(Void... v) {
				// The picture is read, fitted into 800x800 and encoded here, off the UI thread,
				// together with the request; the JPEG goes in as the "image" entry.
				return App.httpNewApiHelper.upload(url, p, picture.getBitmap(800, 800));
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onUploadCompleted(id, uri, result);
			}
		}.execute();
	}
}
