/*
 * These tests drive the saved-ads screen under Robolectric. open() starts it from the drawer as a
 * signed-in account and waits for its first load. longPress() and menu() simulate a held touch on
 * a row and a pick in the dialog it opens. Each test starts from a fresh open(), but removals
 * within a test change the backend's saved list, so later counts and rows in that test depend on
 * the earlier steps.
 */
package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.mimevan.MessagesTest.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Store;

/** The saved ads list. */
public class SavedAdsTest extends JobTestBase {

	/** Ana's saved ads, opened from the drawer and loaded: Casa (ad 3, saved last) then Dacia (ad 1). */
	static SavedAdsList open() {
		SavedAdsList s = Robolectric.buildActivity(SavedAdsList.class, fromDrawer(R.id.tvSavedAds, "ana@example.com", "parola1")).setup().get();
		// The list loads asynchronously, so rows and the title count are only complete once
		// loadingMore is false.
		waitFor(() -> !s.loadingMore);
		return s;
	}

	/** Holds a finger on the row at pos past the long-press time, then lifts it. */
	static void longPress(ListView lv, int pos) {
		View r = row(lv, pos);
		// The touch point is 20 px inside the row's left edge and at its vertical centre, so it
		// falls inside that row.
		float x = r.getLeft() + 20, y = r.getTop() + r.getHeight() / 2f;
		// Both events get t as their down time, which makes the DOWN and the UP one gesture.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper past the long-press timeout, plus 300 ms of margin, lets the
		// pending long-press callback fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// This runs whatever the lift posted before the caller checks for a dialog or a started
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Long-presses the row at pos, checks the menu and picks the item with that label. */
	static void menu(ListView lv, int pos, int label) {
		longPress(lv, pos);
		waitFor(() -> alert() != null);
		AlertDialog d = alert();
		CharSequence[] items = shadowOf(d).getItems();
		// The item is found by its text, not by its position, so the helper keeps working if the
		// menu's order changes.
		shadowOf(d).clickOnItem(Arrays.asList(items).indexOf(lv.getContext().getString(label)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savedAdsListAndOpening() throws Exception {
		SavedAdsList s = open();
		// Ana has two saved ads, and the title shows their count in parentheses.
		assertEquals(s.getString(R.string.savedAds) + " (2)", text(s, R.id.title));
		// Casa comes first because it was saved last, which shows the list is sorted newest saved
		// first.
		assertTrue(texts(row(s.thisLv, 1)).startsWith("Casa cu gradina in Voluntari\n"));
		assertTrue(texts(row(s.thisLv, 1)).contains("210.000 EUR\n"));
		assertTrue(texts(row(s.thisLv, 2)).startsWith("Dacia Logan 2015, 1.5 dCi\n"));
		// The ad opens with the next one of this list; the list's ends have grey arrows.
		tap(s.thisLv, 1);
		AdDetails d = next(s, AdDetails.class).get();
		assertEquals(adId(3), d.getIntent().getStringExtra("id"));
		assertTrue(d.getIntent().getBooleanExtra("savedAds", false));
		waitFor(() -> text(d, R.id.tvNext).equals("Dacia Logan 2015, 1.5 dCi"));
		// Casa is the list's first ad, so its previous-ad arrow uses the placeholder colour.
		assertEquals(d.getResources().getColor(R.color.placeholders), d.tvPrevAd.getCurrentTextColor());
		d.findViewById(R.id.tvNext).performClick();
		AdDetails d2 = next(d, AdDetails.class).get();
		assertEquals(adId(1), d2.getIntent().getStringExtra("id"));
		assertTrue(d2.getIntent().getBooleanExtra("savedAds", false));
		waitFor(() -> text(d2, R.id.tvPrev).equals("Casa cu gradina in Voluntari"));
		// Dacia is the last ad, so here the next-ad arrow is the grey one.
		assertEquals(d.getResources().getColor(R.color.placeholders), d2.tvNextAd.getCurrentTextColor());
	}

	@Test
	public void longPressMenuOnly() throws Exception {
		SavedAdsList s = open();
		// Calling longPress alone, rather than menu(), leaves the dialog open so its items can be
		// checked.
		longPress(s.thisLv, 1);
		AlertDialog d = alert();
		assertEquals(Arrays.asList(s.getString(R.string.removeFav), s.getString(R.string.send_email), s.getString(R.string.call),
				s.getString(R.string.giveup)), Arrays.asList(shadowOf(d).getItems()));
		// Lifting the finger does not also open the ad.
		assertNull(shadowOf(s).getNextStartedActivity());
		d.dismiss();

		menu(s.thisLv, 1, R.string.send_email);
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(SendEmail.class.getName(), mail.getComponent().getClassName());
		assertEquals(adId(3), mail.getStringExtra("id"));

		menu(s.thisLv, 2, R.string.call);
		// The call is confirmed in a dialog first; the number 0733444555 belongs to Dacia in row
		// 2.
		assertEquals("|" + s.getString(R.string.callTo) + " 0733444555", ask(DialogInterface.BUTTON_POSITIVE));
		Intent call = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0733444555", call.getDataString());
	}

	@Test
	public void editModeRemoveAndRefresh() throws Exception {
		SavedAdsList s = open();
		// The first tap on tvSelect enters edit mode: the footer appears and the button's label
		// turns into the cancel text.
		s.findViewById(R.id.tvSelect).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.footer).getVisibility());
		assertEquals(s.getString(R.string.giveup), text(s, R.id.tvSelect));
		tap(s.thisLv, 2);
		assertTrue(((CheckBox) row(s.thisLv, 2).findViewById(R.id.cbSelected)).isChecked());
		assertFalse(((CheckBox) row(s.thisLv, 1).findViewById(R.id.cbSelected)).isChecked());
		assertNull(shadowOf(s).getNextStartedActivity());
		s.findViewById(R.id.tvDelete).performClick();
		// Only Dacia was ticked, so after the removal the count drops to 1 and just ad 3 remains.
		assertEquals("|Anunturile au fost scoase din lista de favorite.", ask(0));
		assertEquals(s.getString(R.string.savedAds) + " (1)", text(s, R.id.title));
		assertEquals(1, App.savedAdsList.size());
		assertEquals(adId(3), App.savedAdsList.get(0).get("id"));
		// A second tap on tvSelect leaves edit mode and hides the footer again.
		s.findViewById(R.id.tvSelect).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.footer).getVisibility());

		// Then the last one from the long-press menu: the count follows.
		menu(s.thisLv, 1, R.string.removeFav);
		assertEquals("|Anuntul a fost scos din lista de favorite.", ask(0));
		assertEquals(s.getString(R.string.savedAds) + " (0)", text(s, R.id.title));
		// The backend's saved store must hold no entry for the first account.
		assertTrue(Store.saved.stream().noneMatch(x -> x.optString("user_id").equals(Store.accounts.get(0).optString("id"))));

		// A pull reloads: nothing saved is left.
		drag(s.lv, 20, 620);
		waitFor(() -> !s.loadingMore);
		// With nothing saved, the list shows a single row carrying the empty-list text.
		assertEquals(s.getString(R.string.no_saved_ads) + "\n", texts(row(s.thisLv, 1)));
	}
}
