package ro.mimevan.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The gallery's pinch-zoom image view, the one of the PhotoView library.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
