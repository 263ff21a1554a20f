/*
 * Robolectric tests that drive the account screens against the test backend at Backend.base, whose
 * data is kept in Store. Each test builds activities, clicks their views and uses waitFor for the
 * asynchronous replies, using helpers inherited from JobTestBase. The static post helper calls
 * backend routes directly with the app's current token, to set up or change server state outside
 * the UI. Assertions check both what the screens show and what the stored accounts hold, so a
 * change to a reply format fails in several tests.
 */
package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;

/** The account jobs: log in and out from the drawer, reset and change the password, settings, personal data, badge, rating. */
public class AccountTest extends JobTestBase {

	/** Posts to the backend as the app does (with the app's token) and returns the reply. */
	static String post(String route, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.base + route).openConnection();
		c.setDoOutput(true);
		// The token is always the first field, even when empty while logged out, whereas the app
		// leaves it out in that case.
		StringBuilder b = new StringBuilder("token=" + App.getAccountToken());
		// kv holds name, value pairs; only the values are URL-encoded, so names must be plain
		// text, and an odd count runs past the array end.
		for (int i = 0; i < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body at once; an empty body yields
			// "".
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	@Test
	public void loginFromDrawer() {
		ActivityController<AdsList> c = Robolectric.buildActivity(AdsList.class).setup();
		AdsList a = c.get();
		a.findViewById(R.id.ibAccount).performClick();
		assertEquals(a.getString(R.string.login), text(a, R.id.tvLoginLogout));
		a.findViewById(R.id.tvLoginLogout).performClick();
		Login l = next(a, Login.class).get();
		// A wrong password must leave the app logged out and Login open, with the server's message
		// in the alert.
		submit(l, "ana@example.com", "gresita");
		assertEquals("Eroare|Adresa de email sau parola este gresita.", ask(0));
		assertFalse(App.isAuthenticated());
		assertFalse(l.isFinishing());
		submit(l, "ana@example.com", "parola1");
		waitFor(l::isFinishing);
		// The list is paused and resumed so that its drawer is checked after a resume, as when
		// coming back from Login.
		c.pause().resume();
		assertEquals(a.getString(R.string.logout), text(a, R.id.tvLoginLogout));
		assertEquals("Ana Popescu", text(a, R.id.tvUsername));
	}

	@Test
	public void loginGoesOnToTheAskedScreenOrDropsThePendingAction() throws Exception {
		AdsList a = Robolectric.buildActivity(AdsList.class).setup().get();
		// rows[i] and screens[i] pair each drawer row with the screen Login must open after
		// success.
		int[] rows = {R.id.llMessages, R.id.tvSavedAds, R.id.tvAccountSettings};
		Class<?>[] screens = {MessagesList.class, SavedAdsList.class, AccountSettings.class};
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Login l = login(a, "dan@example.com", "parola2");
			assertEquals(screens[i].getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
			// Logging out each round sends the next row through Login again.
			App.logout();
		}
		// AdDetails' favourite sends a guest to Login; backing out leaves no action pending.
		Intent i = new Intent().putExtra("id", Store.ads.get(0).getString("id"));
		AdDetails d = Robolectric.buildActivity(AdDetails.class, i).setup().get();
		d.findViewById(R.id.ibFav).performClick();
		// A favourite tap from a guest leaves "favorite" pending in App.returnAction.
		assertEquals("favorite", App.returnAction);
		Login l = next(d, Login.class).get();
		// The header back button goes through onBackPressed, which clears the pending action.
		l.findViewById(R.id.ibBackButton).performClick();
		assertTrue(l.isFinishing());
		assertEquals("", App.returnAction);
	}

	@Test
	public void logoutFromDrawer() {
		// The Pref values are the guest's own contact data: the account's email and phone replace
		// them while logged in, and they must come back after logout.
		App.setPrefEmail("oaspete@example.com");
		App.setPrefUsername("Oaspete");
		App.setPrefPhone("0700000001");
		login(null, "ana@example.com", "parola1");
		assertEquals("ana@example.com|0722111222", App.getEmail() + "|" + App.getPhone());
		AdsList a = Robolectric.buildActivity(AdsList.class).setup().get();
		a.findViewById(R.id.ibAccount).performClick();
		a.findViewById(R.id.tvLoginLogout).performClick();
		assertFalse(App.isAuthenticated());
		assertEquals("", App.getAccountUsername());
		assertEquals("oaspete@example.com|Oaspete|0700000001", App.getEmail() + "|" + App.getUsername() + "|" + App.getPhone());
		assertEquals(a.getString(R.string.login), text(a, R.id.tvLoginLogout));
		assertEquals(a.getString(R.string.myAccount), text(a, R.id.tvUsername));
		assertEquals("Ai iesit din cont", ShadowToast.getTextOfLatestToast());
	}

	/** A logout on the list also reaches the drawer of an ad's details opened before. */
	@Test
	public void logoutFromListReachesDetails() {
		login(null, "ana@example.com", "parola1");
		// The details screen is opened and paused before the logout, so its drawer is checked only
		// after it resumes.
		ActivityController<AdDetails> dc = Robolectric.buildActivity(AdDetails.class, new Intent().putExtra("id", adId(0))).setup().pause();
		AdsList a = Robolectric.buildActivity(AdsList.class).setup().get();
		a.findViewById(R.id.ibAccount).performClick();
		a.findViewById(R.id.tvLoginLogout).performClick();
		dc.resume();
		assertEquals(a.getString(R.string.login), text(dc.get(), R.id.tvLoginLogout));
	}

	@Test
	public void resetPasswordFromLogin() {
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		l.findViewById(R.id.tvForgotPassword).performClick();
		ResetPassword r = next(l, ResetPassword.class).get();
		EditText email = r.findViewById(R.id.etEmail);
		email.setText("");
		r.findViewById(R.id.bRst).performClick();
		// An empty email gives the bulleted error and marks the field red; typing afterwards
		// removes the red mark.
		assertEquals("Eroare|\u2022 Introduceti adresa de email.\n", ask(0));
		assertTrue(red(email));
		email.setText("nimeni@example.com");
		assertFalse(red(email));
		r.findViewById(R.id.bRst).performClick();
		assertEquals("Eroare|\u2022 Nu exista niciun cont cu aceasta adresa de email.\n", ask(0));
		assertTrue(red(email));
		email.setText("ana@example.com");
		r.findViewById(R.id.bRst).performClick();
		// Here the success alert is answered with its positive button, after which the screen is
		// expected to finish.
		assertEquals("Succes|Am trimis o parola noua la adresa ana@example.com.", ask(DialogInterface.BUTTON_POSITIVE));
		waitFor(r::isFinishing);
	}

	/** An error reply that names no field shows the error alert. */
	@Test
	public void resetPasswordErrorWithNoFields() {
		// Backend.route replaces one route's reply for this test: status error with an empty
		// errors object.
		Backend.route("resetPassword", r -> new JSONObject().put("status", "error").put("errors", new JSONObject()));
		ResetPassword r = Robolectric.buildActivity(ResetPassword.class).setup().get();
		r.findViewById(R.id.bRst).performClick();
		// With no field named, the alert message is empty.
		assertEquals("Eroare|", ask(0));
	}

	@Test
	public void accountSettingsSwitchesAreSaved() throws Exception {
		login(null, "dan@example.com", "parola2");
		ActivityController<AccountSettings> c = Robolectric.buildActivity(AccountSettings.class).setup();
		AccountSettings s = c.get();
		waitFor(() -> text(s, R.id.etEmail).length() > 0);
		assertEquals("dan@example.com", text(s, R.id.etEmail));
		// Dan's stored settings start with the newsletter off and notifications on.
		CompoundButton news = s.findViewById(R.id.msNewsletter), notif = s.findViewById(R.id.msNotifications);
		assertFalse(news.isChecked());
		assertTrue(notif.isChecked());
		// The effect of the newsletter tap is checked only at the end, on a freshly opened
		// settings screen.
		news.performClick();
		// Personal data saved in UserInfo meanwhile is kept by the next switch tap.
		s.findViewById(R.id.tvUserInfoChange).performClick();
		// AccountSettings stays paused while UserInfo is open, and must pick up the new name on
		// resume, before the next switch save.
		c.pause();
		// UserInfo is built from the intent AccountSettings started, as the system would build it.
		UserInfo u = Robolectric.buildActivity(UserInfo.class, shadowOf(s).getNextStartedActivity()).setup().get();
		waitFor(() -> text(u, R.id.etName).length() > 0);
		type(u.findViewById(R.id.etName), "Dan Ionescu SRL");
		type(u.findViewById(R.id.etIdentityCode), "RO999");
		u.findViewById(R.id.bSave).performClick();
		assertEquals("|Datele contului au fost salvate.", ask(0));
		c.resume();
		waitFor(() -> "Dan Ionescu SRL".equals(s.settings.get("settings_name")));
		notif.performClick();
		// The switch save is asynchronous, so the test waits until the stored account shows
		// notifications off.
		waitFor(() -> Store.accountByEmail("dan@example.com").optJSONObject("settings").optString("settings_notifications").equals("0"));
		// The switch save must keep the name and identity code that UserInfo saved meanwhile.
		assertEquals("Dan Ionescu SRL|RO999", Store.accountByEmail("dan@example.com").getJSONObject("settings").getString("settings_name") + "|"
				+ Store.accountByEmail("dan@example.com").getJSONObject("settings").getString("settings_identity_cif"));
		AccountSettings again = Robolectric.buildActivity(AccountSettings.class).setup().get();
		waitFor(() -> text(again, R.id.etEmail).length() > 0);
		assertTrue(((CompoundButton) again.findViewById(R.id.msNewsletter)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.msNotifications)).isChecked());
	}

	@Test
	public void changePassword() {
		login(null, "ana@example.com", "parola1");
		ChangePassword p = Robolectric.buildActivity(ChangePassword.class).setup().get();
		EditText et = p.findViewById(R.id.etPassword);
		View wrapper = p.findViewById(R.id.rlWrapperPass);
		// Five characters fail the six-character minimum, and the wrapper, not the field, is
		// marked red.
		et.setText("abc12");
		p.findViewById(R.id.bChange).performClick();
		assertEquals("|Parola trebuie sa contina minim 6 caractere.", ask(0));
		assertTrue(red(wrapper));
		// The eye shows and hides the text.
		assertTrue(et.getTransformationMethod() instanceof PasswordTransformationMethod);
		// ivEye toggles the field between hidden and plain text.
		p.findViewById(R.id.ivEye).performClick();
		assertFalse(et.getTransformationMethod() instanceof PasswordTransformationMethod);
		p.findViewById(R.id.ivEye).performClick();
		assertTrue(et.getTransformationMethod() instanceof PasswordTransformationMethod);
		et.setText("secret99");
		assertFalse(red(wrapper));
		p.findViewById(R.id.bChange).performClick();
		assertEquals("|Parola a fost schimbata.", ask(0));
		// Trying the old and then the new password proves the server stored the change.
		App.logout();
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		submit(l, "ana@example.com", "parola1");
		assertEquals("Eroare|Adresa de email sau parola este gresita.", ask(0));
		submit(l, "ana@example.com", "secret99");
		waitFor(l::isFinishing);
		assertTrue(App.isAuthenticated());
	}

	@Test
	public void userInfoIsSavedWithThePickedLocation() {
		login(null, "ana@example.com", "parola1");
		UserInfo u = Robolectric.buildActivity(UserInfo.class).setup().get();
		waitFor(() -> text(u, R.id.etName).length() > 0);
		assertEquals("Ana Popescu|0722111222|Str. Memorandumului 10|Cluj-Napoca, Cluj|CJ|123456",
				String.join("|", text(u, R.id.etName), text(u, R.id.etPhone), text(u, R.id.etAddress), text(u, R.id.etCityCounty),
						text(u, R.id.etIdentityCode), text(u, R.id.etIdentityNumber)));
		type(u.findViewById(R.id.etName), "Ana Maria Pop");
		type(u.findViewById(R.id.etPhone), "0744000111");
		type(u.findViewById(R.id.etAddress), "Str. Noua 1");
		type(u.findViewById(R.id.etIdentityCode), "AB");
		type(u.findViewById(R.id.etIdentityNumber), "654321");
		u.findViewById(R.id.etCityCounty).performClick();
		Intent toRegions = shadowOf(u).getNextStartedActivity();
		RegionsListAccount r = Robolectric.buildActivity(RegionsListAccount.class, toRegions).setup().get();
		ListView lv = r.findViewById(android.R.id.list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// The region with id "7" is picked by clicking its row; the list is filled asynchronously,
		// hence the wait above.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if ("7".equals(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("id"))) lv.performItemClick(null, i, 0);
		}
		Intent toCities = shadowOf(r).getNextStartedActivity();
		CitiesList cl = Robolectric.buildActivity(CitiesList.class, toCities).setup().get();
		ListView cv = cl.findViewById(android.R.id.list);
		waitFor(() -> cv.getAdapter() != null && cv.getAdapter().getCount() > 0);
		for (int i = 0; i < cv.getAdapter().getCount(); i++) {
			// City rows are matched by "value", whereas region rows were matched by "id".
			if ("702".equals(((HashMap<?, ?>) cv.getAdapter().getItem(i)).get("value"))) cv.performItemClick(null, i, 0);
		}
		assertTrue(cl.isFinishing());
		// Results are handed back by hand, cities to regions and regions to UserInfo, because each
		// activity here was built separately.
		shadowOf(r).receiveResult(toCities, Activity.RESULT_OK, shadowOf(cl).getResultIntent());
		assertTrue(r.isFinishing());
		shadowOf(u).receiveResult(toRegions, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		// The picked place shows as city, then county.
		assertEquals("Sector 2, Bucuresti", text(u, R.id.etCityCounty));
		u.findViewById(R.id.bSave).performClick();
		assertEquals("|Datele contului au fost salvate.", ask(DialogInterface.BUTTON_POSITIVE));
		waitFor(u::isFinishing);
		UserInfo again = Robolectric.buildActivity(UserInfo.class).setup().get();
		waitFor(() -> text(again, R.id.etName).length() > 0);
		assertEquals("Ana Maria Pop|0744000111|Str. Noua 1|Sector 2, Bucuresti|AB|654321",
				String.join("|", text(again, R.id.etName), text(again, R.id.etPhone), text(again, R.id.etAddress),
						text(again, R.id.etCityCounty), text(again, R.id.etIdentityCode), text(again, R.id.etIdentityNumber)));
	}

	@Test
	public void userInfoFieldErrorsAndSwitchingPersonCompany() {
		login(null, "ana@example.com", "parola1");
		UserInfo u = Robolectric.buildActivity(UserInfo.class).setup().get();
		waitFor(() -> text(u, R.id.etName).length() > 0);
		type(u.findViewById(R.id.etName), "Al");
		type(u.findViewById(R.id.etPhone), "12");
		u.findViewById(R.id.tvCompany).performClick();
		// Switching to company changes the identity code label to the company code label.
		assertEquals(u.getString(R.string.cui), text(u, R.id.tvIdentityCode));
		type(u.findViewById(R.id.etIdentityCode), "RO555");
		type(u.findViewById(R.id.etIdentityNumber), "");
		u.findViewById(R.id.bSave).performClick();
		// All three errors arrive in one alert, in field order, each on its own bulleted line.
		assertEquals("|\u2022 Numele trebuie sa aiba minim 3 caractere.\n\u2022 Numarul de telefon nu este valid.\n"
				+ "\u2022 Campul numar de inregistrare este obligatoriu.\n", ask(0));
		assertTrue(red(u.findViewById(R.id.etName)) && red(u.findViewById(R.id.etPhone)) && red(u.findViewById(R.id.etIdentityNumber)));
		// The address and the identity code are valid and stay unmarked.
		assertFalse(red(u.findViewById(R.id.etAddress)) || red(u.findViewById(R.id.etIdentityCode)));
		// Back to person after the failed company save: the company number is not kept there.
		type(u.findViewById(R.id.etIdentityNumber), "J12/3/2020");
		u.findViewById(R.id.tvPerson).performClick();
		assertEquals(u.getString(R.string.serialNumber), text(u, R.id.tvIdentityCode));
		// The number typed in company mode is cleared when switching back to person.
		assertEquals("", text(u, R.id.etIdentityNumber));
	}

	/** A person with no identity number loads; a save whose reply is no JSON says it failed. */
	@Test
	public void userInfoWithoutIdNumberAndBadSaveReply() throws Exception {
		// Removing the identity number from the stored account covers loading a person who has
		// none.
		Store.accountByEmail("ana@example.com").getJSONObject("settings").remove("settings_identity_number");
		login(null, "ana@example.com", "parola1");
		UserInfo u = Robolectric.buildActivity(UserInfo.class).setup().get();
		waitFor(() -> text(u, R.id.etName).length() > 0);
		assertEquals("", text(u, R.id.etIdentityNumber));
		// A non-JSON reply to the save must end in the generic errorGallery message.
		Backend.route("setAccountSettings", r -> "<html>error</html>");
		u.findViewById(R.id.bSave).performClick();
		assertEquals("|" + u.getString(R.string.errorGallery), ask(0));
	}

	@Test
	public void unreadBadge() throws Exception {
		ActivityController<AdsList> c = Robolectric.buildActivity(AdsList.class).setup();
		AdsList a = c.get();
		TextView badge = a.findViewById(R.id.tvNoNewAccount);
		// A guest sees no badge.
		assertEquals(View.GONE, badge.getVisibility());
		login(null, "dan@example.com", "parola2");
		c.pause().resume();
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// Dan starts with one unread discussion in the store.
		assertEquals("1", badge.getText().toString());
		// Dan reads the discussion.
		post("getChat", "ad_id", Store.ads.get(0).getString("id"), "initiator", Store.accountByEmail("dan@example.com").getString("id"));
		c.pause().resume();
		waitFor(() -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void ratingPromptAfterPostingAnAd() throws Exception {
		login(null, "ana@example.com", "parola1");
		// The ad is posted straight through the backend routes, first taking a fresh index and
		// then adding the ad under it.
		String index = new org.json.JSONObject(post("getIdForInsert")).getString("index");
		post("addAd", "index", index, "id_categories", "16", "ad_type", "2", "county", "8", "city", "801",
				"titlu", "Caut bicicleta", "descriere", "Caut o bicicleta de oras.", "nume", "Ana Popescu", "telefon", "0722111222",
				"email", "ana@example.com", "terms", "1");
		// successAdded is the flag that makes the list show the rating prompt here.
		App.successAdded = true;
		AdsList a = Robolectric.buildActivity(AdsList.class).setup().get();
		waitFor(() -> alert() != null);
		AlertDialog d = alert();
		assertEquals("Iti place aplicatia?|Anuntul tau a fost adaugat. Ne acorzi o nota in magazin?",
				shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage());
		assertEquals("Mai tarziu", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		boolean[] market = {false};
		waitFor(() -> {
			// Every started intent is drained, and the wait ends once one of them opens the store
			// details page for the app's package.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) market[0] |= "market://details?id=ro.mimevan".equals(String.valueOf(i.getData()));
			return market[0];
		});
		// The prompt is gone after the positive button.
		assertNull(alert());
	}
}
