package ro.mimevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import backend.Store;

/** Starts the backend stand-in in this JVM (once) with a fresh store and routes for each test (a test may replace a route with Backend.route), and waits for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	@Before
	public void startBackend() throws Exception {
		if (Backend.base == null) {
			Backend.start(8089);
		} else {
			Store.load();
			Backend.register();
		}
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The shown alert (not a progress dialog), or null. */
	public static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
	}

	/** Waits for an alert, returns its "title|message" and taps its button which (or dismisses it when which is 0). */
	public static String ask(int which) {
		waitFor(() -> alert() != null);
		AlertDialog d = alert();
		String s = shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
		if (which != 0) d.getButton(which).performClick();
		else d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	/** Checks and builds the screen that from started last; a list screen once its list has come. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		ActivityController<T> s = Robolectric.buildActivity(c, i).setup();
		waitFor(() -> !(s.get() instanceof ListActivity) || ((ListActivity) s.get()).getListAdapter() != null);
		return s;
	}

	/** Types email and password into Login and taps Login. */
	public static void submit(Login l, String email, String password) {
		l.etEmail.setText(email);
		l.etPassword.setText(password);
		l.findViewById(R.id.bLogin).performClick();
	}

	/** Signs in on the Login screen that from opened (or a new one when from is null), waits till it closes and returns it. */
	public static Login login(Activity from, String email, String password) {
		Login l = from == null ? Robolectric.buildActivity(Login.class).setup().get() : next(from, Login.class).get();
		submit(l, email, password);
		waitFor(l::isFinishing);
		return l;
	}

	/** A finger drag over v from y0 down (or up) to y1. */
	public static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y1, 0));
	}

	public static void type(View v, String s) {
		((EditText) v).setText(s);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether v has the red outline of a field in error. */
	public static boolean red(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.v2_border_red_input;
	}

	/** The id of the seed ad at index i. */
	public static String adId(int i) {
		return Store.ads.get(i).optString("id");
	}

	/** The texts of the shown TextViews under v, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
