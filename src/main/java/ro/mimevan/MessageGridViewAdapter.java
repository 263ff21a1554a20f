/*
 * Supplies a GridView with square thumbnails from a list of preview URLs, loading each through
 * Picasso at a fixed square size and showing a spinner until that load succeeds or fails. Message
 * creates one for each image message, passing the cell width and a placeholder colour.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageGridViewAdapter extends BaseAdapter {
    private Activity mContext;
    private ArrayList<String> urls;
    /**
     * Colour resource id used as both the placeholder and the error image.
     */
    private int color;
    /**
     * Side length in pixels, used for the minimum size and for resizing.
     */
    private int width;
    
    public MessageGridViewAdapter(Activity c, ArrayList<String> urls, int color, int width) {   	
        mContext = c;
        this.urls = urls;
        this.color = color;
        this.width = width;
    }

    public int getCount() {
        return urls.size();
    }

    public String getItem(int position) {
        return urls.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	String current = urls.get(position);
        // Recycled cells reuse their holder, so inflation and minimum sizing happen only once per
        // cell.
        if(convertView == null) {  
            convertView = mContext.getLayoutInflater().inflate(R.layout.simple_image_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.ivThumb = (SquareImageView) convertView.findViewById(R.id.ivThumb);        
            viewHolder.ivThumb.setMinimumHeight(width);
            viewHolder.ivThumb.setMinimumWidth(width);
            viewHolder.spinner = (ProgressBar)convertView.findViewById(R.id.loading);
            convertView.setTag(viewHolder);
        }
        
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        if(current != null){
            holder.spinner.setVisibility(View.VISIBLE);
        	
        	// skipMemoryCache stops Picasso from serving or storing the image in its memory cache;
        	// resize with centerInside fits the whole image inside the width by width square, and
        	// the spinner is hidden on success and on error.
        	Picasso.with(mContext).load(current).skipMemoryCache().placeholder(color).error(color).resize(width, width).centerInside().into(holder.ivThumb, new Callback.EmptyCallback() {
				 
        		@Override public void onSuccess() {
        			holder.spinner.setVisibility(View.GONE);
        		}

				@Override
				public void onError() {
					holder.spinner.setVisibility(View.GONE);
				}
			});
        }
        
        return convertView;
    }

    
    static class ViewHolder {
    	public ProgressBar spinner;
        public SquareImageView ivThumb;
    }
}
