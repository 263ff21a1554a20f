/*
 * Adapter that turns App's category maps into list rows, using the ViewHolder pattern. It marks
 * the category stored in App with a checkmark and indents subcategories, which are rows whose
 * parent id is not "0".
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

public class CategoriesListAdapter extends BaseAdapter {
	private final Activity context;
	private final ArrayList<HashMap<String, String>> categories;

	public CategoriesListAdapter(Activity context,
			ArrayList<HashMap<String, String>> categoriesList) {
		this.context = context;
		categories = categoriesList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HashMap<String, String> thisCateg = categories.get(position);
		HashMap<String, String> selectedCateg = App.getCategory();

		View rowView = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder viewHolder = null;
		// A new row is inflated only when there is no recycled view; its holder is stored as the
		// tag and read back below.
		if (rowView == null) {
			viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.category_list_item, null);
			viewHolder.category = (TextView) rowView.findViewById(R.id.category);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.category.setText(thisCateg.get(CategoriesList.TAG_CATEGORY_JSON));
		// The checkmark is set or cleared only when a category is selected, matching by id.
		if(selectedCateg != null && !selectedCateg.isEmpty()) {
			if(selectedCateg.get(CategoriesList.TAG_ID).equals(thisCateg.get(CategoriesList.TAG_ID))) {
				 holder.category.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0);
			} else {
				 holder.category.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		// Top-level rows get 10dp of padding on every side, and child rows get 30dp on the left to
		// show nesting.
		if (thisCateg.get(CategoriesList.TAG_PARENT_JSON).equals("0")) {
			holder.category.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10) ,Utils.DipToPx(10));
		} else {
			holder.category.setPadding(Utils.DipToPx(30), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
		}
		return rowView;

	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		HashMap<String, String> thisCateg = categories.get(position);
		// The "all" entry and any id that is not an integer map to -1, while "12" gives 12.
		if (thisCateg.get(CategoriesList.TAG_ID).equals("all")) return -1;
		// ids that are not numeric map to -1
		try {
			return Integer.parseInt(thisCateg.get(CategoriesList.TAG_ID));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	static class ViewHolder {
	    public TextView category;
	    }
}
