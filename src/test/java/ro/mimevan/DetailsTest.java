/*
 * Robolectric tests for the ad details screen AdDetails and the screens it starts: the full-screen
 * gallery, the seller email form, the abuse report, the web pages and Login, all running against
 * the backend that JobTestBase starts with a fresh Store. The helpers build on each other:
 * searchList builds the launcher and waits for App.adsList, tapRow finds a row by its text and
 * returns the intent it started, and details builds AdDetails from that intent and waits until its
 * pDialog is null. Each test then clicks views and checks what is shown, the intents started and
 * the records left in Store or in static App fields.
 */
package ro.mimevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import backend.Store;

/** The ad details screen and the screens it opens. */
public class DetailsTest extends JobTestBase {

	@Before
	public void clearAppState() {
		// App's fields are static, so they are reset before each test; otherwise a pending action
		// or flag left by an earlier test would change what the next one sees.
		App.returnAction = "";
		App.notifySavedAdsAdapter = false;
	}

	/** The title of the seed ad at index i (also its row in the search list, newest first). */
	static String title(int i) {
		// optString gives "" when the key is absent, and every row text contains "", so tapRow
		// would then stop at the first row it tries.
		return Store.ads.get(i).optString("titlu");
	}

	/** Taps the row showing title (or its view viewId) on a list screen; the intent it started. */
	static Intent tapRow(Activity a, ListView lv, String title, int viewId) {
		// pos is incremented before each getView, so position 0 is never searched and the first
		// row tried is 1; the title must appear in some row for the loop to end.
		int pos = 0;
		View row = null;
		while (row == null || !texts(row).contains(title)) row = lv.getAdapter().getView(++pos, null, lv);
		// A non-zero viewId clicks a view inside the row, such as R.id.tvView on My Ads rows; 0
		// fires the list's own item click at the same position.
		if (viewId != 0) row.findViewById(viewId).performClick();
		else lv.performItemClick(row, pos, 0);
		// getNextStartedActivity returns and removes the intent started most recently, so each
		// intent can be read once.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the search list (the launcher) and waits for its rows. */
	static AdsList searchList() {
		// setup runs the activity through create, start and resume; the rows come from an
		// asynchronous backend reply, hence the wait on App.adsList.
		AdsList list = Robolectric.buildActivity(AdsList.class).setup().get();
		waitFor(() -> App.adsList.size() > 0);
		return list;
	}

	/** Taps the row of seed ad i in the search list and opens its details. */
	static ActivityController<AdDetails> open(AdsList list, int i) {
		return details(tapRow(list, list.lv, title(i), 0));
	}

	static ActivityController<AdDetails> details(Intent in) {
		assertEquals(AdDetails.class.getName(), in.getComponent().getClassName());
		ActivityController<AdDetails> c = Robolectric.buildActivity(AdDetails.class, in).setup();
		// The test treats a null pDialog as the ad's load having finished; waitFor keeps running
		// the main looper until then.
		waitFor(() -> c.get().pDialog == null);
		return c;
	}

	static int resId(ImageView v) {
		// This gives the drawable resource the image was inflated from, which lets tests tell
		// R.drawable.fav from R.drawable.fav_blue.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}


	@Test
	public void viewAdFromList() throws Exception {
		AdDetails d = open(searchList(), 0).get();
		String shown = texts(d.findViewById(R.id.svScroller));
		// texts puts each TextView on its own line, so a label and its value match as
		// "label\nvalue".
		for (String s : new String[] {title(0), "Ana Popescu", "85.000 EUR", "Localitate, zona\nCluj-Napoca, Cluj, Manastur",
				"Tip anunt\nVanzare", "Numar camere\n2 camere\nSuprafata (mp)\n52\nTip persoana\nPersoana fizica",
				"Apartament decomandat", "Nu doresc agentii"}) {
			assertTrue(s, shown.contains(s));
		}
		// The date must match the "data" value that the search list holds for the same ad.
		assertEquals(App.adsList.get(0).get("data"), text(d, R.id.tvDate));
		assertEquals(View.GONE, d.ivCourier.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tvInactive).getVisibility());
		assertEquals(3, d.pager.getAdapter().getCount());
		assertEquals(3, d.rgImgs.getChildCount());
		// A dot's id is the page index plus one: page 0 checks dot 1, and after the swipe below
		// page 1 checks dot 2.
		assertEquals(1, d.rgImgs.getCheckedRadioButtonId());
		// A guest sees the plain icon; fav_blue marks an ad the account has saved.
		assertEquals(R.drawable.fav, resId(d.ibFav));
	}

	/** The price, badge, grid, dots and call-button branches, an inactive ad and one that can't be loaded. */
	@Test
	public void detailsVariants() throws Exception {
		// Exchange: no price; one photo: no dots; one field: "Tip persoana" fills the right cell.
		AdsList list = searchList();
		AdDetails d = open(list, 18).get();
		assertEquals(View.GONE, d.tvPrice.getVisibility());
		assertEquals(View.GONE, d.rgImgs.getVisibility());
		assertEquals(View.VISIBLE, d.flGallery.getVisibility());
		// With one field, "Tip persoana" fills the right-hand cell next to "Stare".
		assertEquals("Stare\nFolosit\nTip persoana\nPersoana fizica\n", texts(d.llTwoRows));
		// Courier badge, no phone shown.
		Store.ads.get(2).put("afisare_tel", "0");
		d = open(list, 2).get();
		assertEquals(View.VISIBLE, d.ivCourier.getVisibility());
		assertEquals(R.drawable.box_delivery, resId(d.ivCourier));
		assertEquals(View.GONE, d.bCall.getVisibility());
		// No photos: no gallery.
		assertEquals(View.GONE, open(list, 9).get().flGallery.getVisibility());
		// Inactive.
		Intent in = new Intent(App.getAppContext(), AdDetails.class).putExtra("id", adId(5));
		// Status "s" makes the screen show the inactive banner.
		Store.ads.get(5).put("status", "s");
		d = details(in).get();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tvInactive).getVisibility());
		for (View v : new View[] {d.ibFav, d.ibShare, d.ibDots, d.bCall, d.bSendEmail}) assertEquals(View.GONE, v.getVisibility());
		// Gone from the site.
		d = details(in.putExtra("id", "999999")).get();
		assertEquals(View.GONE, d.findViewById(R.id.svScroller).getVisibility());
		assertTrue(texts(d.llWrapper).contains(d.getString(R.string.connectionError)));
	}

	@Test
	public void photosAndFullscreenGallery() throws Exception {
		ActivityController<AdDetails> c = open(searchList(), 0);
		AdDetails d = c.get();
		// Swipe left: the next photo, and its dot is checked.
		View pager = d.pager;
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		// A synthetic swipe: down 10 px from the right edge, five moves of w/6 each to the left,
		// and up at x = 10 within 60 ms; with w = 600 the finger goes 590, 490, 390, 290, 190, 90
		// and then 10.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		for (int k = 1; k <= 5; k++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, w - 10 - k * w / 6, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y, 0));
		waitFor(() -> d.pager.getCurrentItem() == 1);
		assertEquals(2, d.rgImgs.getCheckedRadioButtonId());
		// Tap the third dot.
		d.rgImgs.getChildAt(2).performClick();
		waitFor(() -> d.pager.getCurrentItem() == 2);
		// Tap the photo: the full-screen gallery opens on it.
		View page = null;
		// The pager's children are the pages kept around the current one, not in page order; each
		// page sits at left = index * w, so left == 2w picks the third page.
		for (int i = 0; i < d.pager.getChildCount(); i++) if (d.pager.getChildAt(i).getLeft() == 2 * w) page = d.pager.getChildAt(i);
		page.findViewById(R.id.image).performClick();
		// The gallery is started for a result; its intent is kept to pass back to receiveResult
		// below.
		Intent in = shadowOf(d).getNextStartedActivityForResult().intent;
		FullscreenGallery g = Robolectric.buildActivity(FullscreenGallery.class, in).setup().get();
		assertEquals("3 din 3", text(g, R.id.tvCounting));
		assertEquals(title(0), text(g, R.id.tvTitle));
		assertEquals(View.GONE, g.findViewById(R.id.ibNextButton).getVisibility());
		// Two taps on previous move from 3 of 3 to 1 of 3, where previous hides and next shows.
		g.findViewById(R.id.ibPrevButton).performClick();
		g.findViewById(R.id.ibPrevButton).performClick();
		assertEquals("1 din 3", text(g, R.id.tvCounting));
		assertEquals(View.GONE, g.findViewById(R.id.ibPrevButton).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.ibNextButton).getVisibility());
		g.findViewById(R.id.ibNextButton).performClick();
		assertTrue(g.pager.getChildAt(0).findViewById(R.id.image) instanceof uk.co.senab.photoview.PhotoView);
		// Its back button hands the photo back; AdDetails checks its dot.
		g.findViewById(R.id.ibBackButton).performClick();
		assertTrue(g.isFinishing());
		// The gallery's result goes to AdDetails as it would on return; the gallery was on its
		// second photo, so page 1 and dot 2.
		shadowOf(d).receiveResult(in, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		assertEquals(2, d.rgImgs.getCheckedRadioButtonId());
		assertEquals(1, d.pager.getCurrentItem());
	}

	@Test
	public void previousAndNextFromSearchList() throws Exception {
		AdsList list = searchList();
		AdDetails d = open(list, 1).get();
		// The neighbours of a row are the rows above and below it in the search list.
		assertEquals(title(0), d.tvPrev.getText().toString());
		assertEquals(title(2), d.tvNext.getText().toString());
		d.tvNextAd.performClick();
		// Going to the next ad finishes this screen and starts a new AdDetails.
		assertTrue(d.isFinishing());
		d = details(shadowOf(d).getNextStartedActivity()).get();
		assertEquals(title(2), d.tvTitle.getText().toString());
		d.tvPrev.performClick();
		d = details(shadowOf(d).getNextStartedActivity()).get();
		assertEquals(title(1), d.tvTitle.getText().toString());
		// No previous ad: a grey arrow that does nothing.
		d = open(list, 0).get();
		// The first row has no previous ad: its arrow is drawn in the placeholder colour and both
		// taps below start nothing.
		assertEquals(d.getResources().getColor(R.color.placeholders), d.tvPrevAd.getCurrentTextColor());
		d.tvPrevAd.performClick();
		d.tvPrev.performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertFalse(d.isFinishing());
		assertEquals(title(1), d.tvNext.getText().toString());
	}

	/** Opened from My Ads, the neighbours come from that list and stay in it (Saved Ads: SavedAdsTest). */
	@Test
	public void previousAndNextFromMyAds() throws Exception {
		login(null, "ana@example.com", "parola1");
		MyAdsList mine = Robolectric.buildActivity(MyAdsList.class).setup().get();
		waitFor(() -> App.myAdsList.size() > 0);
		// My Ads rows open the ad through their R.id.tvView button, not an item click.
		AdDetails d = details(tapRow(mine, mine.thisLv, title(2), R.id.tvView)).get();
		// The neighbours follow the order of My Ads, so ads that lie between them in the search
		// list are skipped.
		assertEquals(title(0), d.tvPrev.getText().toString());
		assertEquals(title(4), d.tvNext.getText().toString());
		d.tvNext.performClick();
		Intent in = shadowOf(d).getNextStartedActivity();
		// The myAds extra carries the source list to the next screen, whose own next comes from My
		// Ads too.
		assertTrue(in.getBooleanExtra("myAds", false));
		assertEquals(title(6), details(in).get().tvNext.getText().toString());
	}

	@Test
	public void callAndShare() throws Exception {
		ActivityController<AdDetails> c = open(searchList(), 1);
		AdDetails d = c.get();
		d.bCall.performClick();
		// ask returns "title|message"; this alert has an empty title, and tapping its positive
		// button places the call.
		assertEquals("|" + d.getString(R.string.callTo) + " 0733444555", ask(DialogInterface.BUTTON_POSITIVE));
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0733444555", call.getDataString());
		d.ibShare.performClick();
		// Sharing goes through a chooser; the ACTION_SEND intent rides inside it as EXTRA_INTENT.
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(title(1) + " - " + Backend.base + "anunt/" + adId(1), share.getStringExtra(Intent.EXTRA_TEXT));
		// Once per visit.
		d.ibShare.performClick();
		// A second tap in the same visit starts nothing until pause and resume.
		assertNull(shadowOf(d).getNextStartedActivity());
		c.pause().resume();
		d.ibShare.performClick();
		assertNotNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void favouriteAsGuestThenLoggedIn() throws Exception {
		ActivityController<AdDetails> c = open(searchList(), 2);
		AdDetails d = c.get();
		d.ibFav.performClick();
		// As a guest the tap records a pending "favorite" action and opens Login, which login(d,
		// ...) completes.
		assertEquals("favorite", App.returnAction);
		login(d, "ana@example.com", "parola1");
		// Resuming after login runs the pending save.
		c.pause().resume();
		waitFor(() -> resId(d.ibFav) == R.drawable.fav_blue);
		assertEquals(4, Store.saved.size());
		// The flag stays false because the ad was not opened from Saved Ads.
		assertFalse(App.notifySavedAdsAdapter);
		d.ibFav.performClick();
		waitFor(() -> resId(d.ibFav) == R.drawable.fav);
		assertEquals(3, Store.saved.size());
	}

	/** A guest's save of an ad the account had already saved leaves it saved. */
	@Test
	public void favouriteAsGuestAlreadySaved() throws Exception {
		ActivityController<AdDetails> c = open(searchList(), 1);
		c.get().ibFav.performClick();
		login(c.get(), "ana@example.com", "parola1");
		c.pause().resume();
		waitFor(() -> resId(c.get().ibFav) == R.drawable.fav_blue);
		// A condition that is already true still idles the looper once, so any late reply is
		// handled before the count is read.
		waitFor(() -> true);
		// The count is unchanged: the pending save neither duplicates the ad nor unsaves it.
		assertEquals(3, Store.saved.size());
	}

	/** Unsaving from Saved Ads refreshes that list; a failed save says so. */
	@Test
	public void favouriteFromSavedAds() throws Exception {
		login(null, "ana@example.com", "parola1");
		ActivityController<SavedAdsList> sc = Robolectric.buildActivity(SavedAdsList.class).setup();
		SavedAdsList saved = sc.get();
		waitFor(() -> App.savedAdsList.size() == 2);
		AdDetails d = details(tapRow(saved, saved.thisLv, title(3), 0)).get();
		assertEquals(R.drawable.fav_blue, resId(d.ibFav));
		d.ibFav.performClick();
		waitFor(() -> resId(d.ibFav) == R.drawable.fav);
		// Unsaving from Saved Ads sets this flag, and that list reloads on resume.
		assertTrue(App.notifySavedAdsAdapter);
		sc.pause().resume();
		waitFor(() -> !texts(saved.thisLv).contains(title(3)) && texts(saved.thisLv).contains(title(1)));
		assertEquals(saved.getString(R.string.savedAds) + " (1)", text(saved, R.id.title));
		// The ad is removed meanwhile: saving it fails.
		Store.ads.remove(3);
		d.ibFav.performClick();
		assertEquals("Eroare|" + d.getString(R.string.errorGallery), ask(0));
		assertEquals(R.drawable.fav, resId(d.ibFav));
	}

	@Test
	public void emailTheSeller() throws Exception {
		AdDetails d = open(searchList(), 1).get();
		d.bSendEmail.performClick();
		SendEmail e = next(d, SendEmail.class).get();
		e.bSendEmail.performClick();
		// An empty form lists one line for each of the four required fields, and each field gets
		// the red outline.
		assertEquals("Eroare|• Campul nume este obligatoriu\n• Campul email este obligatoriu\n• Campul telefon este obligatoriu\n"
				+ "• Campul mesaj este obligatoriu\n", ask(DialogInterface.BUTTON_POSITIVE));
		for (EditText f : new EditText[] {e.name, e.email, e.phone, e.message}) assertTrue(red(f));
		e.name.setText("Ion Vasile");
		e.email.setText("ion@example.com");
		e.phone.setText("0744000111");
		e.message.setText("Mai este de vanzare?");
		// Typing in a field clears its red outline.
		assertFalse(red(e.name));
		e.bSendEmail.performClick();
		assertEquals("Succes|Mesajul a fost trimis vanzatorului.", ask(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, Store.emails.size());
		assertTrue(e.isFinishing());
		// The guest's details fill the next form.
		d.bSendEmail.performClick();
		e = next(d, SendEmail.class).get();
		// The message field is empty, which leaves the trailing space in the expected string.
		assertEquals("Ion Vasile ion@example.com 0744000111 ", e.name.getText() + " " + e.email.getText() + " " + e.phone.getText() + " " + e.message.getText());
	}

	/** The form's own checks, then the server's field errors outlined the same way. */
	@Test
	public void emailChecksAndServerErrors() throws Exception {
		SendEmail e = Robolectric.buildActivity(SendEmail.class, new Intent().putExtra("id", adId(1))).setup().get();
		e.name.setText("Ion");
		e.email.setText("ion@");
		// Nine digits, one short of the 10 to 15 allowed; the 16 digits set below are one too
		// many.
		e.phone.setText("074400011");
		e.message.setText("Salut");
		e.bSendEmail.performClick();
		assertEquals("Eroare|• Campul email este invalid\n• Campul telefon trebuie sa contina intre 10 si 15 caractere\n", ask(0));
		assertTrue(red(e.email) && red(e.phone) && !red(e.name) && !red(e.message));
		e.email.setText("ion@example.com");
		e.phone.setText("0744000111222333");
		e.bSendEmail.performClick();
		assertEquals("Eroare|• Campul telefon trebuie sa contina intre 10 si 15 caractere\n", ask(0));
		// Passes the form, not the server: a blank name and a phone of letters.
		e.name.setText(" ");
		e.phone.setText("zece litere");
		e.bSendEmail.performClick();
		String shown = ask(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown, shown.startsWith("Eroare|") && shown.contains("• Campul nume este obligatoriu.") && shown.contains("• Numarul de telefon nu este valid."));
		assertTrue(red(e.name) && red(e.phone) && !red(e.email) && !red(e.message));
		assertFalse(e.isFinishing());
		assertTrue(Store.emails.isEmpty());
	}

	/** A server error that names no field still shows the error alert. */
	@Test
	public void emailServerErrorWithNoFields() throws Exception {
		// The route is replaced so the reply's error object names no field, leaving the alert's
		// message empty.
		Backend.route("sendEmail", r -> new JSONObject().put("error", new JSONObject()));
		SendEmail e = Robolectric.buildActivity(SendEmail.class, new Intent().putExtra("id", adId(1))).setup().get();
		e.name.setText("Ion Vasile");
		e.email.setText("ion@example.com");
		e.phone.setText("0744000111");
		e.message.setText("Salut");
		e.bSendEmail.performClick();
		assertEquals("Eroare|", ask(0));
	}

	@Test
	public void reportAbuse() throws Exception {
		AdDetails d = open(searchList(), 1).get();
		// The dots button opens the menu that holds the report button.
		d.ibDots.performClick();
		d.ibReport.performClick();
		ReportAbuse r = next(d, ReportAbuse.class).get();
		r.bReport.performClick();
		assertEquals("Eroare|Campul Emailul tau este obligatoriu\nCampul Detalii abuz este obligatoriu\n", ask(0));
		assertTrue(red(r.etEmail) && red(r.etMessage));
		// "ion@example" is rejected as an invalid email, and only that field stays red.
		r.etEmail.setText("ion@example");
		r.etMessage.setText("Anunt fals");
		r.bReport.performClick();
		assertEquals("Eroare|Campul Emailul tau este invalid\n", ask(0));
		assertTrue(red(r.etEmail) && !red(r.etMessage));
		// The server's refusal is shown and the screen stays.
		r.etEmail.setText("ion@example.com");
		// A blank message passes the form but the server refuses it.
		r.etMessage.setText(" ");
		r.bReport.performClick();
		assertEquals("Eroare|Descrieti problema anuntului.", ask(DialogInterface.BUTTON_POSITIVE));
		r.etMessage.setText("Anunt fals");
		r.bReport.performClick();
		assertEquals("Succes|Multumim! Sesizarea a fost trimisa si va fi verificata.", ask(DialogInterface.BUTTON_POSITIVE));
		assertEquals(adId(1), Store.reports.get(0).getString("ad_id"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void manageOwnAdFromMyAds() throws Exception {
		login(null, "ana@example.com", "parola1");
		ActivityController<MyAdsList> mc = Robolectric.buildActivity(MyAdsList.class).setup();
		MyAdsList mine = mc.get();
		waitFor(() -> App.myAdsList.size() > 0);
		// The count before deactivating; resume must leave one row fewer.
		int count = App.myAdsList.size();
		AdDetails d = details(tapRow(mine, mine.thisLv, title(2), R.id.tvView)).get();
		d.ibDots.performClick();
		d.ibModify.performClick();
		Intent modify = shadowOf(d).getNextStartedActivity();
		assertEquals(ModifyAd.class.getName(), modify.getComponent().getClassName());
		// Modify carries the ad id and the myAds flag to ModifyAd.
		assertTrue(adId(2).equals(modify.getStringExtra("id")) && modify.getBooleanExtra("myAds", false));
		d.ibDelete.performClick();
		// Confirming the question sends the deactivation; success shows the inactive banner, hides
		// the dots and sets status "s" in the store.
		assertEquals("|" + d.getString(R.string.deactivateQ), ask(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Succes|Anuntul a fost dezactivat.", ask(0));
		assertEquals(View.VISIBLE, d.findViewById(R.id.tvInactive).getVisibility());
		assertEquals(View.GONE, d.ibDots.getVisibility());
		assertEquals("s", Store.ads.get(2).getString("status"));
		mc.pause().resume();
		assertEquals(count - 1, App.myAdsList.size());
		waitFor(() -> !texts(mine.thisLv).contains(title(2)) && texts(mine.thisLv).contains(title(4)));
	}

	/** A guest logs in first: the owner's action goes on; another user is told off. */
	@Test
	public void manageAfterLoginOrNotOwner() throws Exception {
		AdsList list = searchList();
		ActivityController<AdDetails> c = open(list, 0);
		AdDetails d = c.get();
		d.ibDots.performClick();
		// As a guest, delete first opens Login.
		d.ibDelete.performClick();
		login(d, "ana@example.com", "parola1");
		c.pause().resume();
		// After login and resume the owner's delete goes on with its question; ask(0) dismisses
		// it, so nothing is deactivated, and the pending action is cleared.
		assertEquals("|" + d.getString(R.string.deactivateQ), ask(0));
		assertEquals("", App.returnAction);
		AdDetails other = open(list, 1).get();
		other.ibDots.performClick();
		other.ibModify.performClick();
		// Ad 1 belongs to another account, so modify is refused and nothing starts.
		assertEquals("|" + other.getString(R.string.cannotAdminister), ask(0));
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	/** The web screen loads url, shows title, and the page fetched from url is the backend's page. */
	static void assertTerms(Activity from, String url, String title, String page) throws Exception {
		WebViewActivity w = next(from, WebViewActivity.class).get();
		// The URL the WebView loaded, read through Robolectric's shadow.
		assertEquals(url, shadowOf((WebView) w.findViewById(R.id.wvTerms)).getLastLoadedUrl());
		assertEquals(title, text(w, R.id.title));
		// The page is fetched over HTTP from the backend; the "\A" delimiter reads the whole
		// stream as one token.
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			assertEquals(Store.data.getString(page), in.useDelimiter("\\A").next());
		}
	}

	@Test
	public void termsPages() throws Exception {
		AdDetails d = open(searchList(), 0).get();
		d.ibAccount.performClick();
		d.findViewById(R.id.tvTerms).performClick();
		assertTerms(d, Backend.base + "terms", d.getString(R.string.termsTitle), "terms");
		d.bSendEmail.performClick();
		SendEmail e = next(d, SendEmail.class).get();
		e.findViewById(R.id.tvTermsChangedLink).performClick();
		assertTerms(e, Backend.base + "terms", d.getString(R.string.termsTitle), "terms");
		// The links of the add form.
		d.ibAddAd.performClick();
		AddAd a = next(d, AddAd.class).get();
		// The wait covers the links being laid out after the form has started.
		waitFor(() -> a.findViewById(R.id.tvTermsId) != null && a.findViewById(R.id.tvCarrierId) != null);
		for (int id : new int[] {R.id.tvTermsId, R.id.tvCarrierId}) {
			TextView tv = (TextView) a.findViewById(id);
			URLSpan link = ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class)[0];
			// Clicking a URLSpan starts an intent that views the link's URL.
			link.onClick(tv);
			// peek leaves the intent in place so that next inside assertTerms can take it.
			Intent in = shadowOf(a).peekNextStartedActivity();
			// The view intent carries no component; resolving it shows which activity would handle
			// it, and setClassName then lets next check the class.
			assertEquals(WebViewActivity.class.getName(), a.getPackageManager().resolveActivity(in, 0).activityInfo.name);
			in.setClassName(a, WebViewActivity.class.getName());
			// The terms link points at the "termeni" anchor and shows the terms title; the courier
			// page shows an empty title.
			assertTerms(a, id == R.id.tvTermsId ? Backend.base + "terms#termeni" : Backend.base + "/courier", id == R.id.tvTermsId ? d.getString(R.string.termsTitle) : "",
					id == R.id.tvTermsId ? "terms" : "courier");
		}
	}
}
