package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

/** The ads list, paging, search, layouts, category, county and city, the filters drawer, the update prompt. */
public class BrowseTest extends JobTestBase {

	@Before
	public void freshProcess() {
		// App keeps these in static fields, which outlive a test here but not an app restart.
		App.setCategory(null);
		App.setCategories(new ArrayList<HashMap<String, String>>());
		App.setDefaultRegions(new ArrayList<HashMap<String, String>>());
		App.lastUpdateQuery = null;
		App.activeFilters.clear();
		App.listUrl = "";
	}

	/** Starts the activity that the manifest's launch intent names, and waits for the first page. */
	static AdsList open() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ro.mimevan");
		assertEquals(AdsList.class.getName(), intent.getComponent().getClassName());
		// Cleared first, so the wait is for this start's list and not a URL left by an earlier one.
		App.listUrl = "";
		AdsList a = Robolectric.buildActivity(AdsList.class, intent).setup().get();
		waitFor(() -> !App.listUrl.isEmpty() && !a.loadingMore);
		return a;
	}

	/** Runs action, then waits until the list it asks for (the search URL, then the list) has arrived. */
	static void load(AdsList a, Runnable action) {
		App.listUrl = "";
		action.run();
		waitFor(() -> !App.listUrl.isEmpty() && !a.loadingMore);
	}

	/** The row views of lv (for the ads list, without the loading footer). */
	static List<View> views(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < ad.getCount(); i++) {
			out.add(ad.getView(i, null, lv));
		}
		return out;
	}

	/** The text each row of lv shows. */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (View v : views(lv)) {
			out.add(texts(v).trim());
		}
		return out;
	}

	/** Taps the row of lv that shows the line text. */
	static void tap(ListView lv, String text) {
		List<String> rows = rows(lv);
		for (int i = 0; i < rows.size(); i++) {
			if (Arrays.asList(rows.get(i).split("\n")).contains(text)) {
				lv.performItemClick(views(lv).get(i), i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	/** child has finished: its result goes back to parent. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static void pickCategory(AdsList a, String name) {
		a.findViewById(R.id.llCategory).performClick();
		CategoriesList c = next(a, CategoriesList.class).get();
		tap(c.getListView(), name);
		load(a, () -> back(a, c));
	}

	/** The labels of the drawer's filter rows, once the row named last has arrived. */
	static List<String> filterLabels(AdsList a, String last) {
		waitFor(() -> rows(a.lvFilters).toString().contains(last));
		List<String> out = new ArrayList<String>();
		for (String row : rows(a.lvFilters)) {
			out.add(row.split("\n")[0]);
		}
		return out;
	}

	/** Picks the option of the filter row label from the inline list. */
	static void pickInline(AdsList a, String label, String option) {
		tap(a.lvFilters, label);
		assertEquals(View.VISIBLE, a.filterOptions.getVisibility());
		load(a, () -> tap((ListView) a.filterOptions.getChildAt(0), option));
		assertEquals(View.GONE, a.filterOptions.getVisibility());
	}

	/** Picks the option of the filter row label on its own screen. */
	static void pickOnPage(AdsList a, String label, String option) {
		tap(a.lvFilters, label);
		FilterActivity f = next(a, FilterActivity.class).get();
		tap((ListView) f.findViewById(R.id.lvOptions), option);
		load(a, () -> back(a, f));
	}

	/** Drags the wheel with a finger until it shows the option at index. */
	static void spin(WheelView wheel, int index) {
		long t = SystemClock.uptimeMillis();
		float y = wheel.getHeight() / 2f;
		float dy = wheel.getCurrentItem() < index ? -4 : 4;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i < 2000 && wheel.getCurrentItem() != index; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, y += dy, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** Lets a drawer slide run its course: half a second of frames, each drawn. */
	static void settle(Activity a) {
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(canvas);
		}
	}

	static AlertDialog updatePrompt() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("update")) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void openShowsTheFirstPage() {
		AdsList a = open();
		List<View> views = views(a.lv);
		List<String> rows = rows(a.lv);
		// 20 ads, with the banner row after the 16th.
		assertEquals(21, rows.size());
		assertTrue(((ViewGroup) views.get(16)).getChildAt(0) instanceof PublisherAdView);
		assertTrue(rows.get(0), rows.get(0).matches("PROMO Apartament 2 camere Manastur\n(Azi|Ieri) \\d\\d:\\d\\d\n85.000 EUR"));
		assertEquals(View.GONE, views.get(0).findViewById(R.id.ivDelivery).getVisibility());
		assertTrue(rows.get(2), rows.get(2).startsWith("Telefon Samsung Galaxy A52\n"));
		assertEquals(View.VISIBLE, views.get(2).findViewById(R.id.ivDelivery).getVisibility());
		ImageView thumb = (ImageView) views.get(0).findViewById(R.id.ivThumb);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 320);
		assertEquals("Toate categoriile", text(a, R.id.tvCategory));
		assertEquals("Toata Romania", text(a, R.id.tvCounty));
		// The server's version is the app's: no update prompt.
		assertNull(updatePrompt());
	}

	@Test
	public void scrollLoadsTheNextPageAndPullRefreshes() {
		AdsList a = open();
		for (int i = 0; i < 40 && !a.loadingMore; i++) {
			drag(a.lv, a.lv.getHeight() * 0.9f, a.lv.getHeight() * 0.1f);
		}
		assertEquals(View.VISIBLE, a.llLoadingParent.getVisibility());
		waitFor(() -> !a.loadingMore);
		assertEquals(View.GONE, a.llLoadingParent.getVisibility());
		HashSet<String> ids = new HashSet<String>();
		for (View v : views(a.lv)) {
			ids.add(v.findViewById(R.id.tvId) == null ? "banner" : ((TextView) v.findViewById(R.id.tvId)).getText().toString());
		}
		// All 30 ads once, and the banner.
		assertEquals(31, ids.size());
		assertEquals(31, rows(a.lv).size());
		assertTrue(rows(a.lv).get(30).startsWith("Cumpar telefon Nokia vechi\n"));
		assertFalse(App.nextPage);

		a.lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		load(a, () -> drag(a.ptrlv, 20, a.lv.getHeight() * 0.9f));
		assertEquals(21, rows(a.lv).size());
		assertFalse(a.ptrlv.isRefreshing());
	}

	@Test
	public void searchNarrowsTheList() {
		AdsList a = open();
		EditText et = (EditText) a.findViewById(R.id.etSearch);
		for (String q : new String[] {"apartament", "casa gradina", "xyzzy", ""}) {
			load(a, () -> {
				et.setText(q);
				et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			});
			assertEquals(q, App.getFilter("q", true));
			List<String> rows = rows(a.lv);
			if (q.equals("apartament")) {
				assertEquals(4, rows.size());
				for (String r : rows) {
					assertTrue(r, r.toLowerCase().contains("apartament"));
				}
			} else if (q.equals("casa gradina")) {
				assertEquals(1, rows.size());
				assertTrue(rows.get(0).startsWith("Casa cu gradina in Voluntari\n"));
			} else if (q.equals("xyzzy")) {
				assertEquals(Arrays.asList("Nu a fost gasit niciun anunt."), rows);
			} else {
				assertFalse(App.getAllFilters().containsKey("q"));
				assertEquals(21, rows.size());
			}
		}
	}

	@Test
	public void layoutCyclesAndIsKept() {
		AdsList a = open();
		a.findViewById(R.id.ibGridLayout).performClick();
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences(App.filename, 0).getInt("listview_mode", -1));
		// Two ads a line: 10 lines, the banner line after the 8th.
		List<String> rows = rows(a.lv);
		assertEquals(11, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Manastur") && rows.get(0).contains("Dacia Logan"));
		assertEquals("", rows.get(8));

		// The next start keeps the two-column grid; an odd number of ads ends with a line of one.
		a.finish();
		AdsList b = open();
		load(b, () -> {
			((EditText) b.findViewById(R.id.etSearch)).setText("camere");
			b.onSearchRequested();
		});
		rows = rows(b.lv);
		assertEquals(3, rows.size());
		assertTrue(rows.get(2), rows.get(2).startsWith("Casa de vacanta la munte\n"));
		assertEquals(View.VISIBLE, views(b.lv).get(1).findViewById(R.id.rlTwo).getVisibility());
		assertEquals(View.INVISIBLE, views(b.lv).get(2).findViewById(R.id.rlTwo).getVisibility());
		// The line's one ad opens.
		views(b.lv).get(2).findViewById(R.id.rlOne).performClick();
		assertEquals(AdDetails.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

		b.findViewById(R.id.ibGridLayout).performClick();
		assertEquals(5, rows(b.lv).size());
		assertNull(views(b.lv).get(0).findViewById(R.id.rlTwo));
		b.findViewById(R.id.ibGridLayout).performClick();
		assertEquals(0, App.getAdsListLayout());
		assertEquals(5, rows(b.lv).size());
	}

	@Test
	public void countyAndCityAreKept() {
		AdsList a = open();
		a.findViewById(R.id.llCounty).performClick();
		RegionsList r = next(a, RegionsList.class).get();
		tap(r.getListView(), "Cluj");
		CitiesList c = next(r, CitiesList.class).get();
		tap(c.getListView(), "Cluj-Napoca");
		back(r, c);
		load(a, () -> back(a, r));
		assertEquals("Localitate, judet", text(a, R.id.tvLabelCounty));
		assertEquals("Cluj-Napoca, Cluj", text(a, R.id.tvCounty));
		assertEquals(6, rows(a.lv).size());
		assertEquals("0", App.getFilter("category", false));

		// The next start keeps the choice, and the county list starts with it and its neighbours.
		a.finish();
		AdsList b = open();
		assertEquals("Cluj-Napoca, Cluj", text(b, R.id.tvCounty));
		assertEquals(6, rows(b.lv).size());
		String[][] picks = {{"Judete vecine Cluj", null, "Judete vecine Cluj", "11"}, {"Cluj", "Tot judetul", "Cluj", "9"},
				{"Toata Romania", null, "Toata Romania", "21"}};
		for (String[] p : picks) {
			b.findViewById(R.id.llCounty).performClick();
			RegionsList r2 = next(b, RegionsList.class).get();
			assertEquals(Arrays.asList("Cluj", "Judete vecine Cluj", "Toata Romania", "Alba"), rows(r2.getListView()).subList(0, 4));
			tap(r2.getListView(), p[0]);
			if (p[1] != null) {
				CitiesList c2 = next(r2, CitiesList.class).get();
				tap(c2.getListView(), p[1]);
				back(r2, c2);
			}
			load(b, () -> back(b, r2));
			assertEquals(p[2], text(b, R.id.tvCounty));
			assertEquals("Judet", text(b, R.id.tvLabelCounty));
			assertEquals(Integer.parseInt(p[3]), rows(b.lv).size());
		}
	}

	@Test
	public void filtersNarrowAndReset() {
		AdsList a = open();
		a.findViewById(R.id.llSearchFilters).performClick();
		settle(a);
		assertTrue(a.drawerLayout.isDrawerOpen(a.filtersDrawer));
		assertEquals(Arrays.asList("Ordonare", "Tip vanzator", "Tip anunt", "Tip oferta imobiliara", "Poze", "Pret (lei)"), filterLabels(a, "Pret"));
		assertEquals("Filtre active: 3", text(a, R.id.tvActiveFilters));

		pickInline(a, "Tip anunt", "Donez");
		assertEquals(3, rows(a.lv).size());
		assertEquals("Tip anunt\nDonez", rows(a.lvFilters).get(2));
		pickOnPage(a, "Tip vanzator", "Persoana fizica");
		// Ads given away by a person.
		assertEquals(2, rows(a.lv).size());

		load(a, () -> a.findViewById(R.id.tvReset).performClick());
		assertEquals(21, rows(a.lv).size());
		assertEquals("Tip anunt\nToate", rows(a.lvFilters).get(2));
		a.findViewById(R.id.tvApply).performClick();
		settle(a);
		assertFalse(a.drawerLayout.isDrawerOpen(a.filtersDrawer));
	}

	/** A server whose default filters are the order and photos only: one filter counts. */
	@Test
	public void activeFiltersCountBelowThree() throws Exception {
		JSONArray d = Store.data.getJSONArray("defaultFilters");
		Store.data.put("defaultFilters", new JSONArray().put(d.get(0)).put(d.get(4)));
		assertEquals("Filtre active: 1", text(open(), R.id.tvActiveFilters));
	}

	@Test
	public void categoryBringsItsAdsAndExtraFilters() {
		AdsList a = open();
		pickCategory(a, "Autoturisme");
		assertEquals("Autoturisme", text(a, R.id.tvCategory));
		List<String> rows = rows(a.lv);
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), rows.get(0).startsWith("Dacia Logan") && rows.get(1).startsWith("Volkswagen Golf") && rows.get(2).startsWith("PROMO BMW"));
		assertEquals(Arrays.asList("Ordonare", "Tip vanzator", "Tip anunt", "Tip oferta imobiliara", "Poze", "Pret (lei)", "An fabricatie", "Combustibil",
				"Rulaj (km)"), filterLabels(a, "Rulaj"));
		pickOnPage(a, "Combustibil", "Diesel");
		assertEquals(2, rows(a.lv).size());
		assertEquals("Filtre active: 4", text(a, R.id.tvActiveFilters));

		// The price range, its wheels starting on "De la" / "Pana la" before 100 ... 500000 lei.
		tap(a.lvFilters, "Pret (lei)");
		View picker = a.filterOptions.getChildAt(0);
		WheelView left = (WheelView) picker.findViewById(R.id.wvLeft);
		WheelView right = (WheelView) picker.findViewById(R.id.wvRight);
		TextView title = (TextView) picker.findViewById(R.id.tvTitle);
		assertEquals("Pret (lei) Oricare", title.getText().toString());
		spin(right, 7);
		assertEquals("Pret (lei) Oricare - 25000", title.getText().toString());
		// A minimum above the maximum takes the maximum up with it.
		spin(left, 8);
		assertEquals("Pret (lei) 50000", title.getText().toString());
		spin(right, 9);
		assertEquals("Pret (lei) 50000 - 100000", title.getText().toString());
		load(a, () -> picker.findViewById(R.id.ivDone).performClick());
		assertEquals(1, rows(a.lv).size());
		assertTrue(rows(a.lv).get(0).startsWith("PROMO BMW Seria 3"));
		assertEquals("Filtre active: 5", text(a, R.id.tvActiveFilters));

		// Real estate: the extra filters follow real_estate_type ("Mobilat" is for rentals).
		pickCategory(a, "Apartamente");
		assertEquals(3, rows(a.lv).size());
		assertEquals(Arrays.asList("Ordonare", "Tip vanzator", "Tip anunt", "Tip oferta imobiliara", "Poze", "Pret (lei)", "Numar camere",
				"Suprafata (mp)", "Mobilat"), filterLabels(a, "Mobilat"));
		pickInline(a, "Tip oferta imobiliara", "Vanzare");
		waitFor(() -> !rows(a.lvFilters).toString().contains("Mobilat") && rows(a.lvFilters).toString().contains("Suprafata"));
		assertEquals(1, rows(a.lv).size());
		assertTrue(rows(a.lv).get(0).startsWith("PROMO Apartament 2 camere Manastur"));
	}

	@Test
	public void newerVersionOffersTheStore() throws Exception {
		Store.data.put("lastVersion", "1.1.0");
		AdsList a = open();
		AlertDialog d = updatePrompt();
		assertEquals("Un nou update al aplicatiei anunturi.example este disponibil.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=ro.mimevan", market.getDataString());
	}
}
