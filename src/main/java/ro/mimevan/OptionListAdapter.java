/*
 * Renders id/name maps as rows and puts a checkmark on the row whose id equals the currently
 * stored value for key. When isFilter is set, that value comes from App.getFilter, falling back to
 * defaultValue when it is empty; otherwise it comes from App.getField.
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

public class OptionListAdapter extends BaseAdapter{
	
	private final Activity context;
	
    int layoutId;
    int drawableId;
	
	private final ArrayList<HashMap<String, String>> values;
	
	private boolean isFilter;
	private boolean isExtra;
	private String key;
	private String defaultValue;
	
	public OptionListAdapter(Activity context, String key, boolean isFilter, boolean isExtra, ArrayList<HashMap<String, String>> values, int layoutId, int drawable, String defaultValue) {
		super();
	
		this.context = context;
		this.values = values;
		this.isFilter = isFilter;
		this.isExtra = isExtra;
		this.key = key;
		this.layoutId = layoutId;
		this.drawableId = drawable;
		this.defaultValue = defaultValue;
	}
		
	static class ViewHolder {
		public TextView name;
		public TextView id;
	}
	
	/**
	 * The selected value is read on every bind, so notifyDataSetChanged reflects a new pick.
	 * Recycled rows reuse the ViewHolder stored in their tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
	 	HashMap<String, String> thisValue = values.get(position);
		
	 	String selId = thisValue.get("id");
	 	String selectedValue;
	 	if (isFilter) {
	 	 	selectedValue = App.getFilter(key, false);
	 	 	if (selectedValue.equals(""))
	 	 		selectedValue = defaultValue;
	 	} else {
	 		selectedValue = App.getField(key, false);
	 	}
		View rowView = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		// reuse views
		if (rowView == null) {
			ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(layoutId, null);
			viewHolder.name = (TextView) rowView
					.findViewById(R.id.tvName);
			viewHolder.id = (TextView) rowView
					.findViewById(R.id.tvId);
			
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.name.setText(thisValue.get("name"));
		// The id goes into the hidden tvId so that click handlers can read it back from the row.
		holder.id.setText(selId);
		
		// A row is checked only when its id is non-null and equals the selected value. Every other
		// row gets empty_checkmark.
		if ((!isFilter && selectedValue != null && selId != null && selId.equals(selectedValue)) || (isFilter && selId != null && selId.equals(selectedValue))) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.empty_checkmark, 0);
		}
		
		return rowView;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A non-numeric or missing id gives 0, so "12" maps to 12 while "abc" maps to 0, and such
		// rows can share an id.
		HashMap<String, String> map = values.get(position);
		long l = 0;
		try {
			l = Integer.parseInt(map.get("id"));
		} catch (NumberFormatException e) {
			
		}
		return l;
	}
}
