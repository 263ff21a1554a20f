/*
 * Turns a list of attachment maps into rows that show each map's "name" between an upload icon and
 * an arrow. A row is inflated only when no recycled one is given. Its text view is kept in a
 * ViewHolder tag, and only the text changes from one position to the next. Items are the list's
 * maps, and item ids are their positions.
 */
package ro.mimevan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ListView Adapter
 * Used to display attachment files
 */

public class AttachmentFilesAdapter extends BaseAdapter {

	private final Activity context;
	private final ArrayList<HashMap<String, String>> files;
	
	public AttachmentFilesAdapter(Activity context, ArrayList<HashMap<String, String>> filesList) {
		this.context = context;
		this.files = filesList;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, String> thisFile = files.get(position);
		View rowView = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		
		if (rowView == null) {
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			
			rowView = inflater.inflate(R.layout.attachment_list_item, null);
			viewHolder.name = (TextView) rowView.findViewById(R.id.tvAttachTitle);
			
			// The icons are the same on every row, so they are set once when the row is inflated.
			viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upload, 0, R.drawable.arrow, 0);
			// TODO: get padding from DP value
			viewHolder.name.setCompoundDrawablePadding(5);
				
			rowView.setTag(viewHolder);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.name.setText(thisFile.get("name"));
		
		return rowView;
	}
	
	public int getCount() {
		return files.size();
	}

	public HashMap<String,String> getItem(int pos) {
		return files.get(pos);
	}
	
	static class ViewHolder {
	    public TextView name;
	  }

	/**
	 * Ids are list positions, so they shift when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
}
