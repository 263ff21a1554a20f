/*
 * Binds the user's ads to expandable rows and wires each row's buttons. Each ad is a string map;
 * its "stats" entry holds a JSON string whose views, phone and email counts are shown with
 * singular or plural labels. The single index App.currentOpenedAd decides which row is drawn
 * expanded, so at most one row is open. The click listeners capture the row's map and open
 * MyAdMessagesList or AdDetails, start a share chooser with analytics tags, or fill and show the
 * activity's llActions footer. The share and actions buttons cast the context to MyAdsList, so the
 * adapter must be created by that activity.
 */
package ro.mimevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyAdsAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Activity context;
	/**
	 * The same list passed to the ArrayAdapter superclass; the messages listener edits its entries
	 * in place.
	 */
	private final ArrayList<HashMap<String, String>> ads;
	/**
	 * Static, so every adapter instance shares it, and each share click replaces it.
	 */
	public static ATTag attag = null;
	public int REQUIRED_WIDTH;
	
	static class ViewHolder {
		  public TextView tvId;
		  public TextView tvTitle;
		  public TextView tvDate;
		  public TextView tvPrice;
		  public TextView tvViews;
		  public TextView tvPhoneViews;
		  public TextView tvAvailability;
		  public TextView tvNoNew;
		  public TextView tvNoNew2;
		  public TextView tvView;
		  public TextView tvActions;
		  public TextView tvShare;
		  public TextView tvMessages;
		  public ImageView ivThumb;
		  public ImageView ivArrow;
		  public ImageView ivUpDown;
		  public RelativeLayout rlItemNotOpened;
		  public FrameLayout flMessages;
		  public LinearLayout llItemOpened;
		  public LinearLayout llActions;
		  public View vSeparator;
	}

	public MyAdsAdapter(Activity context, ArrayList<HashMap<String, String>> adslist) {
		super(context, R.layout.my_ads_list_item, adslist);
		this.context = context;
		this.ads = adslist;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.my_ads_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvId = (TextView) rowView.findViewById(R.id.tvId);
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			viewHolder.tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
			viewHolder.ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
			viewHolder.tvViews = (TextView) rowView.findViewById(R.id.tvViews);
			viewHolder.tvPhoneViews = (TextView) rowView.findViewById(R.id.tvPhoneViews);
			viewHolder.tvAvailability = (TextView) rowView.findViewById(R.id.tvAvailability);
			viewHolder.tvNoNew = (TextView) rowView.findViewById(R.id.tvNoNew);
			viewHolder.tvNoNew2 = (TextView) rowView.findViewById(R.id.tvNoNew2);
			viewHolder.tvView = (TextView) rowView.findViewById(R.id.tvView);
			viewHolder.tvActions = (TextView) rowView.findViewById(R.id.tvActions);
			viewHolder.tvShare = (TextView) rowView.findViewById(R.id.tvShare);
			viewHolder.ivArrow = (ImageView) rowView.findViewById(R.id.ivArrow);
			viewHolder.ivUpDown = (ImageView) rowView.findViewById(R.id.ivUpDown);
			viewHolder.rlItemNotOpened = (RelativeLayout) rowView.findViewById(R.id.rlItemNotOpened);
			viewHolder.flMessages = (FrameLayout) rowView.findViewById(R.id.flMessages);
			viewHolder.llItemOpened = (LinearLayout) rowView.findViewById(R.id.llItemOpened);
			viewHolder.llActions = (LinearLayout) rowView.findViewById(R.id.llActions);
			viewHolder.tvMessages = (TextView) rowView.findViewById(R.id.tvMessages);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		final HashMap<String, String> thisAd = ads.get(position);
		// A missing or malformed "stats" string leaves an empty object, so every count below falls
		// back to its default.
		JSONObject stats = new JSONObject();
		try {
			stats = new JSONObject(thisAd.get("stats"));
		} catch(Exception e) {}
		
		holder.tvPrice.setText(thisAd.get("nice_price"));
		holder.tvDate.setText(thisAd.get("nice_data"));
		holder.tvTitle.setText(Html.fromHtml(thisAd.get("title")));

		holder.tvId.setText(thisAd.get("id"));
		// The defaults are "0 zile" for validity and "0" for each count.
		holder.tvAvailability.setText("Valabil " + stats.optString("valability", "0 zile"));
		// The label is singular only when the count string is exactly "1". For example, views "1"
		// gives "1 Vizualizare" and "4" gives "4 Vizualizari"; the phone and email lines follow
		// the same rule.
		holder.tvViews.setText(stats.optString("views", "0") + " " + 
				(stats.optString("views", "0").equals("1") ? "Vizualizare" : "Vizualizari"));
		holder.tvPhoneViews.setText(stats.optString("phone", "0") + " " +							// Afisari telefon
				(stats.optString("phone", "0").equals("1") ? "Afisare" : "Afisari") + " telefon");
		holder.tvMessages.setText(stats.optString("email", "0") + " " +										//Mesaje
				(stats.optString("email", "0").equals("1") ? "Mesaj" : "Mesaje"));
		
		// A non-empty notification string appears in both badges; null or empty hides both.
		if (thisAd.get("notification") != null && thisAd.get("notification").length() != 0) {
			holder.tvNoNew.setText(thisAd.get("notification"));
			holder.tvNoNew2.setText(thisAd.get("notification"));
			holder.tvNoNew.setVisibility(View.VISIBLE);
			holder.tvNoNew2.setVisibility(View.VISIBLE);
		} else {
			holder.tvNoNew.setVisibility(View.GONE);
			holder.tvNoNew2.setVisibility(View.GONE);
		}	
		String imgSrc = thisAd.get("thumb_src");
		if (imgSrc != null && imgSrc.length() > 0) {
			App.imageLoader.DisplayImage(imgSrc, holder.ivThumb);
        } else {
        	// Set explicitly, so a recycled row does not keep the previous ad's image.
        	holder.ivThumb.setImageResource(R.drawable.no_image);       
        }
		// Only the row whose position equals App.currentOpenedAd is drawn expanded, with the up
		// arrow and action bar; every other row is collapsed. Changing that index and refreshing
		// the adapter therefore moves the expansion.
		if (App.currentOpenedAd == position) {
			holder.ivUpDown.setImageResource(R.drawable.arrow_up);
			holder.llItemOpened.setVisibility(View.VISIBLE);
			holder.rlItemNotOpened.setVisibility(View.GONE);
			holder.ivArrow.setVisibility(View.VISIBLE);
			holder.llActions.setVisibility(View.VISIBLE);
		} else {
			holder.ivUpDown.setImageResource(R.drawable.arrow_down);
			holder.llItemOpened.setVisibility(View.GONE);
			holder.rlItemNotOpened.setVisibility(View.VISIBLE);
			holder.ivArrow.setVisibility(View.GONE);
			holder.llActions.setVisibility(View.GONE);
		}
		// Listeners are replaced on every bind, so each one captures the current row's map and
		// position rather than those of the ad the recycled view showed before.
		holder.flMessages.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, MyAdMessagesList.class);
				Bundle b = new Bundle();
				// This is the "id" extra that MyAdMessagesList reads in initialize.
				b.putString("id", thisAd.get("id"));
				in.putExtras(b);
				context.startActivity(in);	
				
				// Setting the entry to null makes the next bind hide both badges;
				// App.notifyMyAdsAdapter records that a redraw is due.
				if (thisAd.get("notification") != null && thisAd.get("notification").length() > 0) {
					ads.get(position).put("notification", null);
					App.notifyMyAdsAdapter = true;
				}
			}
		});		
		holder.tvView.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, AdDetails.class);
				Bundle b = new Bundle();
				b.putString("id", thisAd.get("id"));
				// These are the same extras that MyAdMessagesList's header sends to AdDetails.
				b.putBoolean("myAds", true);
				in.putExtras(b);
				context.startActivity(in);      
			}
		});
		holder.tvShare.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				((MyAdsList)context).footerOff(((MyAdsList)context).llActions);
				
				Intent sharingIntent = new Intent();   	
		    	sharingIntent.setAction(Intent.ACTION_SEND);   
		    	sharingIntent.setType("text/plain");
		    	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Recomandare anunt anunturi.example");
		    	sharingIntent.putExtra(Intent.EXTRA_TEXT, thisAd.get("title") + " - " + thisAd.get("url"));
		    	context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
				
				// Analytics go to two trackers after the chooser starts, and attag is initialised
				// again on every click.
				attag = ATTag.init(context, App.getSubdomain(), App.getSiteId(), "");
				ATParams atp = new ATParams();
				atp.setPage("Sent to friend");
				atp.setLevel2("8");
				atp.xt_sendTag();	
				EasyTracker.getInstance(context).send(MapBuilder.createAppView().set("&cd", "Sent to friend").build());
			}
		});		
		holder.tvActions.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
		    	((TextView)((MyAdsList)context).llActions.findViewById(R.id.tvId)).setText(thisAd.get("id"));
				((MyAdsList)context).footerOn(((MyAdsList)context).llActions, null);
			}
		});	
		return rowView;
	}
}
