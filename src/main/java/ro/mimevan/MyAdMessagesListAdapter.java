/*
 * Binds each discussion map from MyAdMessagesList into a conversation row. Views are inflated only
 * when no recycled row is given, and they are cached in a ViewHolder stored as the view's tag.
 * Each getView call then rewrites every field and visibility from the map, because the row may
 * have shown another discussion before. The map keys "new", "deleted_by_initiator" and
 * "deleted_by_owner" must be non-null, since they are compared with equals.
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

public class MyAdMessagesListAdapter extends ArrayAdapter<HashMap<String, String>> {
	private final Activity context;
	/**
	 * The same list the activity fills and clears; this adapter sees those changes after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<HashMap<String, String>> messages;
	/**
	 * Caches the row's child views, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		  public TextView tvName;
		  public TextView tvDate;
		  public TextView tvMessage;
		  public TextView tvInitials;
		  public TextView tvId;
		  public TextView tvNoNew;
		  public TextView tvInitiator;
		  public TextView tvOthersName;
		  public ImageView ivThumb;
		  public View disabledView;
	}

	public MyAdMessagesListAdapter(Activity context, ArrayList<HashMap<String, String>> messages) {
		super(context, R.layout.my_ad_messages_list_item, messages);
		this.context = context;
		this.messages = messages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.my_ad_messages_list_item, null);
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
			
			// Mark a message as deleted
			viewHolder.disabledView = rowView.findViewById(R.id.disabledView);
			
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		HashMap<String, String> thisMes = messages.get(position);
		holder.tvName.setText(thisMes.get("name"));
		
		// "0" hides the unread badge; any other value is shown as the badge text, so "3" displays
		// 3.
		if (thisMes.get("new").equals("0")) holder.tvNoNew.setVisibility(View.GONE);
		else {
			holder.tvNoNew.setText(thisMes.get("new"));
			holder.tvNoNew.setVisibility(View.VISIBLE);
		}		
		
		holder.tvInitials.setText(thisMes.get("initials"));
		holder.tvMessage.setText(thisMes.get("message"));
		holder.tvDate.setText(thisMes.get("date"));
		
		// The activity's item click reads tvId, tvInitiator and tvOthersName back from the row
		// view to fill the Message intent extras.
		holder.tvId.setText(thisMes.get("ad_id"));
		holder.tvInitiator.setText(thisMes.get("initiator"));
		holder.tvOthersName.setText(thisMes.get("name"));
		
		String imgSrc = thisMes.get("photo");
		// A non-empty photo URL replaces the initials badge; otherwise the initials get a rounded
		// background in the discussion's color.
		if (imgSrc != null && imgSrc.length() > 0) {
		ImageLoader loader = new ImageLoader(App.getAppContext(), true);
		loader.DisplayImage(imgSrc, holder.ivThumb);
        	holder.tvInitials.setVisibility(View.GONE);
    		holder.ivThumb.setVisibility(View.VISIBLE);
        }
        else {
	        GradientDrawable gdDefault = new GradientDrawable();
	        try {  
	        	// A missing or unparsable color is ignored, and the drawable keeps its default
	        	// fill.
	        	gdDefault.setColor(Color.parseColor(thisMes.get("color")));
	        } catch(Exception e) {}

	        gdDefault.setCornerRadius(10);  
	        gdDefault.setStroke(0, R.color.white); 
			holder.tvInitials.setBackgroundDrawable(gdDefault);
    		holder.tvInitials.setVisibility(View.VISIBLE);
    		holder.ivThumb.setVisibility(View.GONE);
        } 
        
		// Mark a message as deleted
		if (thisMes.get("deleted_by_initiator").equals("1") || thisMes.get("deleted_by_owner").equals("1")) {
			holder.disabledView.setVisibility(View.VISIBLE);
		} else holder.disabledView.setVisibility(View.GONE);

		return rowView;
	}
}
