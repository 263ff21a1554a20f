package ro.mimevan;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Patterns;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small static helpers shared by the screens.
 */
public class Utils {

	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	public static int DipToPx(int dp) {
		return Math.round(dp * App.getAppContext().getResources().getDisplayMetrics().density);
	}

	public static int getWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Sets the background and puts the view's padding back, since a new background may replace it.
	 */
	public static void setErrorBorder(View v, int resId) {
		int pL = v.getPaddingLeft(), pT = v.getPaddingTop(), pR = v.getPaddingRight(), pB = v.getPaddingBottom();
		v.setBackgroundResource(resId);
		v.setPadding(pL, pT, pR, pB);
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String implode(String glue, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(glue);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Same scheme as View.generateViewId (API 17): ids below 0x00FFFFFF, never 0.
	 */
	public static int generateViewId() {
		for (;;) {
			int result = nextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1;
			if (nextGeneratedId.compareAndSet(result, newValue)) return result;
		}
	}

	/**
	 * The largest power of 2 that keeps both sides at least as big as requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
