package ro.mimevan;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The app's API requests on top of HttpHelper: every call carries the account token, and an image
 * upload sends the picture as Base64 JPEG.
 */
public class HttpNewApiHelper {

	/**
	 * Adds "token" = App.getAccountToken() to params (when logged in) and posts them. Returns the
	 * reply body, "" on failure.
	 */
	public String post(String url, Map<String, String> params) {
		String token = App.getAccountToken();
		if (token.length() > 0) params.put("token", token);
		return App.httpHelper.post(url, params);
	}

	/**
	 * Posts params plus "image" = Base64 (no line breaks) of the bitmap as JPEG.
	 */
	public String upload(String url, Map<String, String> params, Bitmap bitmap) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		params.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
		return post(url, params);
	}
}
