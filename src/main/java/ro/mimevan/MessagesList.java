/*
 * Shows a paged, pull-to-refresh list of conversations of one of two message types, which the user
 * switches with two tabs in the list header. Every load goes through newRequest, which asks the
 * server both for notification counts (callback id 2) and for one page of messages (callback id
 * 1). The server answers through onPreExecuteTask and onTaskCompleted. Each page is parsed into
 * string maps held in the messages list, which MessagesListAdapter renders, and clearList decides
 * whether a response replaces or extends that list. The App fields messagePosition,
 * deleteMessagePosition and notifier are shared with the Message screen, and onResume reads them
 * to drop or redraw a row.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesList extends BaseActivity implements View.OnClickListener, OnTaskCompleted{
	
	PullToRefreshListView lv;
	FrameLayout flLoading;
	LinearLayout llListHeader, rlMyAds, rlOthersAds;
	TextView tvForMyAds, tvOthersAds;
	
	ListAdapter adapter;
	/**
	 * firstTime skips the first onResume, because onCreate has already requested data. loadingMore
	 * is set in onPreExecuteTask and cleared on the result, so scrolling cannot start a second
	 * page request. showDialog controls the loading dialog. clearList makes the next result
	 * replace the list instead of appending to it.
	 */
	boolean firstTime = true, loadingMore = false, lastPage = false, showDialog = true, clearList = true;
	/**
	 * currentPage is 1-based and is sent as the "page" parameter. totalPages is only computed when
	 * page 1 arrives, at 20 messages per page.
	 */
	int currentPage = 1, totalPages;
	/**
	 * initialize replaces this list and then hands it to the adapter. After that the adapter reads
	 * the same instance, so it must be changed in place and not reassigned.
	 */
	ArrayList<HashMap<String,String>> messages = new ArrayList<HashMap<String,String>>(); 
	RelativeLayout rlLoading;
	LinkedHashMap<String,String> params;
	
	/**
	 * Holds the last scroll state, so onScroll loads more only while the user is actually
	 * scrolling and not on layout passes.
	 */
	private int mCurrentScrollState;
	/**
	 * This is the inner ListView, which takes the header, the footer and the adapter. lv only
	 * wraps it for pull-to-refresh.
	 */
	ListView thisLv;
	
	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes the badge counts are refreshed. If notifier was raised, any pending
		// deletion is applied and the rows are redrawn, so changes to "new" made on click become
		// visible.
		if(!firstTime){
			//check for new notifications
			server.getNotification(this, 2);
			if(App.notifier && adapter != null && !adapter.isEmpty()){
				//delete the message from the list
				if(App.deleteMessagePosition > -1 && !messages.isEmpty()){
					try{
						messages.remove(App.deleteMessagePosition);
					}catch (Exception e) {
						// position may be out of range
					}
				}
				//notify the adapter
				((BaseAdapter)adapter).notifyDataSetChanged();
				
				// The shared flags are reset so the same deletion or redraw is not applied again
				// on the next resume.
				App.notifier = false;
				App.messagePosition = -1;
				App.deleteMessagePosition = -1;
			}
		}else{
			firstTime = false;
		}	
	}
	
	//Google Analytics
	@Override
	public void onStart() {
		super.onStart();
		//Try to track
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		//Try to track
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Loading
		showDialog(null, R.string.loading);
		setContentView(R.layout.messages_list);
		//check for terms changed
		initTermsChanged();
		//use a function to initialize everything
		initialize();
		//Track the list activity
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Messages List").build());
		// Pull-to-refresh reloads page 1 into an emptied list without the dialog. onTaskCompleted
		// ends the pull indicator with onRefreshComplete.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				//When user pulls down call a new request
				clearList = true;
				showDialog = false;
				currentPage = 1;
				newRequest();
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the header and footer rows, so a request fires once the
				// footer comes into view. For example, with totalPages 3 and currentPage 3, the
				// footer spinner is only hidden.
				if(currentPage < totalPages){
					if(!loadingMore && (firstVisibleItem + visibleItemCount >= totalItemCount) && mCurrentScrollState != SCROLL_STATE_IDLE){
						rlLoading.setVisibility(View.VISIBLE);
						//Make request to get the next page of messages
						clearList = false;
						showDialog = false;
						// The page is advanced before the request. If parsing fails,
						// onTaskCompleted steps it back so the next scroll retries the same page.
						currentPage++;
						newRequest();
					}
				}else
					rlLoading.setVisibility(View.GONE);
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without tvId, such as header rows, are ignored. tvId holds the ad id set by
				// the adapter, so the "id" extra carries the ad id.
				TextView clickedId = (TextView) view.findViewById(R.id.tvId);
				if(clickedId != null){
					Intent in = new Intent(getApplicationContext(), Message.class);
					in.putExtra("id", clickedId.getText().toString());
					in.putExtra("initiator", ((TextView)view.findViewById(R.id.tvInitiator)).getText().toString());
					in.putExtra("title", ((TextView)view.findViewById(R.id.tvOthersName)).getText().toString());
					// the list has two header rows before the messages
					int pos = position - 2;
					// Example: position 2 becomes index 0 in messages, while positions 0 and 1
					// become -1.
					pos = (pos >= 0) ? pos : -1; 
					App.messagePosition = pos;
					startActivity(in);
					
					//set the new property of the message seen to "0"
					if( ((TextView)view.findViewById(R.id.tvNoNew)).getVisibility() == android.view.View.VISIBLE){
						// The row is marked read in the shared map, so the adapter hides its
						// badge. notifier makes onResume redraw the list when the user comes back.
						messages.get(position - 2).put("new", "0");
						App.notifier = true;
					}
						
				}
			}
		});
		//Make the request for the data
		clearList = true;
		showDialog = true;
		newRequest();
	}
	
	/**
	 * Sets up the views, the shared list, the adapter and the tab styling. The footer and header
	 * are added before setAdapter, which older Android ListView versions require.
	 */
	private void initialize(){
		// initializing variables
		App.deleteMessagePosition = -1;
		App.messagePosition = -1;
		// A fresh list is created before the adapter is built, so the adapter and this activity
		// share it.
		messages = new ArrayList<HashMap<String,String>>();
		lv = (PullToRefreshListView) findViewById(R.id.lvMessagesList);
		thisLv = lv.getRefreshableView();
		//initialize footer view
		flLoading = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.my_ads_list_loading, null);
		rlLoading = (RelativeLayout) flLoading.findViewById(R.id.rlLoading);
		thisLv.addFooterView(flLoading);
		//header view
		llListHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.messages_list_header, null);
		thisLv.addHeaderView(llListHeader);
		rlMyAds = (LinearLayout) llListHeader.findViewById(R.id.rlMyAds);
		rlOthersAds = (LinearLayout) llListHeader.findViewById(R.id.rlOthersAds);
		rlMyAds.setOnClickListener(this);
		rlOthersAds.setOnClickListener(this);
		tvForMyAds = (TextView) llListHeader.findViewById(R.id.tvForMyAds);
		tvOthersAds = (TextView) llListHeader.findViewById(R.id.tvOthersAds);
		
		// initialising adapter
		adapter = new MessagesListAdapter(this, messages);
		thisLv.setAdapter(adapter);
		
		((ImageButton)findViewById(R.id.ibBackButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessagesList.super.onBackPressed();
				finish();
			}
		});
		
		// The selected tab gets a dark background with white text, and the other tab gets light
		// gray. "trimise" selects the right tab, and any other value selects the left one.
		if(App.messagesType.equals("trimise")){
			//others ads
			rlOthersAds.setBackgroundResource(R.drawable.rounded_corners_right_darkgray);
			rlOthersAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			tvOthersAds.setTextAppearance(this, R.style.buttonWhite12);
			//my ads
			rlMyAds.setBackgroundResource(R.drawable.rounded_corners_left_lightgray);
			rlMyAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			tvForMyAds.setTextAppearance(this, R.style.labelGray12);
		}else{
			//my ads
			rlMyAds.setBackgroundResource(R.drawable.rounded_corners_left_darkgray);
			rlMyAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			tvForMyAds.setTextAppearance(this, R.style.buttonWhite12);
			//others ads
			rlOthersAds.setBackgroundResource(R.drawable.rounded_corners_right_lightgray);
			rlOthersAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			tvOthersAds.setTextAppearance(this, R.style.labelGray12);
		}
		
		//We are on first page !!
		currentPage = 1;
	}
	
	/**
	 * Both requests report back through onTaskCompleted. The LinkedHashMap keeps message_type
	 * before page in the request parameters.
	 */
	private void newRequest(){
		server.getNotification(this, 2);
		params = new LinkedHashMap<String, String>();
		params.put("message_type", App.messagesType);
		params.put("page", currentPage + "");
		server.getMessages(params, this, 1);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTaskCompleted(int callbackId, Object task_result) {
		switch (callbackId) {
		case 2: // notifications
			// Both counts default to "0", so a missing or unreadable response hides both badges.
			// "primite" goes on the left tab and "trimise" on the right.
			String notifReceived = "0";
			String notifSent = "0";
			try {
				JSONObject notifObj = new JSONObject((String) task_result);
				notifReceived = notifObj.getJSONObject("messages").optString("primite", "0");
				notifSent = notifObj.getJSONObject("messages").optString("trimise", "0");
			} catch (Exception e) {
			}
			if (!notifReceived.equals("0")) {
				((TextView)rlMyAds.findViewById(R.id.tvNoNew)).setText(notifReceived);
				rlMyAds.findViewById(R.id.tvNoNew).setVisibility(View.VISIBLE);
			}
			else
				rlMyAds.findViewById(R.id.tvNoNew).setVisibility(View.GONE);
			
			if (!notifSent.equals("0")){
				((TextView)rlOthersAds.findViewById(R.id.tvNoNewOthers)).setText(notifSent);
				rlOthersAds.findViewById(R.id.tvNoNewOthers).setVisibility(View.VISIBLE);
			}
			else
				rlOthersAds.findViewById(R.id.tvNoNewOthers).setVisibility(View.GONE);
			break;
		case 1: // messages list
			// Clearing loadingMore lets onScroll request the next page again.
			loadingMore = false;
			rlLoading.setVisibility(View.GONE);
			if(clearList){
				messages.clear();
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
			// The first visible position and its top offset are saved before rows are added,
			// because setAdapter below resets the scroll.
			int index = thisLv.getFirstVisiblePosition();
			View v = thisLv.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			JSONObject answer = new JSONObject();
			try {
				answer = new JSONObject((String) task_result);
				//set the total number of messages and compute the page count
				if(currentPage == 1){
					totalPages = answer.optInt("total");
					((TextView)findViewById(R.id.title)).setText(getString(R.string.messages) + " (" + totalPages + ")");
					// The "total" from page 1 is a message count, shown in the title and then
					// rounded up to pages of 20. For example, 41 gives (41+19)/20 = 3, and 0 or a
					// missing total gives 0, so onScroll never loads more.
					totalPages = (totalPages + 19)/20;
				}	
				JSONArray messagesArr = answer.getJSONArray("message");
				int len = messagesArr.length();
				for (int i = 0; i < len; i++) {
					JSONObject c = messagesArr.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject message = c.getJSONObject("message");
					JSONObject owner = c.getJSONObject("owner").getJSONObject("profile");
					JSONObject ad = c.getJSONObject("ad");
					map.put("id", message.optString("id"));
					map.put("date", message.optString("time"));
					map.put("title", ad.optString("title"));
					map.put("price", ad.optString("price_combined"));
					map.put("initials", owner.optString("initials"));
					map.put("color", owner.optString("color"));
					map.put("phone", owner.optString("phone"));
					map.put("ad_id", ad.optString("id"));
					map.put("initiator", message.optString("initiator"));
					map.put("message", message.optString("text"));
					map.put("name", message.optString("users_name"));
					// "new" defaults to "0", which the adapter compares against to hide the badge.
					map.put("new", message.optString("new", "0"));
					map.put("photo", owner.optString("photo"));
					messages.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The page step from onScroll is undone. Rows parsed before the failing element
				// stay in the list.
				if(currentPage > 1) currentPage--;
				App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
			}
			((BaseAdapter)adapter).notifyDataSetChanged();
			// An empty result swaps in a one-row placeholder adapter. The real adapter is restored
			// when a later result has rows.
			if(adapter.isEmpty()){
				ArrayAdapter<String> adp = new ArrayAdapter<String>(this,
						R.layout.one_item_listview, new String[] { getResources()
								.getString(R.string.no_messages) });
				thisLv.setAdapter(adp);
				lv.onRefreshComplete();
			}else{
				// The real adapter is set again in case the placeholder was showing. An appended
				// page goes back to the saved scroll spot, while a fresh list goes to position 1,
				// past the first of the two header rows.
				thisLv.setAdapter(adapter);
				if(!clearList)
					thisLv.setSelectionFromTop(index, top);
				else
					thisLv.setSelection(1);
				lv.onRefreshComplete();
			}
			dismissDialog();
			break;
		}
	}

	@Override
	public void onPreExecuteTask(int callbackId) {
		switch (callbackId) {
		case 1: // messages list
			// The toast only warns, and the request still proceeds. loadingMore is set before the
			// request runs, so onScroll cannot start a duplicate.
			if(!App.checkInternetConnection())
				Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
			loadingMore = true;
			if(showDialog)
				showDialog(null, R.string.loading);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tab click restyles both tabs and stores the type in App.messagesType, which initialize
		// reads to style the tabs on a later launch. It then reloads page 1 into an emptied list
		// with the dialog.
		switch (v.getId()) {
		case R.id.rlMyAds:
			//my ads
			rlMyAds.setBackgroundResource(R.drawable.rounded_corners_left_darkgray);
			rlMyAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			((TextView)findViewById(R.id.tvForMyAds)).setTextAppearance(this, R.style.buttonWhite12);
			//others ads
			rlOthersAds.setBackgroundResource(R.drawable.rounded_corners_right_lightgray);
			rlOthersAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			((TextView)findViewById(R.id.tvOthersAds)).setTextAppearance(this, R.style.labelGray12);
			App.messagesType = "primite";
			clearList = true;
			showDialog = true;
			currentPage = 1;
			newRequest();
			break;
		case R.id.rlOthersAds:
			//others ads
			rlOthersAds.setBackgroundResource(R.drawable.rounded_corners_right_darkgray);
			rlOthersAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			((TextView)findViewById(R.id.tvOthersAds)).setTextAppearance(this, R.style.buttonWhite12);
			//my ads
			rlMyAds.setBackgroundResource(R.drawable.rounded_corners_left_lightgray);
			rlMyAds.setPadding(Utils.DipToPx(5), Utils.DipToPx(7), Utils.DipToPx(5), Utils.DipToPx(7));
			((TextView)findViewById(R.id.tvForMyAds)).setTextAppearance(this, R.style.labelGray12);
			App.messagesType = "trimise";
			currentPage = 1;
			clearList = true;
			showDialog = true;
			newRequest();
			break;
		}
	}
	
	
}
