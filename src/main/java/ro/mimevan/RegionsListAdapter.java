/*
 * Binds a list of region maps to list rows, showing each region's "regiune" text, a right-hand
 * checkmark on the row that matches the saved preferred region, and a background chosen by the
 * region's "url". Rows are recycled through a ViewHolder kept in each row's tag, so views are
 * looked up only once per inflated row. getItemId parses the map's "id" string as an int, and
 * getItemById scans the list for an id string.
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

public class RegionsListAdapter extends BaseAdapter{
	
	private final Activity context;
	private final ArrayList<HashMap<String, String>> regions;
	/**
	 * When true, getView uses a null selected region, so no checkmark logic runs for any row.
	 */
	private boolean fromAccount=false;
	static class ViewHolder {
		public LinearLayout layout;
		public TextView name;
	}
	
	public RegionsListAdapter(Activity context, ArrayList<HashMap<String, String>> regions, boolean fromAccount) {
		this.context = context;
		this.regions = regions;
		this.fromAccount = fromAccount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HashMap<String, String> thisReg = regions.get(position);
		HashMap<String, String> selectedRegion;
		
		if (fromAccount==false){
			// The saved preferred region is read again on every getView call, so a change to it
			// shows up on the next redraw.
			selectedRegion = App.getPrefRegion();
		}else{
			selectedRegion=null;
		}
		View rowView = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
 		// A fresh row is inflated only when nothing is recycled; its holder is stored in the tag
 		// so that later reuse skips findViewById.
 		if (rowView == null) {
			ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.region_list_item, null);
			 viewHolder.name =(TextView) rowView
					.findViewById(R.id.name);
			 viewHolder.layout = (LinearLayout)rowView.findViewById(R.id.llRegion);
			 rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.name.setText(thisReg.get("regiune"));
		// With no selected region, or an empty one, the compound drawable is not touched, so a
		// recycled row keeps whatever drawable it last had.
		if (selectedRegion != null && !selectedRegion.isEmpty()){
			if (selectedRegion.get("region_neighbour")!=null && selectedRegion.get("region_neighbour").equals("yes")){
				// For a neighbour region the row id must equal the selected id with "00" appended,
				// e.g. selected "12" checks the row whose id is "1200".
				if (thisReg.get("id").equals(selectedRegion.get("id")+"00")){
					holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.checkmark, 0); 
				}else{
					holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0); 
				}
			}else{
				if (selectedRegion.get("id").equals(thisReg.get("id"))){
					holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.checkmark, 0); 
				}else{
					holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0); 
				}
			}
		}
		// Any region whose url contains "romania" gets the black bottom border; every other row
		// gets the white selector.
		if (thisReg.get("url").contains("romania")){
			holder.layout.setBackgroundResource(R.drawable.v2_border_bottom_black);
		}else{
			holder.layout.setBackgroundResource(R.drawable.v2_selector_item_white_list);
			
		}
		return rowView;
	}

	
	@Override
	public int getCount() {
		return regions.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return regions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Throws NumberFormatException if the "id" string is not a valid int.
		return Integer.parseInt(regions.get(position).get("id"));
	}
	
	/**
	 * Returns the first region whose "id" equals the given string, or null when none matches.
	 */
	public HashMap<String, String> getItemById(String id){
		for (HashMap<String, String> region: regions){
			if (region.get("id").equals(id)){
				return region;
			}
		}
		return null;
	}
}
