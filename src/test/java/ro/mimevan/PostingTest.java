/*
 * Robolectric tests that drive the ad form, the modify form and the My Ads list through taps and
 * typing against the in-memory backend in Store, then check what Store holds afterwards. The
 * static helpers stand in for the activities these screens start for a result. choose walks a
 * chain of NewPageFieldActivity picker pages and hands each page's result back to its parent.
 * galleryImage with galleryResult, and cameraResult, answer photo requests with JPEGs served by
 * the shadowed ContentResolver. recreated rebuilds a screen from parceled saved state. Store's
 * static maps and App's static myAdsList and myAdsAdapter are shared by every screen, so the tests
 * read them directly.
 */
package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;

/** Posting an ad, modifying one's own ad, and the My Ads list. */
public class PostingTest extends JobTestBase {

	/** The form's view of a field (the screens keep field name -> view id). */
	static View field(AddAd a, String name) {
		// Resolves in two steps: the field name goes to a view id through the screen's own
		// fieldsIds map, then the id goes to the view. This lets tests address a field by its form
		// field name instead of by a layout id.
		return a.findViewById(a.fieldsIds.get(name));
	}

	/**
	 * Same lookup as the AddAd overload, applied to the modify screen's own map.
	 */
	static View field(ModifyAd a, String name) {
		return a.findViewById(a.fieldsIds.get(name));
	}

	/** Taps the picker row with that label (after the picker's 1 s double-tap guard). */
	static void tapRow(NewPageFieldActivity p, String label) {
		// Advancing the main looper clock by 1100 ms takes it just past the 1 s guard, so a tap
		// right after the previous page's tap is not dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		ListView lv = p.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is inflated fresh from the adapter, so the search does not depend on which
			// rows the ListView has laid out. The click is dispatched with position and id both
			// set to i.
			View row = lv.getAdapter().getView(i, null, lv);
			if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(label)) {
				lv.performItemClick(row, i, i);
				return;
			}
		}
		// Reached only when no row's tvName text equals the label exactly.
		fail("no row " + label);
	}

	static boolean hasRow(NewPageFieldActivity p, String label) {
		// A null adapter means the page has not loaded its values yet, so the answer is false and
		// a waitFor around this call keeps polling.
		if (p.getListAdapter() == null) return false;
		for (int i = 0; i < p.getListAdapter().getCount(); i++) {
			// This is a containment test on the item's toString, looser than tapRow's exact match.
			// For example, "name=Cluj" is also found inside "name=Cluj-Napoca".
			if (p.getListAdapter().getItem(i).toString().contains("name=" + label)) return true;
		}
		return false;
	}

	/** The next picker page started for a result (the started-activity queue is shared by all activities). */
	static IntentForResult nextPicker(Activity a) {
		IntentForResult i;
		// Drains the shared queue in order, discarding intents for other activities until a picker
		// intent turns up. Discarded entries are gone for later reads, and null means the queue
		// ran out.
		while ((i = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (i.intent.getComponent().getClassName().equals(NewPageFieldActivity.class.getName())) return i;
		}
		return null;
	}

	/**
	 * Taps the select, then in the picker pages it opens the rows with these labels, and hands
	 * each page's result back down the chain to the form.
	 */
	static void choose(Activity form, View select, String... labels) {
		select.performClick();
		// chain and intents are paired lists: intents at index i is the request that started the
		// page at chain index i. Index 0 is the form itself, with a null placeholder.
		List<Activity> chain = new ArrayList<Activity>(Arrays.asList(form));
		List<Intent> intents = new ArrayList<Intent>(Arrays.asList((Intent) null));
		// A one-element array, so that the lambda in the wait below can store the next started
		// picker.
		IntentForResult[] next = {nextPicker(form)};
		for (String label : labels) {
			// If the previous tap started no new page, the same page stays the target for the next
			// label.
			if (next[0] != null) {
				chain.add(Robolectric.buildActivity(NewPageFieldActivity.class, next[0].intent).setup().get());
				intents.add(next[0].intent);
			}
			NewPageFieldActivity p = (NewPageFieldActivity) chain.get(chain.size() - 1);
			waitFor(() -> hasRow(p, label));
			tapRow(p, label);
			// Waits until one of three things happens: the page finishes, it starts another picker
			// (recorded in next), or it replaces its rows so the tapped label is gone.
			waitFor(() -> p.isFinishing() || (next[0] = nextPicker(p)) != null || !hasRow(p, label));
		}
		// Unwinds deepest first. For three labels that each open a page, the chain is the form
		// plus pages 1 to 3. The result goes from page 3 to page 2, then page 2 to page 1, then
		// page 1 to the form. Each page's result code is checked only after it has received its
		// own child's result.
		for (int i = chain.size() - 1; i > 0; i--) {
			assertEquals(Activity.RESULT_OK, shadowOf(chain.get(i)).getResultCode());
			shadowOf(chain.get(i - 1)).receiveResult(intents.get(i), Activity.RESULT_OK, shadowOf(chain.get(i)).getResultIntent());
		}
	}

	/**
	 * A solid fill compressed at quality 90, so later size checks depend only on the width and
	 * height.
	 */
	static byte[] jpeg(int color, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		return o.toByteArray();
	}

	/** A picture in the media store (as the camera leaves one) holding a 640x480 JPEG of that colour; returns its content Uri. */
	static Uri galleryImage(int color) {
		byte[] jpeg = jpeg(color, 640, 480);
		ContentResolver cr = App.getAppContext().getContentResolver();
		ContentValues cv = new ContentValues();
		// The title varies with the colour, so each call inserts a distinct media row and gets its
		// own Uri.
		cv.put(MediaStore.Images.Media.TITLE, "p" + color + ".jpg");
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		// The supplier builds a new stream on every open, so the app can read the same picture
		// more than once.
		shadowOf(cr).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
		return uri;
	}

	/** "widthxheight" of the stored photo. */
	static String size(String name) {
		// Decodes the bytes Store keeps under that image name and reports the decoded width and
		// height.
		Bitmap b = BitmapFactory.decodeByteArray(Store.images.get(name), 0, Store.images.get(name).length);
		return b.getWidth() + "x" + b.getHeight();
	}

	/** Taps cell pos of the photo grid. */
	static void tapCell(GridView gv, int pos) {
		// As in tapRow, the cell is inflated from the adapter and clicked with position and id
		// equal to pos.
		gv.performItemClick(gv.getAdapter().getView(pos, null, gv), pos, pos);
	}

	/** Taps item which of the shown list dialog. */
	static void dialogItem(int which) {
		// Always acts on the most recently created dialog, so two calls in a row reach a dialog
		// that the first click opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
	}

	/** Answers the started gallery pick with uri. */
	static void galleryResult(Activity a, Uri uri) {
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// Action and data are joined into one string, so a failed assertion shows both.
		assertEquals(Intent.ACTION_PICK + " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getAction() + " " + pick.intent.getData());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Answers the started camera capture: the camera writes an 800x600 JPEG of that colour to the given output. */
	static void cameraResult(Activity a, int color) {
		IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The app chooses the output Uri. The test puts the bytes there and returns a null data
		// intent.
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] jpeg = jpeg(color, 800, 600);
		shadowOf(App.getAppContext().getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(jpeg));
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	/**
	 * The screen built again from c's saved state, passed through a Parcel as the system passes it
	 * (which then holds no thumbnail's pixels: a binder transaction takes at most 1 MB).
	 */
	static <T extends Activity> T recreated(ActivityController<T> c, Intent in) {
		// Saving goes through the controller, so the screen's own onSaveInstanceState fills the
		// bundle.
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		Parcel p = Parcel.obtain();
		p.writeBundle(saved);
		// A single 640x480 ARGB_8888 thumbnail is 640*480*4 = 1,228,800 bytes, so a bound of 20000
		// shows that no pixels travel in the saved state.
		assertTrue(p.dataSize() + " bytes", p.dataSize() < 20000);
		// The parcel must be rewound before reading. Reading uses the activity's class loader, so
		// any app-defined Parcelables in the bundle can be restored.
		p.setDataPosition(0);
		// setup with the bundle runs the creation steps with that saved state, as the system does
		// after process death.
		return Robolectric.buildActivity((Class<T>) c.get().getClass(), in).setup(p.readBundle(c.get().getClassLoader())).get();
	}

	/** Opens My Ads from the drawer of the search list. */
	static MyAdsList openMyAds() {
		AdsList list = Robolectric.buildActivity(AdsList.class).setup().get();
		list.findViewById(R.id.tvUserAds).performClick();
		MyAdsList m = Robolectric.buildActivity(MyAdsList.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The list is ready once its progress dialog is cleared and the shared App.myAdsList has
		// entries.
		waitFor(() -> m.pDialog == null && !App.myAdsList.isEmpty());
		return m;
	}

	/** The My Ads row of ad index i (bound now). */
	static View myAdRow(MyAdsList m, int i) {
		// Uses the static App.myAdsAdapter, so the row is bound from the adapter's current state
		// rather than read from the screen.
		return App.myAdsAdapter.getView(i, null, m.thisLv);
	}

	/** Taps My Ads row i (the list has the pull-to-refresh header first). */
	static View tapMyAd(MyAdsList m, int i) {
		// The list position is i + 1 because the header takes position 0. The row is rebound after
		// the click so that the returned view shows the opened state.
		m.thisLv.performItemClick(myAdRow(m, i), i + 1, i);
		return myAdRow(m, i);
	}

	@Test
	public void postAdAsGuest() throws Exception {
		AdsList list = Robolectric.buildActivity(AdsList.class).setup().get();
		list.findViewById(R.id.ibAddAd).performClick();
		AddAd a = Robolectric.buildActivity(AddAd.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The send button exists only once the form has been built from the backend's form
		// definition.
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		View category = field(a, "CATEGORY");
		// Three labels, because the category is picked across three picker pages.
		choose(a, category, "Electronice", "Telefoane", "Vand");
		assertEquals("Electronice - Telefoane - Vand", ((TextView) category).getText().toString());
		// The category's extra field and the courier offer appear.
		choose(a, field(a, "stare"), "Folosit");
		assertEquals(View.VISIBLE, a.llCarrier.getVisibility());
		choose(a, field(a, "LOCATION"), "Cluj", "Cluj-Napoca");
		type(field(a, "titlu"), "Telefon Nokia 3310");
		type(field(a, "descriere"), "Telefon vechi, functional, cu baterie noua.");
		// etEditSwitch is the price input, which is not registered in fieldsIds.
		type(a.findViewById(R.id.etEditSwitch), "150");
		((CompoundButton) a.findViewById(R.id.coinId)).setChecked(false);
		type(field(a, "nume"), "Ion Vasile");
		type(field(a, "telefon"), "0744555666");
		((CompoundButton) field(a, "afiseaza_tel")).setChecked(false);
		type(field(a, "email"), "ion@example.com");
		type(field(a, "parola"), "secret1");
		((CompoundButton) a.msCarrier).setChecked(true);
		((CompoundButton) a.msTerms).setChecked(true);
		// Three photos (gallery, camera, gallery), then the first replaced and the second deleted.
		tapCell(a.gvPics, 0);
		// Photo names count up with each upload: red becomes _1, the camera shot becomes _2 and
		// blue becomes _3. Replacing cell 0 with yellow creates _4 rather than reusing _1, and
		// deleting cell 1 takes _2 out of the ad.
		dialogItem(0);
		galleryResult(a, galleryImage(Color.RED));
		tapCell(a.gvPics, 1);
		dialogItem(1);
		cameraResult(a, Color.GREEN);
		tapCell(a.gvPics, 2);
		dialogItem(0);
		galleryResult(a, galleryImage(Color.BLUE));
		tapCell(a.gvPics, 0);
		dialogItem(0);
		dialogItem(0);
		galleryResult(a, galleryImage(Color.YELLOW));
		tapCell(a.gvPics, 1);
		dialogItem(1);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the replacement upload to land before sending, so the ad is sent with its
		// final photos.
		waitFor(() -> Store.images.containsKey(a.addId + "_4"));
		// Three cells: the two photos left plus the add cell, whose text reports the free slots.
		assertEquals(3, a.gvPics.getAdapter().getCount());
		assertEquals("Mai poti adauga 8 imagini", texts(a.gvPics.getAdapter().getView(2, null, a.gvPics)).trim());
		a.findViewById(R.id.bSendId).performClick();
		assertEquals("Succes|" + a.getString(R.string.adAddedConfirm) + " ion@example.com", ask(DialogInterface.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
		JSONObject ad = Store.ad(a.addId);
		// Many stored values are compared in one joined string, so a mismatch shows all of them
		// together.
		assertEquals("Telefon Nokia 3310 150 eur 10 1 2 801 0 1", ad.getString("titlu") + " " + ad.getString("pret") + " " + ad.getString("moneda") + " "
				+ ad.getString("cat_id") + " " + ad.getString("ad_type") + " " + ad.getString("stare") + " " + ad.getString("city") + " "
				+ ad.getString("afisare_tel") + " " + ad.getString("has_courier"));
		// _4 comes first because it took over slot 0, and _3 follows.
		assertEquals("[\"" + a.addId + "_4\",\"" + a.addId + "_3\"]", ad.getJSONArray("imgs").toString());
		// The gallery photos and the camera photo (version 2) are stored fitted into 800x800, not at preview size.
		assertEquals("800x600 800x600 800x600", size(a.addId + "_4") + " " + size(a.addId + "_3") + " " + size(a.addId + "_2"));
		// Logging in with the email and password typed into the form succeeds, so the guest post
		// also created the account.
		login(null, "ion@example.com", "secret1");
		assertTrue(App.isAuthenticated());
	}

	@Test
	public void modifyOwnAd() throws Exception {
		login(null, "ana@example.com", "parola1");
		MyAdsList m = openMyAds();
		tapMyAd(m, 0).findViewById(R.id.tvView).performClick();
		Intent in = shadowOf(m).getNextStartedActivity();
		AdDetails d = Robolectric.buildActivity(AdDetails.class, in).setup().get();
		// AdDetails has loaded once its progress dialog reference is cleared.
		waitFor(() -> d.pDialog == null);
		d.findViewById(R.id.ibModify).performClick();
		ModifyAd a = Robolectric.buildActivity(ModifyAd.class, shadowOf(d).getNextStartedActivity()).setup().get();
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		View category = field(a, "CATEGORY");
		assertEquals("Imobiliare - Apartamente - Vanzare", ((TextView) category).getText().toString());
		// Checks the drawable resource that the category select's background was created from.
		assertEquals(R.drawable.v2_border_button_gray, shadowOf(category.getBackground()).getCreatedFromResId());
		assertEquals(4, a.gvPics.getAdapter().getCount());
		type(field(a, "titlu"), "Apartament 2 camere Manastur, renovat");
		type(a.findViewById(R.id.etEditSwitch), "83000");
		choose(a, field(a, "camere"), "3 camere");
		// The photo picked into cell 3 is uploaded as _4, which the wait below depends on. Cell 0
		// is then deleted after confirmation.
		tapCell(a.gvPics, 3);
		dialogItem(0);
		galleryResult(a, galleryImage(Color.RED));
		tapCell(a.gvPics, 0);
		dialogItem(1);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CompoundButton) a.msTerms).setChecked(true);
		String id = in.getStringExtra("id");
		waitFor(() -> Store.images.containsKey(id + "_4"));
		a.findViewById(R.id.bSendId).performClick();
		assertEquals("Succes|" + a.getString(R.string.modifySuccess), ask(DialogInterface.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
		// A fresh details screen built from the same intent reloads the ad, so the checks read
		// what the backend stored.
		AdDetails again = Robolectric.buildActivity(AdDetails.class, in).setup().get();
		waitFor(() -> again.pDialog == null);
		String shown = texts(again.findViewById(R.id.svScroller));
		// The typed 83000 is shown as "83.000 EUR", with a dot grouping the thousands.
		assertTrue(shown, shown.contains("Apartament 2 camere Manastur, renovat") && shown.contains("83.000 EUR") && shown.contains("3 camere"));
		assertEquals(3, again.pager.getAdapter().getCount());
		assertEquals("800x600", size(id + "_4"));
	}

	@Test
	public void myAds() throws Exception {
		login(null, "ana@example.com", "parola1");
		MyAdsList m = openMyAds();
		// The title counts all 15 active ads, while only the first page of 10 is loaded.
		assertEquals(m.getString(R.string.myActiveAds) + " (15)", text(m, R.id.title));
		assertEquals(10, App.myAdsList.size());
		// Scrolling to the end of the list loads the next page.
		drag(m.thisLv, m.thisLv.getHeight() - 10, m.thisLv.getHeight() - 2010);
		waitFor(() -> App.myAdsList.size() == 15);
		// The fifteenth row shows the title of the matching Store ad, which confirms that the
		// second page was appended in order.
		assertTrue(texts(myAdRow(m, 14)).startsWith(Store.ads.get(28).getString("titlu")));
		// A tap opens the row: its stats and actions.
		String id = App.myAdsList.get(1).get("id");
		View row = tapMyAd(m, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llItemOpened).getVisibility());
		String shown = texts(row);
		assertTrue(shown, shown.contains("Telefon Samsung Galaxy A52") && shown.contains("Valabil 30 zile\n24 Vizualizari\n2 Afisari telefon") && shown.contains("2 Mesaje"));
		row.findViewById(R.id.tvView).performClick();
		Intent in = shadowOf(m).getNextStartedActivity();
		assertEquals(AdDetails.class.getName() + " " + id + " true", in.getComponent().getClassName() + " " + in.getStringExtra("id") + " " + in.getBooleanExtra("myAds", false));
		row.findViewById(R.id.flMessages).performClick();
		in = shadowOf(m).getNextStartedActivity();
		assertEquals(MyAdMessagesList.class.getName() + " " + id, in.getComponent().getClassName() + " " + in.getStringExtra("id"));
		row.findViewById(R.id.tvShare).performClick();
		in = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Telefon Samsung Galaxy A52 - http://127.0.0.1:8089/anunt/" + id, in.getStringExtra(Intent.EXTRA_TEXT));
		row.findViewById(R.id.tvActions).performClick();
		assertEquals(View.VISIBLE, m.llActions.getVisibility());
		m.llActions.findViewById(R.id.tvModify).performClick();
		in = shadowOf(m).getNextStartedActivity();
		assertEquals(ModifyAd.class.getName() + " " + id, in.getComponent().getClassName() + " " + in.getStringExtra("id"));
		m.llActions.findViewById(R.id.tvDeactivate).performClick();
		// The first dialog is the confirmation question with an empty title. The second
		// acknowledges the deactivation.
		assertEquals("|" + m.getString(R.string.deactivateQ), ask(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Succes|Anuntul a fost dezactivat.", ask(DialogInterface.BUTTON_POSITIVE));
		assertTrue(m.isFinishing());
		// The list finishes and starts a new copy of itself, which reloads with the total down
		// from 15 to 14.
		MyAdsList again = Robolectric.buildActivity(MyAdsList.class, shadowOf(m).getNextStartedActivity()).setup().get();
		waitFor(() -> again.pDialog == null && !App.myAdsList.isEmpty());
		assertEquals(m.getString(R.string.myActiveAds) + " (14)", text(again, R.id.title));
		assertEquals(Store.ad(id).getString("status"), "s");
		// Pulling the list down reloads it.
		Store.ad(App.myAdsList.get(0).get("id")).put("titlu", "Titlu schimbat");
		// Dragging 800 px down from the top of the list pulls to refresh.
		drag(again.lv, 10, 810);
		waitFor(() -> App.myAdsList.get(0).get("title").equals("Titlu schimbat"));
		assertTrue(texts(myAdRow(again, 0)).startsWith("Titlu schimbat"));
	}

	@Test
	public void addAdErrorsComeBackOnTheFields() throws Exception {
		login(null, "dan@example.com", "parola2");
		AddAd a = Robolectric.buildActivity(AddAd.class).setup().get();
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		View title = field(a, "titlu");
		type(title, "Sofer");
		// "12a" is not a whole number, which produces the price error.
		type(a.findViewById(R.id.etEditSwitch), "12a");
		a.findViewById(R.id.bSendId).performClick();
		assertEquals("Eroare|\u2022 Alegeti categoria anuntului.\n\u2022 Alegeti judetul si localitatea.\n"
				+ "\u2022 Descrierea trebuie sa aiba minim 10 caractere.\n\u2022 Pretul trebuie sa fie un numar intreg.\n\u2022 " + a.getString(R.string.termsError) + "\n", ask(0));
		for (String f : new String[] {"CATEGORY", "LOCATION", "descriere"}) assertTrue(f, red(field(a, f)));
		// "Sofer" has 5 characters, exactly the title minimum, so the title is not outlined.
		assertTrue(red(a.llPrice) && red(a.llTerms) && !red(title) && !red(field(a, "nume")));
		// Mended fields lose their outline.
		choose(a, field(a, "CATEGORY"), "Locuri de munca", "Locuri de munca", "Vand");
		choose(a, field(a, "LOCATION"), "Cluj", "Turda");
		type(field(a, "descriere"), "Angajam sofer categoria C, program flexibil.");
		type(a.findViewById(R.id.etEditSwitch), "4000");
		assertTrue(!red(field(a, "CATEGORY")) && !red(field(a, "descriere")) && !red(a.llPrice));
		// A valid ad without the terms accepted.
		a.findViewById(R.id.bSendId).performClick();
		// With only one error left, the message is shown bare, without the bullet list.
		assertEquals("Eroare|" + a.getString(R.string.termsError), ask(0));
		assertTrue(red(a.llTerms));
		a.msTerms.setChecked(true);
		assertTrue(!red(a.llTerms));
		a.findViewById(R.id.bSendId).performClick();
		assertEquals("Succes|" + a.getString(R.string.adAddedSuccess), ask(0));
		// user_id equals the logged-in account's id, so a logged-in post is tied to that account.
		assertEquals("Sofer 20 802 " + Store.accountByEmail("dan@example.com").getString("id"), Store.ad(a.addId).getString("titlu") + " "
				+ Store.ad(a.addId).getString("cat_id") + " " + Store.ad(a.addId).getString("city") + " " + Store.ad(a.addId).getString("user_id"));
	}

	@Test
	public void modifyAdRefusalsAndErrors() throws Exception {
		login(null, "ana@example.com", "parola1");
		// The ad at index 1 is refused below, and the ad at index 0 is accepted for editing.
		String dans = Store.ads.get(1).getString("id"), anas = Store.ads.get(0).getString("id");
		Intent in = new Intent(App.getAppContext(), ModifyAd.class).putExtra("id", dans).putExtra("myAds", true);
		ModifyAd other = Robolectric.buildActivity(ModifyAd.class, in).setup().get();
		assertEquals("Eroare|" + other.getString(R.string.incorrectAccessModify), ask(DialogInterface.BUTTON_POSITIVE));
		assertTrue(other.isFinishing());
		// A copy of the intent with only the id replaced, so the myAds extra is kept.
		ModifyAd a = Robolectric.buildActivity(ModifyAd.class, new Intent(in).putExtra("id", anas)).setup().get();
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		// An empty title falls under the 5 to 100 character rule.
		type(field(a, "titlu"), "");
		type(a.findViewById(R.id.etEditSwitch), "pret");
		a.findViewById(R.id.bSendId).performClick();
		assertEquals("Eroare|\u2022 Titlul trebuie sa aiba intre 5 si 100 de caractere.\n\u2022 Pretul trebuie sa fie un numar intreg.\n\u2022 "
				+ a.getString(R.string.termsError) + "\n", ask(0));
		assertTrue(red(field(a, "titlu")) && red(a.llPrice) && red(a.llTerms));
		// The title in Store is unchanged after the refused send.
		assertEquals("Apartament 2 camere Manastur", Store.ad(anas).getString("titlu"));
	}
	@Test
	public void recreatedFormsKeepTheirPhotos() throws Exception {
		ActivityController<AddAd> c = Robolectric.buildActivity(AddAd.class).setup();
		AddAd a = c.get();
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		tapCell(a.gvPics, 0);
		dialogItem(0);
		galleryResult(a, galleryImage(Color.RED));
		waitFor(() -> Store.images.containsKey(a.addId + "_1"));
		// A null intent matches the original build, which was started with no intent.
		AddAd b = recreated(c, null);
		waitFor(() -> b.findViewById(R.id.bSendId) != null);
		// The uploaded photo stays the ad's: the same insert id, its thumbnail shown again.
		assertEquals(a.addId + " 1 2", b.addId + " " + b.nrImg + " " + b.gvPics.getAdapter().getCount());
		// The thumbnail bitmap is present again even though the parcel carried no pixels, so the
		// recreated screen rebuilt it.
		assertTrue(b.imgA.getItem(0).get("bitmap") != null);
		login(null, "ana@example.com", "parola1");
		Intent in = new Intent(App.getAppContext(), ModifyAd.class).putExtra("id", adId(0));
		ActivityController<ModifyAd> mc = Robolectric.buildActivity(ModifyAd.class, in).setup();
		waitFor(() -> mc.get().findViewById(R.id.bSendId) != null);
		// nrImg is read before recreation so it can be compared with the restored screen.
		String nrImg = mc.get().nrImg;
		ModifyAd m = recreated(mc, in);
		waitFor(() -> m.findViewById(R.id.bSendId) != null);
		assertEquals(nrImg + " 4", m.nrImg + " " + m.gvPics.getAdapter().getCount());
	}

	@Test
	public void unknownFieldsAreSkipped() throws Exception {
		// A custom field of a kind the app does not know, and a picker whose callback names no fields to send.
		Store.data.getJSONArray("addAdForm").put(new JSONObject().put("type", "custom").put("field", "video"));
		AddAd a = Robolectric.buildActivity(AddAd.class).setup().get();
		waitFor(() -> a.findViewById(R.id.bSendId) != null);
		login(null, "ana@example.com", "parola1");
		ModifyAd m = Robolectric.buildActivity(ModifyAd.class, new Intent(App.getAppContext(), ModifyAd.class).putExtra("id", adId(0))).setup().get();
		waitFor(() -> m.findViewById(R.id.bSendId) != null);
		String stare = "{\"field\":\"stare\",\"values\":[{\"value\":\"1\",\"label\":\"Nou\"}],\"callback\":\"extraFields\"}";
		// The picker is built directly from a JSON description passed as objectString, with no
		// form behind it.
		NewPageFieldActivity p = Robolectric.buildActivity(NewPageFieldActivity.class, new Intent().putExtra("objectString", stare)).setup().get();
		tapRow(p, "Nou");
		waitFor(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}
}
