package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import backend.MessagesApi;
import backend.Store;

/** The inbox, a conversation, the messages of one of my ads. */
public class MessagesTest extends JobTestBase {

	@Before
	public void freshProcess() {
		App.messagesType = "primite";
		App.notifier = false;
		App.messagePosition = -1;
		App.deleteMessagePosition = -1;
	}

	/** Taps a drawer row of the launcher while logged out, logs in and returns the intent of the screen opened. */
	static Intent fromDrawer(int row, String email, String password) {
		AdsList a = Robolectric.buildActivity(AdsList.class).setup().get();
		a.findViewById(R.id.ibAccount).performClick();
		a.findViewById(row).performClick();
		return shadowOf(login(a, email, password)).getNextStartedActivity();
	}

	/** The shown row at list position pos (the list laid out). */
	static View row(ListView lv, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static void tap(ListView lv, int pos) {
		lv.performItemClick(row(lv, pos), pos, lv.getItemIdAtPosition(pos));
	}

	static String accountId(int i) throws Exception {
		return Store.accounts.get(i).getString("id");
	}

	/** The conversation screen's views after the ad header (bubbles, separators, focus view). */
	static LinearLayout bubbles(Message m) {
		return (LinearLayout) m.findViewById(R.id.llSv);
	}

	/** Logs in from the drawer and opens the inbox (on the sent tab when sent), loaded. */
	static ActivityController<MessagesList> inbox(String email, String password, boolean sent) {
		ActivityController<MessagesList> c = Robolectric.buildActivity(MessagesList.class, fromDrawer(R.id.llMessages, email, password)).setup();
		waitFor(() -> !c.get().loadingMore);
		if (sent) {
			c.get().rlOthersAds.performClick();
			waitFor(() -> !c.get().loadingMore);
		}
		return c;
	}

	/** Taps the first conversation of a list and returns the conversation, loaded. */
	static Message openRow(Activity list, ListView lv) {
		tap(lv, 2);
		Message m = next(list, Message.class).get();
		waitFor(() -> bubbles(m).getChildCount() > 1);
		return m;
	}

	@Test
	public void inboxTabsBadgesAndOpening() throws Exception {
		ActivityController<MessagesList> c = inbox("dan@example.com", "parola2", false);
		MessagesList ml = c.get();
		// Dan's ads got no messages; his one conversation waits with an unread reply under "sent".
		waitFor(() -> ml.rlOthersAds.findViewById(R.id.tvNoNewOthers).getVisibility() == View.VISIBLE);
		assertEquals(ml.getString(R.string.no_messages) + "\n", texts(row(ml.thisLv, 2)));
		assertEquals(View.GONE, ml.rlMyAds.findViewById(R.id.tvNoNew).getVisibility());
		assertEquals("1", text(ml, R.id.tvNoNewOthers));

		ml.rlOthersAds.performClick();
		waitFor(() -> !ml.loadingMore);
		assertEquals(ml.getString(R.string.messages) + " (1)", text(ml, R.id.title));
		String shown = texts(row(ml.thisLv, 2));
		assertTrue(shown, shown.matches("AP\nAna Popescu\nCostul intretinerii este de aproximativ 300 lei. Sambata este in regula.\n"
				+ "Apartament 2 camere Manastur\n85.000 EUR\n(Azi|Ieri) \\d\\d:\\d\\d\n1\n"));

		assertEquals("Ana Popescu", text(openRow(ml, ml.thisLv), R.id.tvName));
		c.pause().resume();
		// Read: the row's mark and the tab's badge are gone.
		waitFor(() -> ml.rlOthersAds.findViewById(R.id.tvNoNewOthers).getVisibility() == View.GONE);
		assertEquals(View.GONE, row(ml.thisLv, 2).findViewById(R.id.tvNoNew).getVisibility());
		// The tab is kept for the next opening.
		assertEquals("trimise", App.messagesType);
		// Back on the empty tab: no rows, and no count left over from the other tab.
		ml.rlMyAds.performClick();
		waitFor(() -> !ml.loadingMore);
		assertEquals(ml.getString(R.string.no_messages) + "\n", texts(row(ml.thisLv, 2)));
		assertEquals(ml.getString(R.string.messages) + " (0)", text(ml, R.id.title));
	}

	@Test
	public void inboxPagesAndRefresh() throws Exception {
		// 25 more buyers write to Ana about her flat: 26 conversations, two pages.
		for (int i = 0; i < 25; i++) {
			JSONObject b = Store.newAccount("b" + i + "@example.com", "x", "Buyer " + i, "");
			MessagesApi.post(Store.ads.get(0), b.getString("id"), accountId(0), b.getString("id"), "Intrebare " + i);
		}
		MessagesList ml = inbox("ana@example.com", "parola1", false).get();
		assertEquals(ml.getString(R.string.messages) + " (26)", text(ml, R.id.title));
		assertEquals(20, ml.messages.size());
		// Scroll to the end: the next page is appended.
		ml.thisLv.smoothScrollToPosition(ml.thisLv.getCount() - 1);
		for (int i = 0; i < 200 && ml.messages.size() == 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		waitFor(() -> !ml.loadingMore && ml.messages.size() == 26);
		assertEquals("Dan Ionescu", ml.messages.get(25).get("name"));
		// Pull to refresh: page 1 again, the list replaced.
		MessagesApi.post(Store.ads.get(0), accountId(1), accountId(0), accountId(1), "Revin cu o intrebare");
		ml.thisLv.setSelection(0);
		drag(ml.lv, 20, 620);
		waitFor(() -> ml.messages.size() == 20 && "Dan Ionescu".equals(ml.messages.get(0).get("name")));
		assertEquals("Revin cu o intrebare", ml.messages.get(0).get("message"));
	}

	/** The bubbles' texts in order, each marked ">" when it sits on the right (own) or "<". */
	static String bubbleTexts(Message m) {
		StringBuilder sb = new StringBuilder();
		LinearLayout ll = bubbles(m);
		for (int i = 1; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			if (v.findViewById(R.id.tvSplitter) != null) sb.append("-- ").append(((TextView) v.findViewById(R.id.tvSplitter)).getText()).append('\n');
			if (v.findViewById(R.id.llMessageBox) == null) continue;
			boolean right = (((LinearLayout) v.findViewById(R.id.llMessageBox)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
			sb.append(right ? "> " : "< ").append(((TextView) v.findViewById(R.id.tvMessageText)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** The one shown view with this id among the bubbles. */
	static AdapterView<?> shown(Message m, int id) {
		for (int i = 1; i < bubbles(m).getChildCount(); i++) {
			View v = bubbles(m).getChildAt(i).findViewById(id);
			if (v != null && v.getVisibility() == View.VISIBLE) return (AdapterView<?>) v;
		}
		return null;
	}

	@Test
	public void conversationShowsOpensAndSends() throws Exception {
		MessagesList ml = inbox("ana@example.com", "parola1", false).get();
		Message m = openRow(ml, ml.thisLv);
		assertEquals("Dan Ionescu", text(m, R.id.tvName));
		assertEquals("Apartament 2 camere Manastur\n85.000 EUR\n", texts(m.findViewById(R.id.rlHeader)));
		String seen = bubbleTexts(m);
		assertTrue(seen, seen.matches("-- [^\\n]+\n(-- [^\\n]+\n)?< Buna ziua, apartamentul mai este disponibil\\?\n"
				+ "(-- [^\\n]+\n)?> Da, este disponibil. Va trimit o poza cu bucataria.\n(-- [^\\n]+\n)?< Multumesc! Va trimit lista mea de intrebari.\n"
				+ "(-- [^\\n]+\n)?> Costul intretinerii este de aproximativ 300 lei. Sambata este in regula.\n"));

		// The photo opens in the gallery.
		AdapterView<?> grid = shown(m, R.id.glAttachmentsImages), files = shown(m, R.id.lvAttachments);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent gi = next(m, FullscreenGallery.class).get().getIntent();
		String img = Backend.base + "img/" + Store.messages.get(1).getJSONArray("images").getString(0) + ".jpg";
		assertEquals(img, gi.getStringArrayListExtra("photoUrls").get(0));

		// The file is handed to the download manager with the backend's file/<name> address.
		assertEquals("intrebari.txt\n", texts(files.getChildAt(0)));
		files.performItemClick(files.getChildAt(0), 0, 0);
		DownloadManager dm = (DownloadManager) m.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Backend.base + "file/intrebari.txt", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

		// The ad header opens the ad.
		m.findViewById(R.id.rlHeader).performClick();
		assertEquals(adId(0), shadowOf(m).getNextStartedActivity().getStringExtra("id"));

		type(m.findViewById(R.id.etMessage), "Puteti veni sambata la ora 10.");
		m.findViewById(R.id.tvSend).performClick();
		waitFor(m::isFinishing);
		Message m2 = next(m, Message.class).get();
		waitFor(() -> bubbles(m2).getChildCount() > 1);
		assertEquals("Dan Ionescu", text(m2, R.id.tvName));
		assertTrue(bubbleTexts(m2).matches("(?s).*-- Azi\n.*> Puteti veni sambata la ora 10.\n"));
		assertEquals(accountId(1), Store.messages.get(Store.messages.size() - 1).getString("to"));
	}

	@Test
	public void conversationRulesCallBlockAndEmptySend() throws Exception {
		MessagesList ml = inbox("ana@example.com", "parola1", false).get();
		Message m = openRow(ml, ml.thisLv);
		// An empty message sends nothing.
		int before = Store.messages.size();
		m.findViewById(R.id.tvSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(before, Store.messages.size());

		m.findViewById(R.id.tvCall).performClick();
		assertEquals("|" + m.getString(R.string.callTo) + " 0733444555", ask(DialogInterface.BUTTON_POSITIVE));
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0733444555", call.getDataString());

		// Blocking asks first; then writing to him is refused; unblocking needs no confirmation.
		TextView bann = (TextView) m.findViewById(R.id.tvBann);
		bann.performClick();
		assertTrue(ask(DialogInterface.BUTTON_POSITIVE).startsWith(m.getString(R.string.confirmBlocking) + "|"));
		waitFor(() -> bann.getText().toString().equals(m.getString(R.string.unblock)));
		type(m.findViewById(R.id.etMessage), "Ultima oferta?");
		m.findViewById(R.id.tvSend).performClick();
		assertEquals("|Ati blocat acest utilizator. Deblocati-l pentru a-i scrie.", ask(0));
		bann.performClick();
		waitFor(() -> bann.getText().toString().equals(m.getString(R.string.block)));
		assertNull(alert());
		m.findViewById(R.id.tvSend).performClick();
		waitFor(m::isFinishing);
		assertEquals("Ultima oferta?", Store.messages.get(Store.messages.size() - 1).getString("text"));
	}

	@Test
	public void conversationBadRepliesShowAnErrorAndRefreshRebuildsIt() throws Exception {
		login(null, "ana@example.com", "parola1");
		Backend.route("getChat", r -> "");
		Intent in = new Intent().putExtra("id", adId(0)).putExtra("initiator", accountId(1)).putExtra("title", "Dan Ionescu");
		Message m = Robolectric.buildActivity(Message.class, in).setup().get();
		assertEquals("Eroare|" + m.getString(R.string.errorGallery), ask(0));
		// Nothing to call before a chat has loaded.
		m.findViewById(R.id.tvCall).performClick();
		assertNull(alert());
		// A reply with no discussions is an error too.
		Backend.route("getChat", r -> new JSONObject().put("data", new JSONObject()));
		drag(m.findViewById(R.id.sv), 20, 620);
		assertEquals("Eroare|" + m.getString(R.string.errorGallery), ask(0));
		Backend.register();
		drag(m.findViewById(R.id.sv), 20, 620);
		waitFor(() -> m.messagesArray.length() > 0);
		// The header, the messages and one focus view.
		assertEquals(m.messagesArray.length() + 2, bubbles(m).getChildCount());
	}

	@Test
	public void deleteRemovesTheRowAndNoPhoneNoCall() throws Exception {
		Store.ads.get(0).put("afisare_tel", "0");
		ActivityController<MessagesList> c = inbox("dan@example.com", "parola2", true);
		MessagesList ml = c.get();
		Message m = openRow(ml, ml.thisLv);
		// Ana hides her phone: nothing to call.
		assertEquals(View.INVISIBLE, m.findViewById(R.id.ibCall).getVisibility());
		m.findViewById(R.id.tvCall).performClick();
		assertNull(alert());

		m.findViewById(R.id.tvDelete).performClick();
		ask(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(m.isFinishing());
		m.findViewById(R.id.tvDelete).performClick();
		assertTrue(ask(DialogInterface.BUTTON_POSITIVE).startsWith(m.getString(R.string.confirmDeleteMessage) + "|"));
		waitFor(m::isFinishing);
		c.pause().resume();
		assertTrue(ml.messages.isEmpty());
		drag(ml.lv, 20, 620);
		waitFor(() -> !ml.loadingMore);
		assertEquals(ml.getString(R.string.no_messages) + "\n", texts(row(ml.thisLv, 2)));
	}

	@Test
	public void messagesOfOneOfMyAds() throws Exception {
		MessagesApi.post(Store.ads.get(0), accountId(1), accountId(0), accountId(1), "Mai am o intrebare.");
		login(null, "ana@example.com", "parola1");
		MyAdsList my = Robolectric.buildActivity(MyAdsList.class).setup().get();
		waitFor(() -> !my.loadingMore && App.myAdsList.size() > 0);
		tap(my.thisLv, 1);
		row(my.thisLv, 1).findViewById(R.id.flMessages).performClick();
		ActivityController<MyAdMessagesList> c = next(my, MyAdMessagesList.class);
		MyAdMessagesList mm = c.get();
		waitFor(() -> mm.messages.size() == 1);
		assertEquals("Apartament 2 camere Manastur\n85.000 EUR\n", texts(mm.rlListHeader));
		assertEquals(mm.getString(R.string.messages) + " (1)", text(mm, R.id.title));
		assertTrue(texts(row(mm.thisLv, 2)).matches("DI\nDan Ionescu\nMai am o intrebare.\nAzi \\d\\d:\\d\\d\n1\n"));

		Message m = openRow(mm, mm.thisLv);
		assertEquals("Dan Ionescu", text(m, R.id.tvName));
		assertTrue(bubbleTexts(m).endsWith("< Mai am o intrebare.\n"));
		c.pause().resume();
		assertEquals(View.GONE, row(mm.thisLv, 2).findViewById(R.id.tvNoNew).getVisibility());

		mm.findViewById(R.id.rlHeader).performClick();
		Intent ad = shadowOf(mm).getNextStartedActivity();
		assertEquals(adId(0), ad.getStringExtra("id"));
		assertTrue(ad.getBooleanExtra("myAds", false));
	}
}
