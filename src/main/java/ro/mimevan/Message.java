/*
 * Shows one chat thread about an ad and lets the user reply, call, block or unblock the other
 * party, or delete the thread. onCreate reads the ad id, initiator and title from the launching
 * intent, and newRequest asks server.getChat with callback id 1. The server hands each result back
 * through onTaskCompleted, whose ids 1 to 5 match the load, block, unblock, delete and send calls
 * made in this class. A load fills shared fields (talkingWithId, currentUser, ownerId,
 * phoneToCall, isBanned, canBann) that the click handlers later read; before the first load they
 * still hold their empty defaults.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseActivity implements View.OnClickListener, OnTaskCompleted{
	
	/**
	 * Set from "can_bann" on each load; decides whether tvBann keeps a click listener.
	 */
	boolean canBann = false;
	/**
	 * Updated by each load and by the block/unblock replies (ids 2 and 3); chooses which request a
	 * tap on tvBann sends.
	 */
	boolean isBanned = false;
	String adId;
	String initiator;
	/**
	 * Lets onPreExecuteTask show the loading dialog only for the request started from onCreate;
	 * the first load reply clears it, so pull-to-refresh loads run without the dialog.
	 */
	boolean fromOnCreate = false;
	PullToRefreshScrollView sv;
	/**
	 * Id of the other participant from the last load, sent as "user" or "to" by the block,
	 * unblock, delete and send requests.
	 */
	String talkingWithId = "";
	String currentUser = "";
	/**
	 * The "email_id" from owner.profile in the last load that had it; compared with currentUser to
	 * pick the "owner" or "buyer" role when sending.
	 */
	String ownerId = "";
	LinearLayout llSv;
	/**
	 * Replaced by a new map on every newRequest.
	 */
	LinkedHashMap<String, String> params;
	String phoneToCall = "";
	/**
	 * This is -1 until the first successful load. After that it holds the number of views added
	 * for the last "discussions" array.
	 */
	int currentNumberOfMessages = -1;
	HashMap<String, String> generalChatData = new HashMap<String, String>();
	GridViewAdapter imgA;
	JSONArray messagesArray = new JSONArray();
	int position;
	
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
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// This dialog is dismissed in the id 1 branch of onTaskCompleted, after the list is
		// rebuilt, whether parsing succeeded or failed.
		showDialog(null, R.string.loading);	
		setContentView(R.layout.message);
		initTermsChanged();
		initialize();		
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Chat Page").build());
		
    	// A pull repeats the same chat request; the id 1 branch calls onRefreshComplete to stop
    	// the indicator.
    	sv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		    	newRequest();		        
		    }
    	});
		
		// Set after the listener is attached and right before the first request, so
		// onPreExecuteTask for that request sees it.
		fromOnCreate = true;
		newRequest();	
	}
	
	private void initialize(){
		
		App.imageLoader.clearMemoryCache();
		
		// The intent's extras must carry "id", "initiator" and "title"; the id 5 branch relaunches
		// this screen with exactly these three keys.
		Bundle gotBundle = this.getIntent().getExtras();
		adId = gotBundle.getString("id");
		initiator = gotBundle.getString("initiator");
		((TextView)findViewById(R.id.tvName)).setText(gotBundle.getString("title"));
				
		sv = (PullToRefreshScrollView)findViewById(R.id.sv);
		llSv = (LinearLayout)sv.findViewById(R.id.llSv);
		
		findViewById(R.id.tvCall).setOnClickListener(this);
		findViewById(R.id.tvBann).setOnClickListener(this);
		findViewById(R.id.tvDelete).setOnClickListener(this);
		// A tap on the header opens AdDetails for this ad.
		findViewById(R.id.rlHeader).setOnClickListener(this);
		findViewById(R.id.tvSend).setOnClickListener(this);
		
		((ImageButton)findViewById(R.id.ibBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
	        public void onClick(View v) {
            	Message.super.onBackPressed();
            	finish();
            }
    	});      	
	}
	
	/**
	 * Each call builds a fresh map, so params always holds the last chat request; callback id 1
	 * routes the reply to the load branch.
	 */
	private void newRequest(){
		
		params = new LinkedHashMap<String, String>();
		params.put("ad_id", adId);
		params.put("initiator", initiator);
		server.getChat(params, this, 1);
	}

	@Override
	public void onTaskCompleted(int id, Object result) {

		// Ids match the calls made in this class: 1 getChat, 2 block, 3 unblock, 4
		// deleteDiscussion, 5 writeMessage.
		switch (id) {
		case 1:
			messagesArray = new JSONArray();
			// Runs before any parsing, so the refresh indicator stops even when the reply cannot
			// be parsed.
			sv.onRefreshComplete();
			fromOnCreate = false;
			JSONObject answer = new JSONObject();
			try {
				
				answer = new JSONObject((String)result);
				talkingWithId = answer.optString("talking_with_id");
				currentUser = answer.optString("current_user");
				
				// Both flags count only the value 1; a missing key reads as 0, so the user is
				// treated as not blockable and not blocked.
				canBann = answer.optInt("can_bann", 0) == 1;
				isBanned = answer.optInt("banned", 0) == 1;
				TextView blockUser = (TextView)findViewById(R.id.tvBann);
				
				if(isBanned){
					blockUser.setText(getString(R.string.unblock));
				}
				else{
					blockUser.setText(getString(R.string.block));
				}

				// Without permission the listener is removed, so a tap does nothing, and the
				// separators colour marks the action as disabled.
				if(canBann){
					blockUser.setOnClickListener(this);
					blockUser.setTextColor(getResources().getColor(R.color.black));
				}
				else{
					blockUser.setClickable(false);
					blockUser.setOnClickListener(null);
					blockUser.setTextColor(getResources().getColor(R.color.separators));
				}
				
				// owner and owner.profile are both optional; when either is missing ownerId keeps
				// its previous value.
				JSONObject owner = answer.optJSONObject("owner") != null ? answer.optJSONObject("owner").optJSONObject("profile") : null;
				if(owner != null)
					ownerId = owner.optString("email_id");
				
				// optString gives "" for a missing key, and an empty phone disables both call
				// controls below.
				phoneToCall = answer.optString("phone");

				// When "data" is missing, ad is null and the next optString throws; the catch
				// below then shows the error alert before the old messages are removed, so they
				// stay on screen.
				JSONObject ad = answer.optJSONObject("data");
				
				TextView tvCall = (TextView)findViewById(R.id.tvCall);
				ImageButton ibCall = (ImageButton)findViewById(R.id.ibCall);
				
				if(phoneToCall.length() == 0){
					tvCall.setTextColor(getResources().getColor(R.color.separators));
					tvCall.setOnClickListener(null);
					tvCall.setClickable(false);
					ibCall.setVisibility(View.INVISIBLE);
		        	findViewById(R.id.ibCall).setOnClickListener(null);
				}
				else{
					tvCall.setTextColor(getResources().getColor(R.color.black));
		        	ibCall.setOnClickListener(this);
		        	ibCall.setVisibility(View.VISIBLE);
				}
				
				((TextView)findViewById(R.id.tvTitle)).setText(ad.optString("title", ""));
				((TextView)findViewById(R.id.tvPrice)).setText(ad.optString("price_combined", ""));
				
				App.imageLoader.DisplayImage(ad.optString("first_image"), (ImageView)findViewById(R.id.ivThumb));
				
				// If "discussions" is missing, the array is null and the loop's length() call
				// throws after removeViews below, so the alert appears over an emptied list.
				messagesArray = answer.optJSONArray("discussions");
				
				// drop every view after the header: the previously shown messages and the focus
				// views, also the one that a failed load appended
				llSv.removeViews(1, llSv.getChildCount()-1);
				
				// Entries keep the server's order; an entry with a "splitter" key becomes a date
				// separator, any other becomes a message bubble.
				for (int i=0, len=messagesArray.length(); i<len; i++){
					
					JSONObject c = messagesArray.getJSONObject(i);
					if(c.opt("splitter") != null){
						llSv.addView(createSplitter(c.optString("splitter")));
					}
					else
						llSv.addView(createMessageBox(c));
				}
				
				// Stored only after every entry has been added.
				currentNumberOfMessages = messagesArray.length();
				
		    }
			catch (final Exception e) {
	            e.printStackTrace();
	            App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
	        }
			// Appended after success and failure alike, so the focus view always ends the list;
			// the next load's removeViews clears it.
			llSv.addView(createFocusView());
			dismissDialog();
			break;
		// Block reply: any non-empty "message" counts as success and switches the label to
		// unblock; a reply without it leaves the state unchanged.
		case 2:
        	try{
				JSONObject ans = new JSONObject((String)result);
				if(ans.optString("message").length() > 0){
					TextView blockUser = (TextView)findViewById(R.id.tvBann);
					blockUser.setText(getString(R.string.unblock));
					isBanned = true;
				}
        	}
        	catch(Exception e){
        		App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorBlocking), null, false);
        	}
			break;
		// Unblock reply, the mirror of the block branch.
		case 3:
        	try{
				JSONObject ans = new JSONObject((String)result);
				if(ans.optString("message").length() > 0){
					TextView blockUser = (TextView)findViewById(R.id.tvBann);
					blockUser.setText(getString(R.string.block));
					isBanned = false;
				}
        	}
        	catch(Exception e){
        		App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorUnBlocking), null, false);
        	}			
			break;
		// Delete reply: a non-empty "deleted" sets App.notifier and copies App.messagePosition
		// into App.deleteMessagePosition, then closes this screen.
		case 4:
        	try{
				JSONObject ans = new JSONObject((String)result);
				if(ans.optString("deleted").length() > 0){
					App.notifier = true;
					App.deleteMessagePosition = App.messagePosition;
					finish();
				}
        	}
        	catch(Exception e){
        		App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
        	}			
			break;
		// Send reply: an "error" key shows its text; otherwise the screen starts a new copy of
		// itself with the same extras, so the sent message appears through a fresh load, and
		// finishes the current one.
		case 5:
        	try{
        		JSONObject ans = new JSONObject((String)result);
            	if(ans.has("error")){
                	App.createAlertDialog(this, "", ans.optString("error"), null, false);
                }
            	else{
                	Intent in = new Intent(getApplicationContext(), Message.class);
                	in.putExtra("id", adId);
                	in.putExtra("initiator", initiator);
                	in.putExtra("title", getIntent().getExtras().getString("title"));
                	startActivity(in);
                	finish();
            	}
        	}       	
        	catch(Exception e){
        		App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
        	}           	
			break;		
		}
	}

	/**
	 * Only chat loads (id 1) get pre-execute work: a toast when there is no connection and, for
	 * the first load, the loading dialog.
	 */
	@Override
	public void onPreExecuteTask(int callbackId) {
		
		switch (callbackId) {
		case 1:
			if(!App.checkInternetConnection())
			    Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
			
			if(fromOnCreate){
				showDialog(null, R.string.loading);
			}
			break;
		}
	}
	
	/**
	 * Builds one bubble from a discussion entry: the sender decides side, background and
	 * placeholder colour, and the bubble's width is set as a layout weight within its row.
	 */
	private View createMessageBox(JSONObject c){
		
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.message_box, null);
		
		LinearLayout.LayoutParams lpbr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbr.setMargins(0, 0, 0, Utils.DipToPx(10));
		ll.setLayoutParams(lpbr);
		
		JSONArray imgs = null;
		JSONArray others = null;		
		// The isTab string resource must be exactly "true" for the tablet sizes to apply.
		boolean isTab = getString(R.string.isTab).equals("true");
		float weightMax;
		
		// weightMax is the widest share of the row a bubble may take: 0.6 on tablets, 0.8 on
		// phones.
		if(isTab)
			weightMax = 0.6f;
		else
			weightMax = 0.8f;
		
		// Both attachments.image and attachments.other are optional; an empty array is treated the
		// same as a missing one.
		if(c.optJSONObject("attachments") != null){
			if(c.optJSONObject("attachments").optJSONArray("image") != null)
				imgs = c.optJSONObject("attachments").optJSONArray("image");
			if(c.optJSONObject("attachments").optJSONArray("other") != null)
				others = c.optJSONObject("attachments").optJSONArray("other");
		}
			
		boolean hasImgs = imgs != null && imgs.length() != 0;
		boolean hasAttachments = others != null && others.length() != 0;
		
		((TextView)ll.findViewById(R.id.tvMessageText)).setText(c.optString("text", ""));
		((TextView)ll.findViewById(R.id.tvHour)).setText(c.optString("time", "00:00"));
		
		int color;
		if(currentUser.equals(c.optString("from", ""))){
			((RelativeLayout)ll.findViewById(R.id.rlMessageBox)).setBackgroundResource(R.drawable.n2);
			((LinearLayout)ll.findViewById(R.id.llMessageBox)).setGravity(Gravity.RIGHT);
			color = R.color.chatGreen;
		}
		else{
			((RelativeLayout)ll.findViewById(R.id.rlMessageBox)).setBackgroundResource(R.drawable.n1);
			((LinearLayout)ll.findViewById(R.id.llMessageBox)).setGravity(Gravity.LEFT);
			color = R.color.light_gray;
		}
		
	    if(!hasImgs && !hasAttachments){
    	    Rect bounds = new Rect();
    	    Paint textPaint = ((TextView)ll.findViewById(R.id.tvMessageText)).getPaint();
    	    textPaint.getTextBounds(c.optString("text", ""), 0, c.optString("text", "").length(), bounds);
    	    float measured = ((TextView)ll.findViewById(R.id.tvMessageText)).getPaint().measureText(c.optString("text", ""));
    	    // bubble width follows the text width, clamped between 0.2 and weightMax
    	    float weight = measured / (Utils.getWidth(this) - Utils.DipToPx(10) - 25);

			// Example: on a 1080 px screen where DipToPx(10) is 30, the divisor is 1080 - 30 - 25
			// = 1025; text measuring 400 px gives about 0.39 and is kept, 100 px gives about 0.1
			// and is raised to 0.2, 1000 px gives about 0.98 and is cut to 0.8 on a phone.
			if(weight < 0.2)
				weight = 0.2f;
			else if(weight > weightMax)
				weight = weightMax;

			LinearLayout.LayoutParams lp = 
			        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
			        ((RelativeLayout)ll.findViewById(R.id.rlMessageBox)).setLayoutParams(lp);
	    }
	    else{
		    if(hasImgs){	    	
		    	// At most 10 images are shown; the preview and full-size lists both stop at
		    	// imgLen, so a grid position is also the gallery index.
		    	int imgLen = imgs.length() > 10 ? 10 : imgs.length();
		    	float weight = imgLen == 1 ? (isTab ? 0.3f : 0.4f) : weightMax;
		    	
		    	LinearLayout.LayoutParams lp = 
	    		        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
	    	    ((RelativeLayout)ll.findViewById(R.id.rlMessageBox)).setLayoutParams(lp);
				
				GridViewNoScroll grid = (GridViewNoScroll)ll.findViewById(R.id.glAttachmentsImages);
				
		    	ArrayList<String> imageAdapterItems = new ArrayList<String>();
		    	final ArrayList<String> fullImagesArray = new ArrayList<String>();
		    	
				for(int i=0; i<imgLen; i++){
					imageAdapterItems.add(imgs.optJSONObject(i).optString("preview"));
					fullImagesArray.add(imgs.optJSONObject(i).optString("url"));
		    	}

		    	int noColumns;

		    	// One image gets one column, two or four images get two columns (one or two full
		    	// rows), and three or five to ten images get three columns.
		    	switch (imgLen) {
		    	case 1:
		    		noColumns = 1;
		    		break;
		    	case 2:
		    	case 4:
		    		noColumns = 2;
		    		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		    		break;
		    	default:
		    		noColumns = 3;
		    		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		    		break;	    			
		    	}		    	

		    	grid.setNumColumns(noColumns);
		    	
		    	float width = (float)Utils.getWidth(this) * weightMax;
		    	// Example: a 1080 px phone gives width 864; three columns make 288 px cells, two
		    	// make 432 px, and a single image also gets 432 px because it uses half the width.
		    	int gridViewWidth = noColumns > 1 ? (int)(width / (float)noColumns) : (int)(width / 2f);
		    	grid.setColumnWidth(gridViewWidth);
				
		    	// The colour resource is the adapter's placeholder and error drawable, so loading
		    	// cells match the bubble's side.
		    	MessageGridViewAdapter adp = new MessageGridViewAdapter(this, imageAdapterItems, color, gridViewWidth);
		    	grid.setAdapter(adp);
		    	grid.setVerticalSpacing(Utils.DipToPx(5));
		    	grid.setHorizontalSpacing(Utils.DipToPx(5));
		    	// A tap opens FullscreenGallery at the tapped image with the full-size URLs,
		    	// passing id "-1" and an empty title.
		    	grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                	
						Intent in = new Intent(Message.this, FullscreenGallery.class);	             
						Bundle bundle = new Bundle();
						bundle.putStringArrayList ("photoUrls", fullImagesArray);
						bundle.putInt ("index", position);
						bundle.putString("id", "-1");
						bundle.putString("title", "");
						in.putExtras(bundle);
						Message.this.startActivityForResult(in, 1);
	                }
	            });
		    	
		    	grid.setVisibility(View.VISIBLE);
		    }
		    else{
		    	((GridView)ll.findViewById(R.id.glAttachmentsImages)).setVisibility(View.GONE);
		    }
		    
		    // Files widen the bubble to weightMax, replacing any width set for the images above.
		    if(hasAttachments){
		    	LinearLayout.LayoutParams lp = 
		    			new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weightMax);
		        ((RelativeLayout)ll.findViewById(R.id.rlMessageBox)).setLayoutParams(lp);
		    	
		    	int len = others.length();
		    	ListView list = (ListView)ll.findViewById(R.id.lvAttachments);
		    	ArrayList<HashMap<String, String>> listAdapterItems = new ArrayList<HashMap<String, String>>();
		    	
		    	for(int i=0; i<len; i++){
		    		
		    		HashMap<String, String> map = new HashMap<String, String>();
		    		map.put("name", others.optJSONObject(i).optString("real_name"));
		    		map.put("url", others.optJSONObject(i).optString("url"));
		    		listAdapterItems.add(map);
		    	}
		    	
		    	list.setAdapter(new AttachmentFilesAdapter(this, listAdapterItems));
		    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    		@SuppressLint("NewApi")
		    		@Override
		    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			// Items are the name/url maps built above.
		    			HashMap<String, String> selected = (HashMap<String, String>)parent.getAdapter().getItem(position);			
		    			if(selected != null && selected.containsKey("url")){
		    				
		    				// DownloadManager exists from API 9 on and downloads the file in the
		    				// background; older systems hand the URL to whatever app handles
		    				// ACTION_VIEW.
		    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
		    					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		    					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(selected.get("url")));
		    					dm.enqueue(request);
		    				}
		    				else{
		    					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selected.get("url"))));
		    				}			    					
		    			}
		    		}
		    		
		    	});
		    	list.setVisibility(View.VISIBLE);			    
		    }
		    else{
		    	((ListView)ll.findViewById(R.id.lvAttachments)).setVisibility(View.GONE);
		    }
	    } 

	    return ll;
	}
	
	/**
	 * Date separators get the same full-width row and bottom margin as the bubbles.
	 */
	private View createSplitter(String date){
		
		FrameLayout fl = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.splitter, null);
		
		LinearLayout.LayoutParams lpbr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbr.setMargins(0, 0, 0, Utils.DipToPx(10));
		fl.setLayoutParams(lpbr);
		
		((TextView)fl.findViewById(R.id.tvSplitter)).setText(date);
		
		return fl;
	}
	
	/**
	 * A 1px white focusable view, placed after the last message. The next refresh removes it.
	 */
	private View createFocusView(){
    	
    	View v = new View(this);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);

    	v.setBackgroundColor(getResources().getColor(R.color.white));
		LinearLayout.LayoutParams lpbr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		v.setLayoutParams(lpbr);
		v.requestFocus();
    	
    	return v;
    }	
	
	@Override
	public void onClick(View v) {
		
		final LinkedHashMap<String, String> prms;
		switch (v.getId()) {
		case R.id.ibCall:
		case R.id.tvCall:
			
			// tvCall's listener comes from initialize and is removed only by a load with no phone,
			// so before the first load a tap arrives here with an empty phone and this check
			// ignores it.
			if(phoneToCall.length() > 0){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(getString(R.string.callTo) + " " + phoneToCall);
		    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {

		    			// On confirmation the call is recorded with ATTag and Google Analytics,
		    			// then ACTION_CALL dials the number directly.
		    			AdDetails.attag = ATTag.init(Message.this, App.getSubdomain(), App.getSiteId(), "");
		    			ATParams atp = new ATParams();
		    			atp.setPage("Call");  
		    			atp.setLevel2("6");
		    			atp.xt_sendTag();
		    			EasyTracker.getInstance(Message.this).send(MapBuilder.createAppView().set("&cd", "Call").build());
		    							
		    			Intent nintent = new Intent(Intent.ACTION_CALL);
		    			nintent.setData(Uri.parse("tel:" + phoneToCall));
		    			startActivity(nintent);
		    		}
		    	});	    	
		    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {

		    		}
		    	});	    	
		    	AlertDialog dialog = builder.create();
		    	dialog.show();			
			}
			
			break;
		case R.id.rlHeader:
			Intent in = new Intent(getApplicationContext(), AdDetails.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", adId);
			in.putExtras(bundle);
			startActivity(in);
			break;
		case R.id.tvSend:

			String message = ((TextView)findViewById(R.id.etMessage)).getText().toString();
			if(message.length() > 0){
				// Both "ad_id" and "id" carry adId, and "to" carries the other participant; the
				// second "user" put below replaces the first, so the server receives the role. The
				// reply arrives as id 5.
				prms = new LinkedHashMap<String, String>();
				prms.put("ad_id", adId);
				prms.put("id", adId);
				prms.put("current_url", "");
				prms.put("user", talkingWithId);
				prms.put("message", message);
				prms.put("to", talkingWithId);
				prms.put("number", "");
				prms.put("user", ownerId.equals(currentUser) ? "owner" : "buyer");
				 				
            	server.writeMessage(prms, this, 5);
	    	}
			break;
		case R.id.tvBann:
			
			// Unblocking is sent at once with type "2" (reply id 3); blocking first asks for
			// confirmation and then sends type "1" (reply id 2).
			final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("id", adId);
			params.put("user", talkingWithId);
						
			if(isBanned){
				params.put("type", "2");
				server.banUser(params, this, 3);
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getString(R.string.confirmBlocking)).setMessage(getString(R.string.messageConfirmBlocking)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                   	
                    	
                    	params.put("type", "1");
                    	server.banUser(params, Message.this, 2);                
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

		    	AlertDialog dialog = builder.create();
		    	dialog.show();			
			}
			break;
		case R.id.tvDelete:
			
			// Deleting the thread asks for confirmation first; the request sends the ad id and the
			// other participant, and its reply arrives as id 4.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.confirmDeleteMessage)).setMessage(getString(R.string.messageConfirmDeleteMessage)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {                   	
                	
                	LinkedHashMap<String, String> prms = new LinkedHashMap<String, String>();
        			prms.put("id", adId);
        			prms.put("user", talkingWithId);
                	server.deleteDiscussion(prms, Message.this, 4);                
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

	    	AlertDialog dialog = builder.create();
	    	dialog.show();
			break;
		}
	}
}
