/*
 * Builds the rows of an ad list in one of three layouts, read once from App.getAdsListLayout():
 * layouts 0 and 2 put one ad on a line, and layout 1 puts two side by side. It inserts one shared
 * advertising view at a fixed interval k, which is 8 for layout 1 and 16 otherwise. getCount adds
 * those inserted lines to the ad lines, and getView maps each list position back to an index in
 * ads by subtracting the inserted lines before it. Rows keep their child views in a ViewHolder
 * tag, and in the two-per-line layout each half opens AdDetails for the ad whose id it shows.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ListView adapter to display ads
 */
public class AdsAdapter extends ArrayAdapter<HashMap<String, String>> {

	/**
	 * Used to inflate rows, load resources and start AdDetails.
	 */
	private final Activity context;
	private final ArrayList<HashMap<String, String>> ads;
	/**
	 * The same view instance is returned for every inserted position.
	 */
	private LinearLayout adViewLayout;
	/**
	 * layoutPref is fixed at construction; k is the number of ad lines between inserted views.
	 */
	private int layoutPref,k= 16;
	private View.OnClickListener clickLayout;
	
	public AdsAdapter(Activity context, ArrayList<HashMap<String, String>> adslist,LinearLayout ad) {
		super(context, R.layout.ads_list_item, adslist);
		this.context = context;
		this.ads = adslist;
		this.adViewLayout = ad;
		layoutPref = App.getAdsListLayout();	
		
		// Layout 1 uses the smaller interval because each of its lines already holds two ads.
		if (layoutPref==1) k = 8; else k = 16;
		
		// shared by both containers of a grid line; the clicked one
		// is found by the id view it holds
		clickLayout = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// v is rlOne or rlTwo, and findViewById searches only inside it, so only the id
				// view of the clicked half is found.
				TextView clickedId = (TextView) v.findViewById(R.id.tvId);
				if (clickedId==null) {
					// try for the other one
					clickedId = (TextView) v.findViewById(R.id.tvId2);
				}
				
				if (clickedId!=null) {
					
					String pid = clickedId.getText().toString();
					Intent in = new Intent (App.getAppContext(), AdDetails.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", pid);
					bundle.putBoolean("myAds", false);
					in.putExtras(bundle);
					context.startActivity(in);
					
				}
				
			}
		};
		
	}
	
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		
		// every k-th line (after the first ad line, every (k+1)-th) shows the ad view
		if (((position > k*2) && (position%(k+1) == k)) || (position == k)) {
			
			// With k = 16 the view appears at positions 16, 33, 50 and so on. Position 16 matches
			// the equality test, and 33 and 50 leave remainder 16 when divided by 17, so 16 ad
			// lines sit between any two inserted views.
			rowView = adViewLayout;
			
		} else {
			// A recycled LinearLayout, which includes the shared inserted view, is replaced by a
			// fresh inflate, so ad data is never bound onto the inserted view.
			if (rowView == null || rowView instanceof LinearLayout) {
				LayoutInflater inflater = context.getLayoutInflater();
				switch (layoutPref) {
				case 0: rowView = inflater.inflate(R.layout.ads_list_item, null); break;
				case 1: rowView =  inflater.inflate(R.layout.ads_list_item_gridtwo, null); break;
				case 2: rowView =  inflater.inflate(R.layout.ads_list_item_gridone, null); break;
				}
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvId = (TextView) rowView.findViewById(R.id.tvId);
				viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
				viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
				viewHolder.tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);		
				viewHolder.ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
				viewHolder.ivDelivery = (ImageView) rowView.findViewById(R.id.ivDelivery);
				
				// The second-half views exist only in the two-per-line layout; in the other
				// layouts these holder fields stay null.
				if (layoutPref==1) {
					
					viewHolder.rlOne = (RelativeLayout) rowView.findViewById(R.id.rlOne);
					viewHolder.rlTwo = (RelativeLayout) rowView.findViewById(R.id.rlTwo);
					viewHolder.tvId2 = (TextView) rowView.findViewById(R.id.tvId2);
					viewHolder.tvTitle2 = (TextView) rowView.findViewById(R.id.tvTitle2);
					viewHolder.tvDate2 = (TextView) rowView.findViewById(R.id.tvDate2);
					viewHolder.tvPrice2 = (TextView) rowView.findViewById(R.id.tvPrice2);		
					viewHolder.ivThumb2 = (ImageView) rowView.findViewById(R.id.ivThumb2);
					viewHolder.ivDelivery2 = (ImageView) rowView.findViewById(R.id.ivDelivery2);
					
				}
				
				rowView.setTag(viewHolder);
			}
			
			ViewHolder holder = (ViewHolder) rowView.getTag();

			HashMap<String,String> thisAd = new HashMap<String,String>();
			HashMap<String,String> thisAd2 = new HashMap<String,String>();
			
			//compute current position taking into account the spacing for ads
			int curr = 0;
			if (position<k) curr = position;
			else {
				// Subtracts the inserted lines above this position. With k = 16, position 34 has
				// 34/17 = 2 of them, so it shows ad 32. With k = 8 in layout 1, position 10 gives
				// 10 - 1 = 9, which the next step doubles to ads 18 and 19.
				curr = position - position/(k+1) ;
			}
			// if quad view, multiply by 2 because 2 ads per line
			if (layoutPref==1) curr *= 2;
			
			
			Log.d("pos position_computed current", position+" "+(position>=k?position-position/(k+1):position)+" "+curr);

			try {
				// An index past the end of ads is caught and leaves the map empty. In layout 1
				// this is how an odd last ad leaves thisAd2 empty.
				thisAd = ads.get(curr);
				if (layoutPref==1) thisAd2 = ads.get(curr+1);
			} catch (Exception e) {}

			holder.tvPrice.setText(thisAd.get("pret_display"));
			holder.tvDate.setText(thisAd.get("data"));
			holder.tvId.setText(thisAd.get("id"));
			holder.tvTitle.setText(Html.fromHtml(thisAd.get("titlu")));
			
			
			//livrare
			if ( (thisAd.get("has_courier")!=null) && (!thisAd.get("has_courier").equals("false")) ) {
				if (layoutPref!=0) {
					holder.ivDelivery.setImageDrawable(context.getResources().getDrawable(R.drawable.livrare_green));
				} else {
					holder.ivDelivery.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_new));
				}
				
				holder.ivDelivery.setVisibility(View.VISIBLE);
			} else {
				if ( (thisAd.get("has_courier_blue")!=null) && (thisAd.get("has_courier_blue").equals("1")) ) {
					if (layoutPref!=0) {
						holder.ivDelivery.setImageDrawable(context.getResources().getDrawable(R.drawable.livrare_blue));
					} else {
						holder.ivDelivery.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_new_blue));
					}
					
					holder.ivDelivery.setVisibility(View.VISIBLE);			
				} else {
					holder.ivDelivery.setVisibility(View.GONE);			
				}
			}
			
			//promovat
			if ( (thisAd.get("is_promoted")!=null) && (thisAd.get("is_promoted").equals("1")) ) {
				// Promoted ads replace the title set above with one that has the promo image in
				// front.
				SpannableString formattedSpan = formatStyles(thisAd.get("titlu"));
				holder.tvTitle.setText(formattedSpan, TextView.BufferType.SPANNABLE);
			} else {
				holder.tvTitle.setText(Html.fromHtml(thisAd.get("titlu")));
			}
			
			String imgSrc = null;
			// thumbnail
			if (layoutPref==0) {
				// Layout 0 uses the "src" image and the grid layouts use "src_grid"; a missing or
				// empty address shows the no_image placeholder.
				imgSrc = thisAd.get("src");
			} else imgSrc = thisAd.get("src_grid");
			if ((imgSrc!=null) && (imgSrc.length()>0)) {
				
				App.imageLoader.DisplayImage(imgSrc, holder.ivThumb);
			} else holder.ivThumb.setImageResource(R.drawable.no_image);
			
			if (layoutPref==1) {
				// The last line of an odd number of ads has no second ad: that half stays blank.
				holder.rlTwo.setVisibility(thisAd2.isEmpty() ? View.INVISIBLE : View.VISIBLE);
				// Only the two-per-line layout gets click handling here, with one listener shared
				// by both halves.
				holder.rlOne.setOnClickListener(clickLayout);
				holder.rlTwo.setOnClickListener(clickLayout);
			}
			if (layoutPref==1 && !thisAd2.isEmpty()) {
				// The second half repeats the first half's binding, using the ad at curr + 1 and
				// always the grid image.
				holder.tvPrice2.setText(thisAd2.get("pret_display"));
				holder.tvDate2.setText(thisAd2.get("data"));
				holder.tvId2.setText(thisAd2.get("id"));
				holder.tvTitle2.setText(Html.fromHtml(thisAd2.get("titlu")));
				
				//livrare
				if ( (thisAd2.get("has_courier")!=null) && (!thisAd2.get("has_courier").equals("false")) ) {
					
					if (layoutPref!=0) {
						holder.ivDelivery2.setImageDrawable(context.getResources().getDrawable(R.drawable.livrare_green));
					} else {
						holder.ivDelivery2.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_new));
					}

					
					holder.ivDelivery2.setVisibility(View.VISIBLE);
				} else {
					if ( (thisAd2.get("has_courier_blue")!=null) && (thisAd2.get("has_courier_blue").equals("1")) ) {
						if (layoutPref!=0) {
							holder.ivDelivery2.setImageDrawable(context.getResources().getDrawable(R.drawable.livrare_blue));
						} else {
							holder.ivDelivery2.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_new_blue));
						}
						
						holder.ivDelivery2.setVisibility(View.VISIBLE);			
					} else {
						holder.ivDelivery2.setVisibility(View.GONE);			
					}
				}
				
				//promovat
				if ( (thisAd2.get("is_promoted")!=null) && (thisAd2.get("is_promoted").equals("1")) ) {

					SpannableString formattedSpan = formatStyles(thisAd2.get("titlu"));
					holder.tvTitle2.setText(formattedSpan, TextView.BufferType.SPANNABLE);
					
				} else {
					holder.tvTitle2.setText(Html.fromHtml(thisAd2.get("titlu")));
				}
				
				// thumbnail
				imgSrc = thisAd2.get("src_grid");
				if ((imgSrc!=null) && (imgSrc.length()>0)) {
					
					App.imageLoader.DisplayImage(imgSrc, holder.ivThumb2);
				} else holder.ivThumb2.setImageResource(R.drawable.no_image);
			}
		
		}
		
		return rowView;
	}
	
	// number of lines: ad lines (two ads per line in the grid layout) plus one ad view every k lines
	public int getCount() {
		if (ads!= null) {
			// Reads the layout preference again on every call, whereas getView uses the value
			// captured in the constructor.
			if (App.getAdsListLayout()==1) {
				//layout current
				int lungime = ads.size();
				// With k = 8, 20 ads give 10 lines plus 1 ad line, 11 in all. In the list layout,
				// 32 ads with k = 16 give 34 lines.
				// An odd count ends with a line holding one ad.
				int half = (lungime + 1) / 2;
				return (half + half/k);  
			} else {
				// For one ad per line the sum is n lines plus n/k inserted ones.
				return  (ads.size() + ads.size()/k);
			}
		} else return 0;
		
	}
	
	
    /**
     * Prefixes the title with the promo string, then covers that prefix with an ImageSpan of
     * promo31, so the badge is drawn where the text would be. The title goes in as plain text, not
     * through Html.fromHtml as it does for other ads.
     */
    private SpannableString formatStyles(String titlu) {
            
            // Formatez stringul ce va folosi diferite stiluri
            SpannableString formattedSpan = new SpannableString(context.getResources().getString(R.string.promo)+" "+titlu);
            
            // Definesc Drawable ce va fi folosit in locul textului promo
            // Aici setez bounds pentru a avea marginile corecte
            Drawable d = context.getResources().getDrawable(R.drawable.promo31);
            // An ImageSpan draws the drawable within its bounds, so the bounds must be set for the
            // image to have a size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Aici definesc clasa SPAN (DynamicDrawableSPAN) si o aplic formattedSpan 
            formattedSpan.setSpan(new ImageSpan(d,ImageSpan.ALIGN_BOTTOM), 0, context.getResources().getString(R.string.promo).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

           
            return formattedSpan;
    }
	
	/**
	 * Tagged onto each inflated row, so rebinding a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView tvId;
		public TextView tvTitle;
	    public TextView tvDate;
	    public TextView tvPrice;
		public ImageView ivThumb;
		public ImageView ivDelivery;
		
		// used for 2 ads per line grid
		public RelativeLayout rlOne;
		public RelativeLayout rlTwo;
		public TextView tvId2,tvTitle2,tvDate2,tvPrice2;
		public ImageView ivThumb2,ivDelivery2;

	}
		
}
