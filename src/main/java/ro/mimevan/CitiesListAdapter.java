/*
 * Binds a list of city maps to rows of region_list_item, showing each map's "label". It puts a
 * checkmark on the row whose "value" matches App.getPrefCity(), except in account mode, where no
 * row is checked. Rows whose map has a "line" key get a black bottom border.
 */
package ro.mimevan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CitiesListAdapter extends BaseAdapter {

	private final Activity context;
	private final ArrayList<HashMap<String, String>> cities;
	/**
	 * When true, getView never reads the stored preferred city, so no row shows a checkmark.
	 */
	private boolean fromAccount = false;

	public CitiesListAdapter(Activity context,
			ArrayList<HashMap<String, String>> citiesList, boolean fromAccount) {
		this.context = context;
		this.cities = citiesList;
		this.fromAccount = fromAccount;
	}

	static class ViewHolder {
		public TextView name;
		public LinearLayout layout;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the city's "value" parsed as an int. A value that is not numeric throws
		// NumberFormatException.
		return Integer.parseInt(cities.get(position).get("value"));
	}

	/**
	 * Scans the cities in order and returns the first whose "value" equals the argument, or null
	 * when none matches.
	 */
	public HashMap<String, String> getItemById(String value) {
		Iterator<HashMap<String, String>> iterator = cities.iterator();
		while (iterator.hasNext()) {
			HashMap<String, String> city = iterator.next();
			if (city.get("value").equals(value))
				return city;
		}
		return null;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;

		HashMap<String, String> thisCity = cities.get(position);
		HashMap<String, String> selectedCity = null;
		// The preferred city is read again on every bind, so notifyDataSetChanged is enough to
		// move the checkmark.
		if (!fromAccount)
			selectedCity = App.getPrefCity();

		LayoutInflater inflater = context.getLayoutInflater();

		// reuse views
		if (rowView == null) {
			final ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.region_list_item, null);
			viewHolder.name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.layout = (LinearLayout) rowView
					.findViewById(R.id.llRegion);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.name.setText(thisCity.get("label"));

		// Every branch sets the drawable explicitly, because a recycled row may still carry the
		// checkmark from the city it showed before.
		if (selectedCity != null && !selectedCity.isEmpty()) {
			if (selectedCity.get("value").equals(thisCity.get("value"))) {
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkmark, 0);
			} else {
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The background is reset in both cases for the same reuse reason.
		if (thisCity.containsKey("line"))
			holder.layout.setBackgroundResource(R.drawable.v2_border_bottom_black);
		else
			holder.layout.setBackgroundResource(0);

		return rowView;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

}
