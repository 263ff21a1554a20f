/*
 * Shows the conversations received for one of the user's ads, identified by the "id" extra, in a
 * pull-to-refresh list under a header that summarises the ad. initialize wires the views and binds
 * MyAdMessagesListAdapter to the messages list, which the activity then changes in place.
 * newRequest asks the server for the chat data under callback id 1; onPreExecuteTask shows the
 * connection warning and the optional dialog, and onTaskCompleted parses the reply into row maps
 * and redraws. The showDialog and clearList flags must be set before each newRequest call because
 * both callbacks read them. Opening a conversation records its index in App fields that onResume
 * uses when the user returns.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdMessagesList extends BaseActivity implements OnClickListener, OnTaskCompleted{
	/**
	 * Request parameters, rebuilt by every newRequest call; the LinkedHashMap keeps insertion
	 * order.
	 */
	LinkedHashMap<String, String> params;
	RelativeLayout rlHeader, rlListHeader;
	PullToRefreshListView lv;
	ListView thisLv;
	ListAdapter adapter;
    String adId;
    /**
     * showDialog decides whether onPreExecuteTask shows the loading dialog; clearList decides
     * whether onTaskCompleted empties messages before adding the reply, and whether it restores
     * the old scroll position or jumps back near the top.
     */
    boolean showDialog = true, clearList = true;
    /**
     * Row data shared with the adapter: each map holds one discussion's string fields, keyed as in
     * onTaskCompleted. initialize replaces this instance before creating the adapter, so the
     * adapter and this field refer to the same list.
     */
    ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();

    
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// App.notifier is raised when a row's data changed while another screen was open. The
		// refresh and the reset of the flag and both positions happen only when the adapter has
		// rows, so the same deletion is not applied twice.
		if (App.notifier) {		
			if (adapter != null && !adapter.isEmpty()) {
				if (App.deleteMessagePosition > -1 && !messages.isEmpty()) {
					try {
					// A failed removal, such as an index past the end of the list, is swallowed
					// and the refresh still runs.
					messages.remove(App.deleteMessagePosition);
				} catch (Exception e) {}				
			}
			((BaseAdapter) adapter).notifyDataSetChanged();
			App.notifier = false;
			App.messagePosition = -1;
			App.deleteMessagePosition = -1;
			}
		}	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(null, R.string.loading);
        setContentView(R.layout.my_ad_messages_list);
        initTermsChanged();
        
        initialize();
        
        EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Messages List").build());

        // PULL TO REFRESH ---------------------------------------------------------- 
        lv.setOnRefreshListener(new OnRefreshListener<ListView>() {
    		@Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
            		// A pull replaces the whole list and relies on the pull-to-refresh indicator
            		// instead of the loading dialog.
            		clearList = true;
            		showDialog = false;
            		newRequest();
            }
        }); 

        lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Open the selected conversation --------------------------------------
				TextView clickedId = (TextView) v.findViewById(R.id.tvId);
				if (clickedId != null) {		
				Intent in = new Intent(getApplicationContext(), Message.class);
	            in.putExtra("id", clickedId.getText().toString());
	            in.putExtra("initiator", ((TextView) v.findViewById(R.id.tvInitiator)).getText().toString());
	            in.putExtra("title", ((TextView) v.findViewById(R.id.tvOthersName)).getText().toString());
	            
	            // The click position counts two rows before the first message, so subtracting 2
	            // gives the index into messages. For example, position 2 maps to messages[0], and
	            // positions 0 and 1 store -1.
	            App.messagePosition = (position-2 >= 0) ? position-2 : -1;
				
	            startActivity(in);
	            // The conversation is read: onResume redraws the row without its unread mark.
	            if (v.findViewById(R.id.tvNoNew).getVisibility() == View.VISIBLE) {
	            	// Uses the same two-row offset, so position 3 updates messages[1].
	            	messages.get(position - 2).put("new", "0");
	            	App.notifier = true;
	            }
			}}

        });   
        
        // The first load clears the list and shows the loading dialog.
        clearList = true;
        showDialog = true;
		newRequest();	
    }

	private void initialize () {
		// The launching intent must carry extras with an "id" string; a null getExtras() here
		// throws a NullPointerException.
		adId = getIntent().getExtras().getString("id");
		
		// Clears positions left in App by an earlier visit, so onResume does not apply them to
		// this list.
		App.deleteMessagePosition = -1;
		App.messagePosition = -1;
        
        
		messages = new ArrayList<HashMap<String, String>>();
		
		lv = (PullToRefreshListView) findViewById(R.id.lvMyAdMessagesList);
		thisLv = lv.getRefreshableView();
		// The ad summary is added as a list header, so it scrolls with the rows and shifts item
		// positions. Its clicks go to this activity's onClick.
		rlListHeader = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.my_ad_messages_list_header, null);
		rlListHeader.setOnClickListener(this);
		thisLv.addHeaderView(rlListHeader);
		
        adapter = new MyAdMessagesListAdapter(this, messages);
        thisLv.setAdapter(adapter);
        
		ImageButton ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});  
	}
	
	private void newRequest () {
		// Each request gets a fresh map holding only the ad id. Callback id 1 routes the reply to
		// case 1 of onPreExecuteTask and onTaskCompleted.
		params = new LinkedHashMap<String, String>();
		params.put("ad_id", adId);
		server.getChat(params, this, 1);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onTaskCompleted(int id, Object responseObject) {
		switch (id) {
		case 1:
			// On a full reload the old rows are dropped and the adapter is told at once, before
			// parsing begins.
			if (clearList) {
				messages.clear();
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
			String resChat = (String) responseObject;
			// The first visible row and its pixel offset are captured before the rows change, so
			// an appending load can restore the scroll position with setSelectionFromTop.
			int index = thisLv.getFirstVisiblePosition();
            View v = thisLv.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop());
			JSONObject resJSON = new JSONObject();
			try {				
				resJSON = new JSONObject(resChat);
				// The title gets a count only when "total" is present and non-zero. For example,
				// total 7 gives the messages string followed by " (7)".
				if (resJSON.optInt("total", 0) != 0)
					((TextView) findViewById(R.id.title)).setText(getString(R.string.messages) + " (" + resJSON.optInt("total") + ")");
				JSONObject data = resJSON.getJSONObject("data");
				((TextView) findViewById(R.id.tvTitle)).setText(data.optString("title", ""));
				((TextView) findViewById(R.id.tvPrice)).setText(data.optString("price_combined", ""));
				App.imageLoader.DisplayImage(data.optString("first_image"), (ImageView) findViewById(R.id.ivThumb));

				// List with all the "Messages" --------------------------------------------
				JSONArray discussions = resJSON.getJSONArray("discussions");
				int discsNo = discussions.length();
				for(int i = 0; i < discsNo; i++) {
					JSONObject c = discussions.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject head = c.getJSONObject("head");
					map.put("id", head.optString("id"));
					map.put("date", head.optString("time"));
					map.put("initials", head.optString("initials"));
					map.put("color", head.optString("color"));
					// ad_id comes from the ad object, not from the discussion, so every row
					// carries the same value.
					map.put("ad_id", data.optString("id"));
					map.put("initiator", head.optString("initiator"));
					map.put("message", head.optString("text"));
					map.put("name", head.optString("users_name"));
					// "new", "deleted_by_initiator" and "deleted_by_owner" default to "0" because
					// the adapter calls equals on them, which would fail on null.
					map.put("new", head.optString("new", "0"));
					map.put("photo", head.optString("photo"));
					map.put("deleted_by_initiator", head.optString("deleted_by_initiator", "0"));
					map.put("deleted_by_owner", head.optString("deleted_by_owner", "0"));
					messages.add(map);
				}
	        } catch (JSONException e) {
	            e.printStackTrace();
	            App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
	        }	
				
    		((BaseAdapter) adapter).notifyDataSetChanged();
    		// With no rows, the list temporarily uses a one-row ArrayAdapter that shows the
    		// no-messages text. The else branch sets the real adapter back, because an earlier
    		// empty reply may have replaced it.
    		if (adapter.isEmpty()) {//handle the empty list
    			ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.one_item_listview,	new String[]{getResources().getString(R.string.no_messages)});
    			thisLv.setAdapter(adp);
    			lv.onRefreshComplete();
    		} else {
    	        thisLv.setAdapter(adapter);
    			// An appending load keeps the user's place; a full reload jumps to position 1.
    			if (!clearList) thisLv.setSelectionFromTop(index,top);
    			else thisLv.setSelection(1);
    	        lv.onRefreshComplete();
    		}	
    		dismissDialog();
			break;
		}		
	}

	@Override
	public void onPreExecuteTask(int callbackId) {
		switch (callbackId) {
		case 1:
			// This only warns with a toast; nothing in this method stops the request.
			if ( ! App.checkInternetConnection())
				Toast.makeText(this ,  getString(R.string.connection), Toast.LENGTH_LONG).show();

			if (showDialog) showDialog (null, R.string.loading);
			break;			
		}		
	}
	
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		// Reached through the list header, whose click listener is this activity. It opens the
		// ad's details with myAds set to true.
		case R.id.rlHeader:
			Intent in = new Intent(getApplicationContext(), AdDetails.class);
			Bundle b = new Bundle();
			b.putString("id", adId);
			b.putBoolean("myAds", true);
			in.putExtras(b);
			startActivity(in);     
		break;
		}		
	}

	
}
