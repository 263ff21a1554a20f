/*
 * Turns JSON text from the server into lists of string maps. Most results are stored in App's
 * shared state: categories, default regions, filter options and panel filters. parseCities returns
 * its list instead. Each JSON object is flattened by parseJsonObj, which copies only a chosen set
 * of keys, all as strings. JSON errors are caught and ignored, so a parse that fails part-way
 * keeps whatever was built before the error. The filter panel lists are only appended to here and
 * never cleared, so parsing the same filters twice adds each picker twice.
 */
package ro.mimevan;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

	/**
	 * Parse page with categories
	 * @param categs
	 */
	public static void parseCategories(String categs) {
		JSONArray categories;
		ArrayList<HashMap<String, String>> categoriesList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> defaultCategories = new ArrayList<HashMap<String, String>>();

		try {
			categories = new JSONArray(categs);
			
			// The "all categories" entry from App goes first. The parsed categories are added
			// after it at index 1, so it stays at the head of the list.
			categoriesList.add(App.getCategoryAll());
			defaultCategories = parseCategories(categories);
			categoriesList.addAll(1, defaultCategories);

		} catch (JSONException e) {
			
		}

		//Salvare vector in Application
		if (!defaultCategories.isEmpty()) {
			App.setCategories(categoriesList);
			App.setDefaultCategories(defaultCategories);
		}
	}
	
	public static void parseRegions(String regs) {
		JSONArray regions;
		ArrayList<HashMap<String, String>> defaultRegions = new ArrayList<HashMap<String, String>>();

		try {
			regions = new JSONArray (regs);
			// Only these keys are copied into each region map. A key missing from an object is
			// simply absent from its map.
			String[] tags = {
					"id",
					"initiale",
					"regiune",
					"url",
					"breadcrumbs"
			};

			// An element that is not an object throws and ends the loop, but the regions parsed
			// before it are still saved below.
			for (int i = 0; i < regions.length(); i++) {
				JSONObject c = regions.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map = parseJsonObj (c, tags);
				defaultRegions.add(map);
			}

		} catch (JSONException e) {
			
		}

		if (!defaultRegions.isEmpty()) {
			App.setDefaultRegions(defaultRegions);
		}
	}
	
	public static ArrayList<HashMap<String, String>> parseCities(String json, boolean fromAccount) {
		ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
		
		try {
			// The input is an array of arrays. Each inner array holds objects whose label and
			// value become one map.
			JSONArray citiesJson = new JSONArray (json);
			for (int i = 0; i < citiesJson.length(); i++) {
				JSONArray js = citiesJson.getJSONArray(i);
				
				for (int j = 0; j < js.length(); j++) {
					JSONObject c = js.getJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					map = parseJsonObj (c, new String[] {"label", "value"});
					// The last entry of the first inner array gets a "line" flag. The flag is set
					// before the filter below, so if that entry is dropped the flag goes with it.
					if (i == 0 && j == js.length() - 1) {
						map.put("line", "1"); // add distinctive line between country and county 
					}
					// For the account flow, entries whose value is "0" are left out.
					if (!fromAccount || !map.get("value").equals("0")) {
						cities.add(map);
					}
				}
			}
			return cities;
		} catch (JSONException e) {
			// On a JSON error the entries collected so far are returned, not an empty list.
			return cities;
		}
	}
	
	/**
	 * Uses optString, so a nested array or object is stored as its JSON text; parseCategories
	 * later parses "children" again from that text. A JSON object with none of the listed tags
	 * gives an empty map.
	 */
	public static HashMap<String, String> parseJsonObj(JSONObject js, String[] tags) {
		HashMap<String, String> map = new HashMap<String, String>();
		int len = tags.length;
		for (int i = 0; i < len; i++) {
			if (js.has(tags[i])) {
				map.put(tags[i], js.optString(tags[i]));
			}
		}
		
		return map;
	}
	
	
	/**
	 * Each filter object becomes one picker map. A JSON error stops the loop, but pickers and
	 * options already added to App stay there.
	 */
	public static void parseFilters(String filtersString, boolean isExtra) {
		
		try {
			
			JSONArray filtersJson = new JSONArray (filtersString);
			int jsonlength = filtersJson.length();
			for (int i = 0; i < jsonlength; i++) {
				
				JSONObject oneFilter = filtersJson.getJSONObject(i);
				JSONArray optionsJson = new JSONArray();
				ArrayList<HashMap<String, String>> options = new ArrayList<HashMap<String, String>>();
				
				HashMap<String, String> mergedPicker = new HashMap<String, String>();
				
				// A missing or empty display_type is written back as "new_page" so that the
				// getString call below succeeds.
				if (oneFilter.optString("display_type").length() == 0) {
					oneFilter.put("display_type", "new_page");
				}
				
				mergedPicker.put("display_type", oneFilter.getString("display_type"));
				mergedPicker.put("label", oneFilter.getString("label"));
				mergedPicker.put("isExtra", isExtra ? "yes" : "no");
				// Only the first filter of a batch gets a border: "topbottom" for default filters,
				// "top" for extra filters; all others get "no".
				if (!isExtra) {
					if (i == 0) {
						mergedPicker.put("border", "topbottom");
					} else {
						mergedPicker.put("border", "no");
					}
				} else {
					if (i == 0) {
						mergedPicker.put("border", "top");
					} else {
						mergedPicker.put("border", "no");
					}
				}
				// A combined picker reads exactly the first two entries of "filters". An array
				// with fewer than two entries throws and ends parsing.
				if (oneFilter.has("filters")) { // merge/combined picker
					String[] pickers = new String[2];

					JSONArray duoPicker = (JSONArray) oneFilter.get("filters");
					
					for (int k = 0; k < 2; k++) {
						JSONObject pickerJson = duoPicker.getJSONObject(k);
						pickers[k] = (String) pickerJson.get("name");
						
						optionsJson = new JSONArray (pickerJson.getString("values"));
						
						int length = optionsJson.length();
						options = new ArrayList<HashMap<String, String>>();
						HashMap<String, String> firstOp = new HashMap<String, String>();
						// Each option list starts with a placeholder whose id is empty: "De la"
						// for the first picker and "Pana la" for the second.
						if (k == 0) {
							firstOp.put("id", "");
							firstOp.put("name", "De la");
						} else {
							firstOp.put("id", "");
							firstOp.put("name", "Pana la");
						}
						options.add(firstOp); // add the default value, "De la" or "Pana la"
						// fill the options
						for (int j = 0; j < length; j++) {
							HashMap<String, String> o = new HashMap<String, String>();

							JSONObject optJson = optionsJson.getJSONObject(j);
							o.put("id", optJson.getString("value"));
							o.put("name", optJson.getString("label"));
							
							options.add(o);
						}
						// add the current filter in filterArray, and in view
						mergedPicker.put("key" + k, (String) pickerJson.get("name"));
						
						App.setFilterOptions((String) pickerJson.get("name"), options);
					}
					// The picker stores "key0" and "key1" separately and also both names joined
					// with "~".
					mergedPicker.put("keys", Utils.implode("~", pickers));
					mergedPicker.put("default_id", "");
					mergedPicker.put("default_value", App.getAppContext().getResources().getString(R.string.choose));
					
					// A combined picker always goes to the extra panel, even when isExtra is
					// false.
					App.extraPanelFilters.add(mergedPicker);
				} else { // single picker
					
					optionsJson = (JSONArray) oneFilter.get("values");
					for (int j = 0; j < optionsJson.length(); j++) {
						
						HashMap<String, String> o = new HashMap<String, String>();

						JSONObject optJson = optionsJson.getJSONObject(j);
						o.put("id", optJson.getString("value"));
						o.put("name", optJson.getString("label"));
						
						options.add(o);
					}
					mergedPicker.put("key", (String) oneFilter.get("name"));

					// add the current filter in filterArray, and in view
					if (!isExtra) {
						// For default filters, the first option is preselected and registered with
						// App.addFilter.
						String defId = options.get(0).get("id");
						String defVal = options.get(0).get("name");
						mergedPicker.put("default_id", defId);
						mergedPicker.put("default_value", defVal);
						
						App.addFilter((String) oneFilter.get("name"), defId, defVal, false);
						
						App.defaultPanelFilters.add(mergedPicker);
					} else {
						mergedPicker.put("default_id", "");
						mergedPicker.put("default_value", App.getAppContext().getResources().getString(R.string.choose));

						App.extraPanelFilters.add(mergedPicker);
					}
					// Options are stored under the filter name in both branches, so App can look
					// them up by that name.
					App.setFilterOptions((String) oneFilter.get("name"), options);
				}
			}
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Flattens a two-level tree: each category is followed directly by its children, in input
	 * order. Grandchildren are not expanded.
	 */
	public static ArrayList<HashMap<String, String>> parseCategories(JSONArray categories) {
		ArrayList<HashMap<String, String>> cats = new ArrayList<HashMap<String, String>>();
		
		String[] tags = new String[] {
				"cat_id",
				"categorie",
				"parinte",
				"ordine",
				"children"
		};
		
		if (categories != null) {
			int len = categories.length();
			for (int j = 0; j < len; j++) {
				// Errors are caught per element, so a bad entry skips only that category. If its
				// children fail to parse, the parent stays in the list without them.
				try {
					HashMap<String, String> map = new HashMap<String, String>();
					map = parseJsonObj (categories.getJSONObject(j), tags);
					if (!map.isEmpty()) {
						cats.add(map);
						// "children" holds the JSON text copied by parseJsonObj.
						JSONArray js = new JSONArray (map.get("children"));
						
						int size = js.length();
						for (int k = 0; k < size; k ++) {
							map = new HashMap<String, String>();
							map = parseJsonObj (js.optJSONObject(k), tags);
							if (!map.isEmpty()) {
								cats.add(map);
							}
						}
					}
				} catch (JSONException e) {
					
				}
			}
		} 
		return cats;
	}
}
