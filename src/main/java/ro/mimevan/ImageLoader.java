/*
 * Fills ImageViews from image URLs. A hit in the static memory cache is shown at once; otherwise a
 * placeholder is shown and one of four pool threads reads the disk cache or downloads into it,
 * decodes the picture, and for rounded loaders redraws it with round corners. The result is posted
 * to the main thread. It is shown only if the static view-to-URL map still holds the same URL for
 * that view, so a recycled row never shows an older picture.
 */
package ro.mimevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image URLs into ImageViews off the UI thread, with a memory cache and a disk cache in the
 * context's cache dir. The cache and the view-to-URL map are shared by all loaders, so the last
 * request for a (recycled) view wins even when the adapters create a new loader per row.
 * rounded = true draws the picture with the same 10 px rounded corners as the initials badge it
 * replaces in the message lists.
 */
public class ImageLoader {

	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are no longer referenced drop out of the map with no explicit
	 * removal.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	private final File cacheDir;
	private final boolean rounded;

	public ImageLoader(Context context, boolean rounded) {
		this.cacheDir = new File(context.getCacheDir(), "images");
		this.cacheDir.mkdirs();
		this.rounded = rounded;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			// Forgetting the view means a load still running for it will not be shown when it
			// finishes.
			imageViews.remove(imageView);
			return;
		}
		// Recording the URL before the cache check means a cache hit also stops an older load,
		// still running for this view, from being shown.
		imageViews.put(imageView, url);
		Bitmap cached = memoryCache.get(key(url));
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.no_image);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) memoryCache.put(key(url), bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread; the map is checked again here to drop results
						// for a view that has since been given another URL or none.
						if (bitmap != null && url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private String key(String url) {
		return (rounded ? "r:" : "") + url;
	}

	private Bitmap getBitmap(String url) {
		// The file name is the URL's hashCode in decimal, the same for plain and rounded loaders,
		// so both use one download; only the memory keys differ.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				// Downloading to a temp file and renaming it afterwards keeps a half-written
				// download from sitting under the final name.
				File tmp = File.createTempFile("download", null, cacheDir);
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
				out.close();
				in.close();
				conn.disconnect();
				tmp.renameTo(file);
			}
			InputStream fin = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fin);
			fin.close();
			// A file that does not decode is deleted, so the next request downloads it again.
			if (bitmap == null) {
				file.delete();
				return null;
			}
			return rounded ? round(bitmap) : bitmap;
		} catch (Exception e) {
			file.delete();
			return null;
		}
	}

	private static Bitmap round(Bitmap src) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The clamped bitmap shader paints the source inside a rectangle with 10 px corner radii,
		// leaving the corners transparent in the ARGB_8888 output.
		new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), 10, 10, paint);
		return out;
	}

	public void clearMemoryCache() {
		memoryCache.clear();
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) for (File f : files) f.delete();
	}
}
