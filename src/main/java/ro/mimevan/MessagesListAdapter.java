/*
 * Builds each row of the message list from the string maps in the list it was given, reusing
 * inflated rows through a ViewHolder kept in the row's tag. MessagesList changes that list in
 * place and calls notifyDataSetChanged, so getView always reads the current rows. The avatar is
 * the "photo" URL loaded by ImageLoader when one is present, and otherwise the initials on a
 * rounded background tinted from "color".
 */
package ro.mimevan;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	private final Activity context;
	/**
	 * This is the same list passed to the superclass, so the row count and getView stay in step
	 * while callers change it in place.
	 */
	private final ArrayList<HashMap<String,String>> messages;
	
	public MessagesListAdapter(Activity context, ArrayList<HashMap<String, String>> messages) {
		super(context, R.layout.messages_list_item, messages);
		this.context = context;
		this.messages = messages;
	}

	/**
	 * Caches the row's child views, so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView tvId, tvInitiator, tvOthersName, tvName, tvMessage, tvNoNew,
						tvDate, tvInitials, tvTitle, tvPrice;
		public ImageView ivThumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.messages_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvId = (TextView) rowView.findViewById(R.id.tvId);
			viewHolder.tvInitiator = (TextView) rowView.findViewById(R.id.tvInitiator);
			viewHolder.tvOthersName = (TextView) rowView.findViewById(R.id.tvOthersName);
			viewHolder.tvName = (TextView) rowView.findViewById(R.id.tvName);
			viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			viewHolder.tvInitials = (TextView) rowView.findViewById(R.id.tvInitials);
			viewHolder.ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
			viewHolder.tvMessage = (TextView) rowView.findViewById(R.id.tvMessage);
			viewHolder.tvNoNew = (TextView) rowView.findViewById(R.id.tvNoNew);
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
			rowView.setTag(viewHolder);
		}
		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		HashMap<String, String> thisMes = messages.get(position);
		
		holder.tvName.setText(thisMes.get("name"));
		
		//set number of new messages
		if(thisMes.get("new").equals("0")){
			holder.tvNoNew.setVisibility(View.GONE);
		}else{
			holder.tvNoNew.setText(thisMes.get("new"));
			holder.tvNoNew.setVisibility(View.VISIBLE);
		}
		holder.tvInitials.setText(thisMes.get("initials"));
		holder.tvMessage.setText(thisMes.get("message"));
		holder.tvDate.setText(thisMes.get("date"));
		// tvId receives the ad id, which the click handler in MessagesList reads and sends as the
		// "id" extra.
		holder.tvId.setText(thisMes.get("ad_id"));
		holder.tvInitiator.setText(thisMes.get("initiator"));
		holder.tvOthersName.setText(thisMes.get("name"));
		holder.tvPrice.setText(thisMes.get("price"));
		holder.tvTitle.setText(thisMes.get("title"));
		//populate image if it is
		String imgSrc = thisMes.get("photo");
		// Both branches set the visibility of both views, because a recycled row may still show
		// the other avatar style.
		if(imgSrc != null && imgSrc.length() > 0){
			//populate image
			ImageLoader imageLoader=new ImageLoader(App.getAppContext(), true);
			imageLoader.DisplayImage(imgSrc, holder.ivThumb);
			holder.ivThumb.setVisibility(View.VISIBLE);
			holder.tvInitials.setVisibility(View.GONE);
		}else{
			//use default background and initials
			GradientDrawable gdDefault = new GradientDrawable();
			// A missing or malformed color throws and is ignored, leaving the drawable without a
			// fill color.
			try{ gdDefault.setColor(Color.parseColor(thisMes.get("color")));}
			catch (Exception e) {	}
			// The radius is in pixels, because GradientDrawable does not scale it.
			gdDefault.setCornerRadius(10);
			gdDefault.setStroke(0, R.color.white);
			holder.tvInitials.setBackgroundDrawable(gdDefault);
			holder.tvInitials.setVisibility(View.VISIBLE);
			holder.ivThumb.setVisibility(View.GONE);
		}
		return rowView;
	}

}
