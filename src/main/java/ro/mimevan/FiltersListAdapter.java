/*
 * Binds filter description maps to rows of filter_item. Each row shows its "label" and the current
 * value that App.getFilter holds under the map's "key", or under "key0" and "key1" for a double
 * picker. An empty value falls back to "default_value", and a checkmark shows when a filter is
 * set. The map's "border" entry picks the spacer views and the background drawable.
 */
package ro.mimevan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FiltersListAdapter extends BaseAdapter {

	private final Activity context;
	private final ArrayList<HashMap<String, String>> filters;

	public FiltersListAdapter(Activity context,
			ArrayList<HashMap<String, String>> filtersList) {
		this.context = context;
		this.filters = filtersList;
	}

	static class ViewHolder {
		public LinearLayout llFilter;
		public TextView tvLabel;
		public TextView tvValue;
		public TextView tvKey;
		public View spacingTop;
		public View spacingBottom;
		public ImageView ivChecmark;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, since filter maps carry no numeric id.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		HashMap<String, String> thisFilter = filters.get(position);
		LayoutInflater inflater = context.getLayoutInflater();

		// reuse views
		if (rowView == null) {
			final ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.filter_item, null);
			viewHolder.llFilter = (LinearLayout) rowView.findViewById(R.id.llFilter);
			viewHolder.tvLabel = (TextView) rowView.findViewById(R.id.tvLabel);
			viewHolder.tvValue = (TextView) rowView.findViewById(R.id.tvValue);
			viewHolder.tvKey = (TextView) rowView.findViewById(R.id.tvKey);
			viewHolder.spacingTop = rowView.findViewById(R.id.spacingTop);
			viewHolder.spacingBottom = rowView.findViewById(R.id.spacingBottom);
			viewHolder.ivChecmark = (ImageView) rowView.findViewById(R.id.ivCheckmark);
						
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Every filter map must have a "display_type" entry, because it is compared directly.
		String displayType = thisFilter.get("display_type");

		// Only "action_menu", "new_page" and "double_picker" set the value, key and checkmark. A
		// row of any other type keeps whatever a recycled view last showed in those views.
		if (displayType.equals("action_menu") || displayType.equals("new_page")) {
			// App.getFilter returns an empty string when nothing is chosen, and that triggers the
			// "default_value" fallback.
			String selectedValue = App.getFilter(thisFilter.get("key"), true);
			
			holder.tvValue.setText(selectedValue.length()==0?thisFilter.get("default_value"):selectedValue);
			
			String key = thisFilter.get("key");
			holder.tvKey.setText(key);
			// The checkmark shows when App.activeFilters contains the key. "order_type" never gets
			// one.
			if (!App.activeFilters.isEmpty() && App.activeFilters != null && App.activeFilters.containsKey(key) && !key.equals("order_type"))
				holder.ivChecmark.setVisibility(View.VISIBLE);
			else 
				holder.ivChecmark.setVisibility(View.GONE);
		} else if (displayType.equals("double_picker")) {
			// A double picker stores its "keys" entry in tvKey rather than a single key.
			holder.tvKey.setText(thisFilter.get("keys"));

			// The two bounds are read from the filter's "key0" and "key1" entries.
			String[] params = { "", "" };
			for (int i = 0; i < 2; i++) {
				params[i] = App.getFilter(thisFilter.get("key" + i), true);
			}

			// For example, "5" and "5" show "5" with a checkmark, "" and "" show the default value
			// with no checkmark, and "2" and "5" show "2 - 5" with a checkmark.
			if (params[0].equals(params[1])) {
				holder.tvValue.setText(params[0].length() > 0 ? params[0] : thisFilter.get("default_value"));
				
				if (params[0].length() > 0)
					holder.ivChecmark.setVisibility(View.VISIBLE);
				else
					holder.ivChecmark.setVisibility(View.GONE);
			} else {
				holder.ivChecmark.setVisibility(View.VISIBLE);
				holder.tvValue.setText(params[0] + " - " + params[1]);
			}
		}

		holder.tvLabel.setText(thisFilter.get("label"));

		// Every filter map must have a "border" entry, because its value is dereferenced in each
		// comparison.
		if (thisFilter.get("border").equals("top")) {
			holder.spacingTop.setVisibility(View.VISIBLE);
			holder.spacingBottom.setVisibility(View.GONE);
			holder.llFilter.setBackgroundResource(R.drawable.v2_border_top_titles);
		} else if (thisFilter.get("border").equals("bottom")) {
			holder.spacingTop.setVisibility(View.GONE);
			holder.spacingBottom.setVisibility(View.VISIBLE);
			holder.llFilter.setBackgroundResource(R.drawable.v2_border_bottom_titles);
		} else if (thisFilter.get("border").equals("topbottom")) {
			// "topbottom" uses only the bottom spacer, together with its own combined border
			// drawable.
			holder.spacingTop.setVisibility(View.GONE);
			holder.spacingBottom.setVisibility(View.VISIBLE);
			holder.llFilter.setBackgroundResource(R.drawable.v2_border_topbottom_titles);
		} else {
			// Any other border value gives no spacers and a plain white background.
			holder.spacingTop.setVisibility(View.GONE);
			holder.spacingBottom.setVisibility(View.GONE);
			
			holder.llFilter.setBackgroundColor(App.getAppContext().getResources().getColor(R.color.white));
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return filters.size();
	}

}
