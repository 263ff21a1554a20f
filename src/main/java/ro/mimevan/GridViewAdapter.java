/*
 * Grid adapter over thumbnail maps that shows at most the first ten. An entry with a "button" key
 * becomes a button cell showing its "imagesLeft" text. Every other entry shows its "bitmap", or
 * loads its "url" through App.imageLoader. The two view types keep recycled button cells and image
 * cells apart.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GridViewAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<HashMap<String, Object>> thumbs;

	public GridViewAdapter(Activity context,
			ArrayList<HashMap<String, Object>> thumbsList) {
		mContext = context;
		thumbs = thumbsList;
	}

	public int getCount() {
		// The count is capped at ten. For example, 14 entries give 10 cells, and 3 entries give 3.
		return thumbs.size() <= 10 ? thumbs.size() : 10;
	}

	public HashMap<String, Object> getItem(int position) {
		return thumbs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		// Type 0 is the button and type 1 is a thumbnail. Both stay within the 2 types declared
		// above.
		return thumbs.get(position).containsKey("button") ? 0 : 1;
	}

	static class ViewHolder {
		public ImageView ivThumb;
	}

	static class ViewHolderButton {
		public TextView tvImagesLeft;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View view, ViewGroup parent) {
		final View rowView = view;
		final HashMap<String, Object> current = thumbs.get(position);

		if (getItemViewType(position) == 0) {
			// A cell is inflated only when none is recycled. A recycled view has the same type, so
			// its tag casts to the matching holder.
			if (rowView == null) {
				view = mContext.getLayoutInflater().inflate(
						R.layout.button_gallery_item, null);
				ViewHolderButton viewHolderButton = new ViewHolderButton();
				viewHolderButton.tvImagesLeft = (TextView) view
						.findViewById(R.id.tvImagesLeft);
				view.setTag(viewHolderButton);
			}

			ViewHolderButton holder = (ViewHolderButton) view.getTag();

			holder.tvImagesLeft.setText((String) current.get("imagesLeft"));
		} else {
			if (rowView == null) {
				view = mContext.getLayoutInflater().inflate(
						R.layout.simple_gallery_item, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
				view.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();

			// A ready bitmap takes precedence over the URL, and the URL is loaded only when no
			// bitmap is present.
			if (current.get("bitmap") != null)
				holder.ivThumb.setImageBitmap((Bitmap) current.get("bitmap"));
			else if (current.get("url") != null)
				App.imageLoader.DisplayImage((String) current.get("url"),
						holder.ivThumb);
		}
		return view;
	}

}
