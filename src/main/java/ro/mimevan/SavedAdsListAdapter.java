/*
 * Turns each ad map in the shared list into a row with price, city, title, id and thumbnail. Each
 * row also has a checkbox that is shown only while checkbox mode is on. Rows are recycled through
 * a ViewHolder stored in the view's tag. Every field, the image, the checkbox and the background
 * are set again on each call, so a reused row keeps nothing from the ad it showed before.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is our custom adapter for rendering a list of saved ads,
 * with optional selection checkboxes and the simple viewHolder pattern.
 *
 */
public class SavedAdsListAdapter extends ArrayAdapter<HashMap<String, String>>{
  private final Activity context;
  private final ArrayList<HashMap<String,String>> ads;
  private boolean showCheckbox;
  private boolean resetAll;

  public SavedAdsListAdapter(Activity context,
	        ArrayList<HashMap<String,String>> adslist, boolean showCheckbox) {
	super(context, R.layout.saved_ads_list_item, adslist);
 
	this.context = context;
	// Keeps the same list the activity changes, so notifyDataSetChanged reflects those changes.
	this.ads = adslist;
	this.showCheckbox = showCheckbox;
	this.resetAll = true;
  }  
  
  /**
   * Only sets the flag. Nothing redraws until the caller calls notifyDataSetChanged.
   */
  public void showCheckboxes(boolean set) {
	  showCheckbox = set;
  }
  
  @SuppressLint("NewApi")
@Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    // Each map must have a "selected" key, as the loader sets it, because it is read without a
    // null check below.
    final HashMap<String,String> thisAd = ads.get(position);
    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = context.getLayoutInflater();
      rowView = inflater.inflate(R.layout.saved_ads_list_item, null);
      // configure view holder
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.tvId = (TextView) rowView.findViewById(R.id.tvId);
      viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
      viewHolder.tvCity = (TextView) rowView.findViewById(R.id.tvCity);
      viewHolder.tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
      viewHolder.ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
      viewHolder.cb = (CheckBox) rowView.findViewById(R.id.cbSelected);
      viewHolder.rlItem = (RelativeLayout) rowView.findViewById(R.id.rlItem);
            
      rowView.setTag(viewHolder);
    }///End of viewHolder pattern
    // fill data
    ViewHolder holder = (ViewHolder) rowView.getTag();
    holder.tvPrice.setText(thisAd.get("price"));
    holder.tvCity.setText(thisAd.get("city"));
    // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
    holder.tvTitle.setText(Html.fromHtml(thisAd.get("title")));
    holder.tvId.setText(thisAd.get("id"));
    
    // set the image properly for each cell
    String imgSrc = thisAd.get("photo");
    // Without a photo the placeholder is set explicitly. Otherwise a recycled row would keep the
    // previous ad's image.
    if (imgSrc!=null && imgSrc.length()>0) {
	  App.imageLoader.DisplayImage(imgSrc, holder.ivThumb);
    }
    else {
	  holder.ivThumb.setImageResource(R.drawable.no_image);
    }
    
    
    if (showCheckbox) holder.cb.setVisibility(View.VISIBLE);
	else holder.cb.setVisibility(View.GONE);
    
    // set the right color for each element according to the selected or not selected
    if (thisAd.get("selected").equals("1")) {
      holder.cb.setChecked(true);
      holder.rlItem.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
    }
    else {
      holder.cb.setChecked(false);
      holder.rlItem.setBackgroundColor(context.getResources().getColor(R.color.white));
    }
    
    return rowView;
  }
  
  /**
   * Holds the child views of one row, so they are looked up once per inflated view.
   */
  static class ViewHolder {
	  public TextView tvId;
	  public TextView tvCity;
	  public TextView tvTitle;
	  public TextView tvPrice;
	  public ImageView ivThumb;
	  public CheckBox cb;
	  public RelativeLayout rlItem;
  }
} // end class
