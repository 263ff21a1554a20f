/*
 * Checks the static stores in App (filters, ad fields, regions, categories) and the ParseJson
 * parsers, running under Robolectric so App can read the installed package. Each test either fills
 * a store directly or feeds ParseJson lenient JSON with single quotes and bare keys, then compares
 * what App's getters return. The map and column helpers build the expected maps and pull one key
 * out of a list of maps. Because all of this state is static, one reset method runs around every
 * test.
 */
package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of App's stores and of ParseJson that the browsing and posting jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	/** App keeps these in static fields, which outlive a test here but not an app restart. */
	@Before
	@After
	public void freshProcess() {
		// Runs both before and after each test, so a failing test leaves nothing behind for the
		// next one; a null lastUpdateQuery means no update prompt has been recorded yet.
		App.clearAllFilterData();
		App.activeFilters.clear();
		App.clearAllFields();
		App.setCategory(null);
		App.setCategories(new ArrayList<HashMap<String, String>>());
		App.setDefaultCategories(new ArrayList<HashMap<String, String>>());
		App.setDefaultRegions(new ArrayList<HashMap<String, String>>());
		App.lastUpdateQuery = null;
	}

	/**
	 * Reads kv in pairs, with the key at even positions and the value at odd ones:
	 * map("a","1","b","2") gives {a=1, b=2}. An odd count throws on the last key, and a repeated
	 * key keeps its later value.
	 */
	static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Returns one entry per map in list order, with null where a map lacks the key, so it always
	 * has the same length as list.
	 */
	static List<String> column(List<HashMap<String, String>> list, String key) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> m : list) {
			out.add(m.get(key));
		}
		return out;
	}

	/**
	 * Cluj has id 8; both the clearFilters test and the regions test build on it.
	 */
	static final String CLUJ = "{id:'8',initiale:'CJ',regiune:'Cluj',url:'cluj',breadcrumbs:'Cluj'}";

	@Test
	public void filterStoreAndClearFilters() {
		// The last argument marks an extra filter, which is the only kind clearExtraFilters
		// removes. Passing true to getFilter returns the label and false returns the id; a filter
		// that is not set gives "" rather than null.
		App.addFilter("ad_type", "1", "Vand", false);
		App.addFilter("an_min", "2010", "2010", true);
		assertEquals("Vand", App.getFilter("ad_type", true));
		assertEquals("", App.getFilter("user_type", false));
		// The search sends the ids only.
		assertEquals(map("ad_type", "1", "an_min", "2010"), App.getAllFilters());
		App.clearExtraFilters();
		assertEquals(map("ad_type", "1"), App.getAllFilters());

		// clearFilters keeps the query, category, county and city (the whole county without a city).
		App.addFilter("q", "casa+noua", "casa noua", false);
		App.setCategory(map("cat_id", "3", "categorie", "Autoturisme", "parinte", "1"));
		ParseJson.parseRegions("[" + CLUJ + "]");
		App.setPrefRegion(App.getDefaultRegions().get(0));
		App.clearFilters();
		// With a preferred county but no preferred city, city is sent as "0" and labelled "Tot
		// judetul".
		assertEquals(map("q", "casa+noua", "category", "3", "county", "8", "city", "0"), App.getAllFilters());
		assertEquals("casa noua", App.getFilter("q", true));
		assertEquals("Tot judetul", App.getFilter("city", true));
		// The city map uses the same label/value keys that parseCities produces.
		App.setPrefCity(map("label", "Turda", "value", "802"));
		App.clearFilters();
		assertEquals("Turda", App.getFilter("city", true));
	}

	@Test
	public void fieldStore() {
		App.addField("category", "3", "Autoturisme", false);
		App.addField("combustibil", "2", "Diesel", true);
		assertEquals("Diesel", App.getField("combustibil", true));
		// Unlike getFilter, a missing field gives null.
		assertNull(App.getField("km", false));
		// The ad is sent with the ids of both kinds, without the labels.
		assertEquals(map("category", "3", "combustibil", "2"), App.getAllFields());
		App.clearField("combustibil", true);
		assertEquals(map("category", "3"), App.getAllFields());
	}

	@Test
	public void regionsListThePreferredCountyAndItsNeighboursFirst() {
		ParseJson.parseRegions("[{id:'1',initiale:'AB',regiune:'Alba',url:'alba',breadcrumbs:'Alba'}," + CLUJ + "]");
		assertEquals(map("id", "1", "initiale", "AB", "regiune", "Alba", "url", "alba", "breadcrumbs", "Alba"), App.getDefaultRegions().get(0));
		// "Toata Romania" with id 0 is prepended to the list and is what getRegion returns when no
		// county is preferred.
		assertEquals(List.of("Toata Romania", "Alba", "Cluj"), column(App.getRegions(), "regiune"));
		assertEquals("0", App.getRegion().get("id"));

		HashMap<String, String> cluj = App.getDefaultRegions().get(1);
		// With region_neighbour "no", the preferred county itself is selected (id 8). With "yes",
		// the "Judete vecine" entry (id 800) is selected. Both entries are put ahead of the full
		// list, so Cluj appears twice.
		cluj.put("region_neighbour", "no");
		App.setPrefRegion(cluj);
		assertEquals(List.of("Cluj", "Judete vecine Cluj", "Toata Romania", "Alba", "Cluj"), column(App.getRegions(), "regiune"));
		assertEquals(List.of("8", "800", "0", "1", "8"), column(App.getRegions(), "id"));
		assertEquals("judete-vecine-cluj", App.getRegions().get(1).get("url"));
		assertEquals("8", App.getRegion().get("id"));
		cluj.put("region_neighbour", "yes");
		App.setPrefRegion(cluj);
		assertEquals("800", App.getRegion().get("id"));
	}

	@Test
	public void updateIsNeededOnlyForANewerVersion() {
		// The installed version is the manifest's versionName, 1.0.0.
		for (String v : new String[] {"1.0.1", "1.1", "1.0.0.1", "2"}) {
			assertTrue(v, App.needsUpdate("{success:'" + v + "'}"));
		}
		for (String v : new String[] {"1.0.0", "1.0", "0.9.9", "", "x"}) {
			assertFalse(v, App.needsUpdate("{success:'" + v + "'}"));
		}
		assertFalse(App.needsUpdate(""));
		// Changes the installed versionName through the shadow package manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ro.mimevan").versionName = "1.10.0";
		// Parts are compared as numbers, so 1.9.0 is older than 1.10.0 even though "1.9" sorts
		// after "1.10" as text.
		assertFalse(App.needsUpdate("{success:'1.9.0'}"));
		assertTrue(App.needsUpdate("{success:'1.10.2'}"));
		// Once prompted today, not again until another day.
		App.lastUpdateQuery = new Date();
		assertFalse(App.needsUpdate("{success:'1.10.2'}"));
		// Two days back counts as another day, so the prompt shows again.
		App.lastUpdateQuery = new Date(System.currentTimeMillis() - 2 * 86400000L);
		assertTrue(App.needsUpdate("{success:'1.10.2'}"));
	}

	@Test
	public void parseCategoriesAndCities() {
		ParseJson.parseCategories("[{cat_id:'1',categorie:'Auto',parinte:'0',children:[{cat_id:'3',categorie:'Autoturisme',parinte:'1'}]},"
				+ "{cat_id:'20',categorie:'Locuri de munca',parinte:'0',children:[]}]");
		// The tree is flattened parent by parent with each parent's children after it, and id 0
		// "Toate categoriile" goes in front; the default list lacks that first entry.
		assertEquals(List.of("0", "1", "3", "20"), column(App.getCategories(), "cat_id"));
		assertEquals("Toate categoriile", App.getCategories().get(0).get("categorie"));
		assertEquals(List.of("1", "3", "20"), column(App.getDefaultCategories(), "cat_id"));
		// An empty or bad reply keeps what was there.
		ParseJson.parseCategories("[]");
		ParseJson.parseCategories("");
		assertEquals(4, App.getCategories().size());

		// The reply is a list of groups. The last entry of every group except the final one gets
		// line=1, and true drops the value-0 whole-county entry.
		String cities = "[[{label:'Tot judetul',value:'0'},{label:'Cluj-Napoca',value:'801'}],[{label:'Turda',value:'802'}]]";
		// The first group ends with a separator line; the account's picker has no whole-county entry.
		assertEquals(List.of(map("label", "Tot judetul", "value", "0"), map("label", "Cluj-Napoca", "value", "801", "line", "1"),
				map("label", "Turda", "value", "802")), ParseJson.parseCities(cities, false));
		assertEquals(List.of("801", "802"), column(ParseJson.parseCities(cities, true), "value"));
	}

	@Test
	public void parseFiltersAndResetThem() {
		// A filter with no display_type becomes "new_page". Each default filter is set to its
		// first option at once, which is why both defaults are active below.
		ParseJson.parseFilters("[{name:'ad_type',label:'Tip anunt',display_type:'action_menu',values:[{value:'0',label:'Toate'},{value:'1',label:'Vand'}]},"
				+ "{name:'user_type',label:'Tip vanzator',values:[{value:'0',label:'Toti'}]}]", false);
		// A default filter starts on its first option, and is active at once.
		assertEquals(map("display_type", "action_menu", "label", "Tip anunt", "isExtra", "no", "border", "topbottom", "key", "ad_type",
				"default_id", "0", "default_value", "Toate"), App.defaultPanelFilters.get(0));
		assertEquals("new_page", App.defaultPanelFilters.get(1).get("display_type"));
		assertEquals(map("ad_type", "0", "user_type", "0"), App.getAllFilters());
		assertEquals(List.of("Toate", "Vand"), column(App.getFilterOptions("ad_type"), "name"));

		String range = "[{value:'100',label:'100'},{value:'500',label:'500'}]";
		// A double_picker takes its keys from its nested filters: key0 and key1, joined by '~' in
		// keys. Each wheel gets a placeholder option with an empty id in front.
		ParseJson.parseFilters("[{label:'Pret',display_type:'double_picker',filters:[{name:'pret_min',values:" + range + "},{name:'pret_max',values:"
				+ range + "}]},{name:'stare',label:'Stare',display_type:'action_menu',values:[{value:'1',label:'Nou'}]}]", true);
		// Extra filters start unpicked; the double picker's wheels start on "De la" / "Pana la".
		assertEquals(map("display_type", "double_picker", "label", "Pret", "isExtra", "yes", "border", "top", "key0", "pret_min",
				"key1", "pret_max", "keys", "pret_min~pret_max", "default_id", "", "default_value", "Alege"), App.extraPanelFilters.get(0));
		assertEquals(List.of("", "100", "500"), column(App.getFilterOptions("pret_min"), "id"));
		assertEquals(List.of("De la", "100", "500"), column(App.getFilterOptions("pret_min"), "name"));
		assertEquals(List.of("Pana la", "100", "500"), column(App.getFilterOptions("pret_max"), "name"));
		assertEquals(List.of("Tip anunt", "Tip vanzator", "Pret", "Stare"), column(App.getMergedFilters(), "label"));
		// Still only the two defaults: extra filters are not active until one is picked.
		assertEquals(2, App.getAllFilters().size());

		// Reset puts the defaults back and drops the extras.
		App.addFilter("ad_type", "1", "Vand", false);
		App.addFilter("stare", "1", "Nou", true);
		// clearFilters keeps only the query, category, county and city, so ad_type is gone after
		// it; resetDefaultFilters then puts its first option back, while stare stays unset.
		App.clearFilters();
		App.resetDefaultFilters();
		assertEquals("0", App.getFilter("ad_type", false));
		assertEquals("", App.getFilter("stare", false));
	}
}
