/*
 * Keeps process-wide state for the app in static members, split into three kinds. Values that must
 * outlive the process (account token and details, guest contact data, chosen region, city and list
 * layout) go into one private SharedPreferences file. Form fields and active filters live in
 * in-memory maps, where each entry is stored as the key with its id plus key+"_value" with its
 * display label, and filters also get key+"_extra" set to "yes" or "no". Every preference helper
 * goes through the context saved in onCreate, so none can be used before the Application is
 * created.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class App extends Application {

	public static final String TAG_ID = "id";

	/**
	 * Set once in onCreate; getAppContext returns it and every SharedPreferences helper
	 * dereferences it.
	 */
	private static Context context;
	public static ImageLoader imageLoader;

	/**
	 * setCategories replaces this reference outright, unlike the two default lists below, which
	 * are refilled in place with clear plus addAll so existing holders of the list see the new
	 * rows.
	 */
	private static ArrayList<HashMap<String, String>> categoriesArrayList = new ArrayList<HashMap<String, String>>();
	private static ArrayList<HashMap<String, String>> defaultRegionsArrayList = new ArrayList<HashMap<String, String>>();
	private static ArrayList<HashMap<String, String>> defaultCategoriesArrayList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> defaultPanelFilters = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> extraPanelFilters = new ArrayList<HashMap<String, String>>();
	public static HashMap<String, String> activeFilters = new HashMap<String, String>(); // contains all active filters (both default and extra filters)
	public static HashSet<String> activeDoublePickerFilters = new HashSet<String>();
	
	/**
	 * Option rows for each filter key; the getters return null rather than an empty list when
	 * nothing is stored.
	 */
	private static HashMap<String, ArrayList<HashMap<String, String>>>  filtersOptions = new HashMap<String, ArrayList<HashMap<String, String>>>();
	/**
	 * Add-ad form data: each field is kept as key to id and key+"_value" to its display name, as
	 * written by addField.
	 */
	private static HashMap<String, String> addAdDefaultFields = new HashMap<String, String>();
	private static HashMap<String, String> addAdExtraFields = new HashMap<String, String>();
	/**
	 * LinkedHashMap keeps grouped fields in the order they were added.
	 */
	private static LinkedHashMap<String, String> tempGroupedFields = new LinkedHashMap<String, String>();

	public static String lastSelectedCategories = "";

	public static ListAdapter adapter;
	public static ListAdapter filtersAdapter;
	public static ListAdapter myAdsAdapter;
	public static ListAdapter savedAdsAdapter;

	public static ArrayList<HashMap<String, String>> adsList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> myAdsList = new ArrayList<HashMap<String, String>>();
	public static ArrayList<HashMap<String, String>> savedAdsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Name of the single private preferences file read and written by every persistence helper in
	 * this class.
	 */
	public static String filename = "preferences_mimevan.ro";
	public static HttpHelper httpHelper = new HttpHelper();
	public static HttpNewApiHelper httpNewApiHelper = new HttpNewApiHelper();
	/**
	 * isRealEstate checks the current category's cat_id against these ids by string equality.
	 */
	public static String[] realEstateIds = new String[]{"6","7","8","9","12"};
	public static String[] autoIds = new String[]{"3","4","46","47"};
	private static HashMap<String, String> category = new HashMap<String, String>();
	private static String session = "";
	private static String myip = "0.0.0.0";
	public static String lastTimestamp = null;
	public static String listUrl = "";

	public static String myAdsLastTimestamp = null;
	public static String myAdsUrl = "";
	public static boolean nextPage = false;
	public static boolean notifyAdapter = false;
	public static boolean notifyMyAdsAdapter = false;
	public static boolean notifySavedAdsAdapter = false;
	public static boolean notifier = false; 
	public static boolean myAdsNextPage = false;
	public static boolean notifyLoginPanelList = false;
	public static boolean notifyLoginPanelDetails = false;
	public static boolean clearAds = true;
	public static boolean showDialog = true;

	public static int currentPage = 0;
	public static int myAdsCurrentPage = 0;
	public static int currentOpenedAd = -1;
	public static int messagePosition = -1;
	public static int deleteMessagePosition = -1;
	public static String returnAction = "";
	private static String SUBDOMAIN = "YOUR_SUBDOMAIN";
	private static String SITEID = "YOUR_SITE_ID";
	public static String ADSMOBID = "YOUR_ADMOB_ID";

	public static String[] inputTags = {"field", "label", "type", "values", "value", "selected", "disabled", "callback", "group", "childrens", "placeholder", "terms", "carrier"};
	public static HashMap<String, Integer> fieldsIds = new HashMap<String, Integer>();
	public static boolean successAdded=false;
	public static String messagesType="primite";

	@Override
	public void onCreate() {
		super.onCreate();
		// The context must be stored before ImageLoader is built, because it is passed in and the
		// preference helpers need it too.
		App.context = getApplicationContext();
		App.imageLoader = new ImageLoader(context, false);
		// A failure while clearing the image cache is ignored so application start-up still
		// completes.
		try {		
			imageLoader.clearCache();
		} catch (Exception e) {}
	}

	public static Context getAppContext() {
		return App.context;
	}

	public static void setSession(String s){
		session = s;
	}

	public static String getSession(){
		return session;
	}

	public static String getSubdomain(){
		return SUBDOMAIN;
	}

	public static String getSiteId(){
		return SITEID;
	}

	private static HashMap<String, String> mappingCallback;

	/**
	 * Builds a fresh map on each call and stores it in mappingCallback; "real_estate_type" and
	 * "ad_type" both map to the same key "type".
	 */
	public static HashMap<String,String> getCallBackMapping(){
		mappingCallback = new HashMap<String, String>();
		mappingCallback.put("id_categories","cat_id");
		mappingCallback.put("real_estate_type","type");
		mappingCallback.put("ad_type","type");
		return mappingCallback;
	}


	/**
	 * commit writes synchronously, so getAccountToken sees the new token as soon as this returns.
	 */
	public static void setToken (String token){
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putString("account_token", token);
		editor.commit();
	}

	public static String getAccountToken(){
		String token = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("account_token", "");
		
		return token;
	}

	/**
	 * Authentication is judged only by a non-empty stored token; a missing token reads as "" and
	 * so counts as a guest.
	 */
	public static boolean isAuthenticated(){
		if(App.getAccountToken().length()>0){
			return true;
			
		}else{
			return false;
		}
	}

	/**
	 * Only the account_* keys are removed; the guest keys "username", "phone" and "email" stay, so
	 * getUsername, getPhone and getEmail fall back to them after logout.
	 */
	public static void logout(){
		App.messagesType="primite";
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		//revert to guest
		editor.remove("account_token");
		editor.remove("account_username");
		editor.remove("account_email");
		editor.remove("account_phone");
		editor.commit();

	}

	/**
	 * -1 marks a layout that was never stored; 0 is then written back so later reads find a real
	 * value.
	 */
	public static int getAdsListLayout(){
		int mode = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getInt("listview_mode", -1);
		if (mode == -1) {
			setAdsListLayout(0);
			mode = 0;
		}
		return mode;
	}

	public static void setAdsListLayout(int mode) {
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putInt("listview_mode", mode);
		editor.commit();
	}

	public static String getAccountUsername(){
		String username = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("account_username", "");
		
		return username;
	}

	/**
	 * A null or empty name is ignored, leaving any earlier stored username in place; the same rule
	 * applies to setAccountPhone and setAccountEmail.
	 */
	public static void setAccountUsername(String username){
		
		if(username != null && username.length()>0){
		
			SharedPreferences app_prefs =
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
	
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putString("account_username", username);
			editor.commit();
		}
	}

	public static String getPrefUsername(){
		
		String username = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("username", "");
		
		return username;
	}


	public static void setPrefUsername(String name){
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putString("username", name);
		editor.commit();
	}

	/**
	 * Chooses the account copy when a token exists and the guest copy otherwise; getPhone and
	 * getEmail make the same choice with the test inverted.
	 */
	public static String getUsername(){
		return isAuthenticated()?getAccountUsername():getPrefUsername();
	}
	
	public static void setPrefPhone(String phone){
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putString("phone", phone);
		editor.commit();
	}

	public static String getPrefPhone(){
		String phone = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("phone", "");
		
		return phone;
	}

	public static void setAccountPhone(String phone){
		if(phone != null && phone.length()>0){
		
			SharedPreferences app_prefs =
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
	
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putString("account_phone", phone);
			editor.commit();
		}
	}
	
	public static String getAccountPhone(){
		String phone = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("account_phone", "");
		
		return phone;
	}

	public static String getPhone(){
		return !isAuthenticated()?getPrefPhone():getAccountPhone();
	}

	public static void setPrefEmail(String email){
		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = app_prefs.edit();
		editor.putString("email", email);
		editor.commit();
	}

	public static String getPrefEmail(){
		
		String email = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("email", "");
		
		return email;
	}

	public static void setAccountEmail(String email){
		
		if(email != null && email.length()>0){
		
			SharedPreferences app_prefs =
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
	
			SharedPreferences.Editor editor = app_prefs.edit();
			editor.putString("account_email", email);
			editor.commit();
		}
	}

	public static String getAccountEmail(){
		
		String email = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("account_email", "");
		
		return email;
	}

	public static String getEmail(){
		return !isAuthenticated()?getPrefEmail():getAccountEmail();
	}	

	/**
	 * Merges both field maps, with extra fields winning on a shared key, then drops every key
	 * containing "_value", leaving ids only; for example {price:"100", price_value:"100 lei"}
	 * becomes {price:"100"}.
	 */
	public static HashMap<String, String>getAllFields(){
		HashMap<String, String> result= new HashMap<String, String>(); 
		HashMap<String, String> temp = new HashMap<String, String>(); 
		temp.putAll(addAdDefaultFields);
		temp.putAll(addAdExtraFields);
		Set<String> keys = temp.keySet();
		for(String key:keys){
			if(key!=null && !key.contains("_value")){
				result.put(key, temp.get(key));
			}
		}
		return result;
	}

	public static HashMap<String, String>getDefaultFields(){
		return addAdDefaultFields;
	}

	public static HashMap<String, String>getExtraFields(){
		return addAdExtraFields;
	}

	public static void addDefaultFields(HashMap<String, String> fields){
		addAdDefaultFields.putAll(fields);
	}

	public static void addExtraFields(HashMap<String, String> fields){
		addAdExtraFields.putAll(fields);
	}
	/**
	 * Stores the id under key and the display name under key+"_value" in the chosen map; a second
	 * call with the same key overwrites both.
	 */
	public static void addField(String key, String value, String name, boolean isExtra){

		if(isExtra){
			addAdExtraFields.put(key, value);
			addAdExtraFields.put(key+"_value", name);
		}else{
			addAdDefaultFields.put(key, value);
			addAdDefaultFields.put(key+"_value", name);
		}

	}

	/**
	 * The merge order here lets default fields win over extra fields on a shared key, the opposite
	 * of getAllFields; null comes back when the key is absent.
	 */
	public static String getField(String key, boolean justValue){

		String result=null;
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.putAll(addAdExtraFields);
		fields.putAll(addAdDefaultFields);
		if(!fields.isEmpty() && fields!=null){
			if(justValue){
				result= fields.get(key + "_value");
			}else{
				result= fields.get(key);
			}
		}
		
		return result;

	}

	/**
	 * Removes both the id and its label entry from only the chosen map.
	 */
	public static void clearField(String key, boolean fromExtraFields){
		if(fromExtraFields){
			addAdExtraFields.remove(key);
			addAdExtraFields.remove(key+"_value");
		}else{
			addAdDefaultFields.remove(key);
			addAdDefaultFields.remove(key+"_value");
		}

	}

	public static void clearAllFields(){
		addAdDefaultFields.clear();
		addAdExtraFields.clear();
	}

	/**
	 * Clears only the default fields; extra fields stay until clearExtraFields or clearAllFields.
	 */
	public static void clearFields(){
		addAdDefaultFields.clear();
	}

	public static void clearExtraFields(){
		addAdExtraFields.clear();
	}

	public static LinkedHashMap<String, String>getGroupedFields(){
		return tempGroupedFields;
	}

	public static void addGroupedField(String key, String value){
		tempGroupedFields.put(key, value);
	}

	public static void clearGroupedField(){
		tempGroupedFields.clear();
	}
	
	//START FILTERS

	public static void clearAllFilterData() {
		// clearFilters runs first so the base filters (search, category, county, city) are rebuilt
		// before the panel lists and options are emptied.
		clearFilters();
		extraPanelFilters.clear();
		defaultPanelFilters.clear();
		activeDoublePickerFilters.clear();
		clearFiltersOptions();
	}
	
	public static void clearFilters() {
		
		// Read before activeFilters is cleared; getFilter yields "" when no search is set, so the
		// equals test below cannot hit null.
		String searchValue = getFilter("q",false);
		String searchName = getFilter("q",true);
		activeFilters.clear();
		
		if (!searchName.equals("")) {
			// The search survives the reset only if it had a non-empty label.
			addFilter("q", searchValue, searchName, false);
		}

		//category
		addFilter("category", getCategory().get("cat_id"), getCategory().get("categorie"), false);

		//county
		addFilter("county", getRegion().get("id"), getRegion().get("regiune"), false);

		//default city (which is the whole looked county)
		if (getPrefCity()==null) addFilter("city", getWholeCounty().get("value"), getWholeCounty().get("label"), false);
		else addFilter("city", getPrefCity().get("value"), getPrefCity().get("label"), false);
	}

	/**
	 * Each default panel row supplies its own key, default_id and default_value, which are
	 * re-added as non-extra filters; an empty panel list changes nothing.
	 */
	public static void resetDefaultFilters() {
		int size = defaultPanelFilters.size();
		if (size > 0) {
			for (int i=0; i<size; i++) {
				addFilter(defaultPanelFilters.get(i).get("key"),defaultPanelFilters.get(i).get("default_id"),defaultPanelFilters.get(i).get("default_value"),false);
			}
		} else return;
	}
	
	/**
	 * Extra filters are found through their "_extra" = "yes" marker; base keys are collected first
	 * and removed afterwards, because removing from activeFilters while iterating its key set
	 * would throw ConcurrentModificationException.
	 */
	public static void clearExtraFilters() {
		Iterator<String> it = activeFilters.keySet().iterator();
		ArrayList<String> keys = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			if (key.contains("_extra")) {
				if (activeFilters.get(key).equals("yes")) {
					// Turns "color_extra" into "color" so clearFilter removes all three entries
					// for that filter.
					keys.add(key.replace("_extra", ""));
				}
			}
		}
		
		for (int i=0; i<keys.size(); i++) {
			clearFilter(keys.get(i));
		}
	}

	/**
	 * Returns a new list with default rows first and extra rows after; the rows themselves are the
	 * same map objects.
	 */
	public static ArrayList<HashMap<String, String>> getMergedFilters() {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
		result.addAll(defaultPanelFilters);
		result.addAll(extraPanelFilters);
		return result;
	}
	
	public static void clearFilter(String key) {
		activeFilters.remove(key);
		activeFilters.remove(key + "_value");
		activeFilters.remove(key + "_extra");
	}

	public static void clearFiltersOptions() {
		filtersOptions.clear();
	}

	/**
	 * Writes three entries per filter; for example addFilter("city", "12", "Name", false) stores
	 * city=12, city_value=Name and city_extra=no.
	 */
	public static void addFilter(String key, String value, String name, boolean extra) {

		activeFilters.put(key, value);
		activeFilters.put(key + "_value", name);
		if (extra) activeFilters.put(key + "_extra", "yes");
		else activeFilters.put(key + "_extra", "no");
	}

	/**
	 * Presence is tested on the base key even when the label is asked for, and "" is returned when
	 * the filter is missing.
	 */
	public static String getFilter(String key, boolean justValue){
		String result = "";
		if(!activeFilters.isEmpty() && activeFilters!=null && activeFilters.containsKey(key)){
			if(justValue){
				result= activeFilters.get(key + "_value");
			}else{
				result= activeFilters.get(key);
			}
		}
		
		return result;

	}
	
	/**
	 * Keeps only the id entries by skipping any key that contains "_value" or "_extra".
	 */
	public static HashMap<String, String> getAllFilters(){
		HashMap<String, String> result= new HashMap<String, String>(); 
		Set<String> keys = activeFilters.keySet();
		for(String key:keys){
			if(!key.contains("_value") && !key.contains("_extra"))
				result.put(key, activeFilters.get(key));
		}
		return result;
	}
	
	public static void setFilterOptions(String key, ArrayList<HashMap<String, String>> value) {
		filtersOptions.put(key, value);
	}

	public static ArrayList<HashMap<String, String>> getFilterOptions(String key){
		if(!filtersOptions.isEmpty() && filtersOptions!=null && filtersOptions.containsKey(key)){
			return filtersOptions.get(key);
		}else{
			return null;
		}

	}

	public static HashMap<String, ArrayList<HashMap<String, String>>> getFilterOptions(){
		if(!filtersOptions.isEmpty() && filtersOptions!=null){

			return filtersOptions;
		}else{
			return null;
		}

	}
	
	//END FILTERS

	public static String getMyIp(){
		return myip;
	}

	public static void setMyIp(String ip){
		myip = ip;
	}

	/**
	 * Returns versionCode as text, or "" when the package lookup fails.
	 */
	public static String getVersionCode(){	
		String s = "";
		try {
			s = getAppContext().getPackageManager()
					.getPackageInfo(context.getPackageName(),0).versionCode+"";
		} catch (PackageManager.NameNotFoundException e) {}
		return s;
	}

	/**
	 * Falls back to "0.0.0" when the package lookup fails.
	 */
	public static String getVersionName(){	
		String s = "0.0.0";
		try {
			s = getAppContext().getPackageManager()
					.getPackageInfo(context.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return s;
	}

	
	/**
	 * null means no query time is recorded, which needsUpdate treats as permission to report an
	 * update.
	 */
	public static Date lastUpdateQuery = null;
	
	/**
	 * The server's latest version is read from the "success" field of a JSON object; invalid JSON
	 * or a non-numeric version part raises an exception that lands in the outer catch and yields
	 * false.
	 */
	public static boolean needsUpdate(String serverResp){
		try{
			JSONObject json = new JSONObject(serverResp);
			String lastVersion = json.optString("success");
			String currentVersion = getVersionName();
			
			boolean allowUpdate = false;
			
			// A newer version is reported only when allowUpdate holds. It is true when no earlier
			// query time is recorded, or when that time falls on an earlier calendar day than now.
			// This method never records a time itself; it only resets lastUpdateQuery to null.
			if(lastUpdateQuery == null){
				allowUpdate = true;
			}else{
				try{
					Calendar cal = Calendar.getInstance(); 
					Calendar cal2 = (Calendar) cal.clone();		
					cal.setTime(lastUpdateQuery);
					cal2.setTime(new Date());
					// Compares year, then month, then day of month, so any earlier calendar day
					// counts, even one only minutes ago across midnight.
					if(cal.get(Calendar.YEAR)<cal2.get(Calendar.YEAR) 
							|| (cal.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) 
							&& cal.get(Calendar.MONTH)<cal2.get(Calendar.MONTH)) 
							|| (cal.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) 
							&& cal.get(Calendar.MONTH)==cal2.get(Calendar.MONTH) 
							&& cal.get(Calendar.DATE)<cal2.get(Calendar.DATE))){
						allowUpdate = true;
					}else{
						// A recorded time later than now, on the same or a later day, is treated
						// as invalid: the record is dropped and the update is allowed.
						if(cal.after(cal2)){
							lastUpdateQuery = null;
							allowUpdate = true;
						}
					}
				}catch(Exception e){}
			}
			
			// Versions are compared number by number, a missing number counting as 0: "1.10.0" is
			// newer than "1.9.0", and "1.2.1" newer than "1.2".
			String[] cv = currentVersion.split("\\.");
			String[] lv = lastVersion.split("\\.");
			// Equal versions finish the loop without returning and fall through to false; for
			// example current "2.0" and server "2" compare as 2=2, 0=0.
			for (int i = 0; i < Math.max(cv.length, lv.length); i++) {
				int c = i < cv.length ? Integer.parseInt(cv[i]) : 0;
				int l = i < lv.length ? Integer.parseInt(lv[i]) : 0;
				// The first differing number decides: an older current version returns
				// allowUpdate, a newer one returns false.
				if (c != l) return c < l && allowUpdate;
			}

		}catch(Exception e){}
		return false;
	}

	public static ArrayList<HashMap<String, String>> getCategories() {
		return categoriesArrayList;
	}

	public static void setCategories(ArrayList<HashMap<String, String>> cats) {
		categoriesArrayList = cats;
	}

	/**
	 * A null or empty selection yields a fresh "all categories" map with cat_id "0", so callers
	 * can always read cat_id and categorie.
	 */
	public static HashMap<String, String> getCategory() {
		if (category==null||category.isEmpty()) return getCategoryAll();
		else return category;
	}

	public static void setCategory(HashMap<String, String> cat) {
		category = cat;
	}
	
	public static void setDefaultCategories(ArrayList<HashMap<String, String>> cats){
		defaultCategoriesArrayList.clear();
		defaultCategoriesArrayList.addAll(cats);
	}
	
	public static ArrayList<HashMap<String, String>> getDefaultCategories (){
		return defaultCategoriesArrayList;
	}
	
	/**
	 * Builds a new map on each call, so callers may change it without affecting later calls.
	 */
	public static HashMap<String, String> getCategoryAll () {
		HashMap<String, String> all = new HashMap<String, String>();
		all.put("cat_id", "0");
		all.put("categorie","Toate categoriile");
		all.put("parinte", "0");
		return all;
	}

	public static void setDefaultRegions(ArrayList<HashMap<String, String>> regs) {
		defaultRegionsArrayList.clear();
		defaultRegionsArrayList.addAll(regs);
	}

	public static ArrayList<HashMap<String, String>> getDefaultRegions() {
		return defaultRegionsArrayList;
	}

	/**
	 * Builds a new list ordered as saved region, its neighbouring-counties entry, the
	 * whole-country entry, then the default regions. With a saved region the indexes run 0, 1, 2,
	 * and the defaults start at 3. Without one, or when its url contains "romania", the
	 * whole-country entry is at 0 and the defaults start at 1.
	 */
	public static ArrayList<HashMap<String, String>> getRegions() {

		ArrayList<HashMap<String, String>> regionsList = new ArrayList<HashMap<String, String>>();
		int index = -1;
		
		HashMap<String, String> prefRegion = getPrefRegion();
		if (prefRegion!=null && !(prefRegion.get("url").contains("romania"))) {
			regionsList.add(++index,prefRegion);
			regionsList.add(++index, getRegionNeighbour(prefRegion));
		}
		regionsList.add(++index,getRegionRo());
		regionsList.addAll(++index, defaultRegionsArrayList);
		return regionsList;
	}

	/**
	 * The stored initials act as the presence marker: empty or missing initials return null even
	 * if the other region keys hold values.
	 */
	public static HashMap<String,String>getPrefRegion() {

		HashMap<String, String> map;

		String reg_in = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("region_initiale", "");

		if(reg_in.length() != 0) {

			map = new HashMap<String, String>();

			map.put("id",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("region_id", ""));
			map.put("initiale", reg_in);
			map.put("regiune",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("region_regiune", ""));
			map.put("url",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("region_url", ""));
			map.put("breadcrumbs",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("region_breadcrumb", ""));
			map.put("region_neighbour", getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("region_neighbour", ""));

		} else 
			map = null;

		return map;
	}

	/**
	 * A null map is ignored here and keeps the old region, whereas setTempRegion and setPrefCity
	 * blank their keys on null.
	 */
	public static void setPrefRegion(HashMap<String , String> map) {
		if(map != null) {
			SharedPreferences app_prefs =
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = app_prefs.edit();

			editor.putString("region_id", map.get("id"));
			editor.putString("region_initiale", map.get("initiale"));
			editor.putString("region_regiune", map.get("regiune"));
			editor.putString("region_url", map.get("url"));
			editor.putString("region_breadcrumb", map.get("breadcrumbs"));
			editor.putString("region_neighbour", map.get("region_neighbour"));
			editor.commit();

		}

	}

	/**
	 * Same as getPrefRegion but over the temp_region_* keys, without a region_neighbour entry.
	 */
	public static HashMap<String,String>getTempRegion() {

		HashMap<String, String> map;

		String reg_in = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("temp_region_initiale", "");

		if(reg_in.length() != 0) {

			map = new HashMap<String, String>();

			map.put("id",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("temp_region_id", ""));
			map.put("initiale", reg_in);

			map.put("regiune",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("temp_region_regiune", ""));
			map.put("url",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("temp_region_url", ""));
			map.put("breadcrumbs",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("temp_region_breadcrumb", ""));

		} else 
			map = null;

		return map;
	}

	public static void setTempRegion(HashMap<String, String> map) {

		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();
		if(map != null) {
			editor.putString("temp_region_id", map.get("id"));
			editor.putString("temp_region_initiale", map.get("initiale"));
			editor.putString("temp_region_regiune", map.get("regiune"));
			editor.putString("temp_region_url", map.get("url"));
			editor.putString("temp_region_breadcrumb", map.get("breadcrumbs"));
		} else {
			// Writing empty strings rather than removing keys still makes getTempRegion return
			// null, since it tests the initials for length 0.
			editor.putString("temp_region_id", "");
			editor.putString("temp_region_initiale", "");
			editor.putString("temp_region_regiune", "");
			editor.putString("temp_region_url", "");
			editor.putString("temp_region_breadcrumb", "");
		}
		editor.commit();

	}

	/**
	 * The city label is the presence marker; setPrefCity(null) stores "" and so makes this return
	 * null.
	 */
	public static HashMap<String,String>getPrefCity() {

		HashMap<String, String> map;

		String cityLabel = getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
				.getString("city_label", "");

		if(cityLabel.length() != 0) {

			map = new HashMap<String, String>();

			map.put("value",
					getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE)
					.getString("city_value", ""));
			map.put("label", cityLabel);

		} else
			map = null;

		return map;
	}

	public static void setPrefCity(HashMap<String , String> map) {

		SharedPreferences app_prefs =
				getAppContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_prefs.edit();

		if(map != null) {
			editor.putString("city_label", map.get("label"));
			editor.putString("city_value", map.get("value"));
		} else {
			editor.putString("city_label", "");
			editor.putString("city_value", "");
		}
		editor.commit();
	}

	/**
	 * Value "0" stands for the whole county; the label comes from a string resource through the
	 * stored application context.
	 */
	public static HashMap<String, String> getWholeCounty () {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("value", "0");
		map.put("label", App.context.getString(R.string.wholeCounty));                            
		return map;
	} 

	/**
	 * The url "romania" is what getRegions tests to avoid adding a neighbour entry for the
	 * whole-country choice.
	 */
	public static HashMap<String, String> getRegionRo() {
		HashMap<String,String> romania = new HashMap<String,String>();
		romania.put("id", "0");
		romania.put("initiale", "Romania");
		romania.put("regiune", "Toata Romania");
		romania.put("url", "romania");
		romania.put("breadcrumbs", "Toata Romania");

		return romania;
	}

	/**
	 * The id is extended by string concatenation, so "12" becomes "1200"; the url gets the
	 * "judete-vecine-" prefix and is passed through Uri.encode, and the region map must contain
	 * url, id, regiune and breadcrumbs.
	 */
	public static HashMap<String, String> getRegionNeighbour(HashMap<String, String> region){
		HashMap<String, String> neighbour = new HashMap<String, String>();
		neighbour.put("id", region.get("id")+"00");
		neighbour.put("initiale",region.get("initiale"));
		neighbour.put("regiune", "Judete vecine "+ region.get("regiune"));
		neighbour.put("url", "judete-vecine-"+ Uri.encode(region.get("url")));
		neighbour.put("breadcrumbs", "Judete vecine "+region.get("breadcrumbs"));
		return neighbour;
	}
	/**
	 * Returns the whole-country entry when no region is saved, the derived neighbour entry when
	 * region_neighbour is "yes", and otherwise the saved region itself.
	 */
	public static HashMap<String, String> getRegion(){
		HashMap<String, String> prefRegion = getPrefRegion();

		if(prefRegion == null || prefRegion.isEmpty()) {
			prefRegion = getRegionRo();
		}else {	
			if(prefRegion.get("region_neighbour").equals("yes"))
				prefRegion = getRegionNeighbour(prefRegion);
		}
		return prefRegion;
	}

	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	public static boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager)
				getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null
				&& netInfo.isConnected()
				&& cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable());
	}

	/**
	 * The dialog is shown at once and can be cancelled by the user; the caller owns the returned
	 * dialog and must dismiss it.
	 */
	public static ProgressDialog createDialog(Context c, String message) {		
	
		ProgressDialog pDialog = new ProgressDialog(c);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();	
		return pDialog;
	}

	/**
	 * Does nothing if the activity is already finishing. With an intent or finish set, the dialog
	 * cannot be cancelled and OK finishes the activity, then starts the intent if given. Otherwise
	 * OK only dismisses it, and back or an outside touch also close it.
	 */
	public static void createAlertDialog(final Activity c, String title, String message, final Intent intent, final boolean finish) {
		if(!c.isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(message).setTitle(title).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	         	public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss(); 
	                if(finish || intent !=null) c.finish();
	                if(intent !=null) c.startActivity(intent);
	           }
	        }); 
	        AlertDialog alert = builder.create();
	        
	        if (!finish && intent==null) {
	        	alert.setCancelable(true);
	        	alert.setCanceledOnTouchOutside(true);
	        } else {
	        	alert.setCancelable(false);
	        }
	        alert.show();
		}
		
	}

	/**
	 * Matches by substring on the long name in getRegions order, so the saved region and its
	 * neighbour entry are checked before the defaults; "" is returned when nothing matches.
	 */
	public static String getRegionShort(String regionLong) {
		ArrayList<HashMap<String,String>> arrReg = getRegions();

		for (HashMap<String,String> m : arrReg) {
			if (m.get("regiune").contains(regionLong)) return m.get("initiale");
		}
		return "";
	}
	
	/**
	 * Uses getCategory, so with no selection the cat_id is "0" and the answer is false.
	 */
	public static boolean isRealEstate() {
		return Arrays.asList(realEstateIds).contains(getCategory().get("cat_id"));
	}

	@SuppressLint("NewApi")
	public static int getViewId(View v) {
		// An id is assigned only when the view has none, so repeated calls return the same id.
		if(v.getId() == View.NO_ID) {
			// View.generateViewId exists from API 17 (Jelly Bean MR1); older devices use
			// Utils.generateViewId instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				v.setId(View.generateViewId());
			} else {
				v.setId(Utils.generateViewId());
			}
		}
		return v.getId();
	}

}
