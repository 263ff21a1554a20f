/*
 * Shows the user's own ads in a pull-to-refresh list that loads in pages. Request 1 fetches the
 * listing URL, request 2 fetches a page from it, and request 3 deactivates one ad; every result
 * comes back through onTaskCompleted under that id. Rows, adapter, paging flags and the opened-row
 * index live in static App fields, which this activity shares with its adapter and
 * AdsList.parseAds. Before each request, the caller sets the static clearMyAds and showDialog
 * flags; the page handler reads them to decide between replacing and appending rows. Tapping a row
 * opens its action bar for editing or deactivating the ad.
 */
package ro.mimevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MyAdsList extends BaseActivity implements OnTaskCompleted, View.OnClickListener {
	
    public LinearLayout llActions;
	LinearLayout filterOptions;
	DrawerLayout drawerLayout;
    RelativeLayout rlLoading;
    FrameLayout flLoading;
    public static JSONArray jAds = null;
	PullToRefreshListView lv;
	ListView thisLv;
	/**
	 * True from the moment a page request starts (onPreExecuteTask id 2) until its response is
	 * handled; while set, the scroll listener sends no further page requests.
	 */
	boolean loadingMore;
	/**
	 * Last scroll state reported by the list. onScroll loads more only when this is not idle, so
	 * layout passes after an adapter change do not start a load by themselves.
	 */
	private int mCurrentScrollState;
	/**
	 * True for the first load and pull-to-refresh, false for load-more. The page handler reads it
	 * to decide whether to clear the list and whether to restore the scroll position.
	 */
	public static boolean clearMyAds = true;
	/**
	 * Read in onPreExecuteTask for request 1 to decide whether a loading dialog appears;
	 * pull-to-refresh and load-more turn it off.
	 */
	public static boolean showDialog = true;
	
	public static final String[] adTags = new String[] { "id", "title", "thumb_src", "nice_data", "nice_price", "date_approved_ts", "url", "stats", "notification"};
	RelativeLayout filtersDrawer;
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
        
	       // Another screen can set App.notifyMyAdsAdapter. The flag is cleared only once an
	       // adapter exists, so the refresh stays pending until then.
	       if (App.notifyMyAdsAdapter) {
	            if (App.myAdsAdapter != null) {
	                ((BaseAdapter)App.myAdsAdapter).notifyDataSetChanged();
	                App.notifyMyAdsAdapter = false;
	            }
	        }
    	
    	 // Returning to this screen always starts with the action bar hidden.
    	 if (llActions != null && llActions.getVisibility() == View.VISIBLE) {
             footerOff(llActions);
         }
    	
         if (filterOptions != null && filterOptions.getVisibility() == View.VISIBLE) {
             footerOff(filterOptions);
             if (drawerLayout != null) {
                 if (filtersDrawer != null && drawerLayout.isDrawerOpen(filtersDrawer)) {
                     drawerLayout.requestFocus();
                 }
             }
         }

    }
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // Shown before the layout is set and dismissed when the first page, or an error, arrives
		 // in onTaskCompleted.
		 showDialog(null, R.string.loading);
		 
		setContentView(R.layout.my_ads_list);
		initTermsChanged();
		initialize();
		

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging continues only while the last page response reported has_next_page;
                // otherwise the footer spinner is hidden.
                if (App.myAdsNextPage) {
                    // Fires when the last visible row reaches the end, footer included, during an
                    // active scroll. For example, first visible 5 plus 16 visible is at least a
                    // total of 21.
                    if (!loadingMore)
                        if (( firstVisibleItem+visibleItemCount >= totalItemCount) && mCurrentScrollState != SCROLL_STATE_IDLE) {
                            rlLoading.setVisibility(View.VISIBLE);
                            // When the last ad has no timestamp, loadMore returns null and no
                            // request is sent.
                            String newUrl = loadMore();
                            if (newUrl != null) {
                            	// Append mode with no dialog, because the footer spinner already
                            	// shows progress.
                            	clearMyAds = false;
                            	showDialog = false;
                                server.getUserAds(newUrl, MyAdsList.this, 2);
                            }
                        }
                } else {
                    rlLoading.setVisibility(View.GONE);
                }
            }
        });
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                LinearLayout actions = (LinearLayout) view.findViewById(R.id.llActions);
                ImageView actionsArrow = (ImageView) view.findViewById(R.id.ivArrow);
                // Position 0 is treated as the list header, so pos - 1 is the index into
                // App.myAdsList. Clearing the opened index and redrawing first closes whichever
                // row was open. If index 3 was open, tapping pos 4 leaves none open, while tapping
                // pos 6 opens index 5.
                int previousCurrentPos = App.currentOpenedAd;
                App.currentOpenedAd = -1;
                MyAdsList.this
                        .thisLv.invalidateViews();
                if (pos - 1 == previousCurrentPos) {
                    App.currentOpenedAd = -1;
                } else {
                    App.currentOpenedAd = pos - 1;
                    // The activity-level action bar is hidden before this row's own arrow and
                    // actions are shown.
                    footerOff(llActions);
                    if (actionsArrow != null)
                        actionsArrow.setVisibility(View.VISIBLE);
                    if (actions != null)
                        actions.setVisibility(View.VISIBLE);
                }
            }
        });

		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Refresh starts again from the URL request and replaces every row. The pull
            	// indicator shows progress, so no dialog is used.
            	clearMyAds = true;
            	showDialog = false;
                server.getUserAdsUrl(null, MyAdsList.this, 1);
            }
        });
		
		server.getUserAdsUrl(null, this, 1);
	}
	
	private void initialize() {
		 // The App paging state is static and outlives earlier instances of this screen, so it is
		 // reset here before the adapter is bound to a fresh list.
		 App.myAdsList = new ArrayList<HashMap<String, String>>();
        App.myAdsNextPage = false;
        App.myAdsCurrentPage = 0;
        App.myAdsLastTimestamp = null;
        clearMyAds = true;
        showDialog = true;
        
        App.currentOpenedAd = -1;
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        filtersDrawer = (RelativeLayout) findViewById(R.id.filters_drawer);
        // The filters drawer is locked closed, so it cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
		lv = (PullToRefreshListView) findViewById(R.id.lvMyAdsList);
		thisLv =lv.getRefreshableView();
		
        // The loading footer is inflated without a parent; only its inner rlLoading is toggled to
        // show or hide the spinner.
        flLoading = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.my_ads_list_loading, null);
        
        rlLoading = (RelativeLayout)flLoading.findViewById(R.id.rlLoading);
        
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        thisLv.addFooterView(flLoading);
        
        App.myAdsAdapter = new MyAdsAdapter(this, App.myAdsList);
        thisLv.setAdapter(App.myAdsAdapter);

        // Action buttons in the activity layout route to onClick. Modify and deactivate both read
        // the ad id from this bar's tvId.
        llActions = (LinearLayout)findViewById(R.id.llActions);
        llActions.findViewById(R.id.tvModify).setOnClickListener(this);
        llActions.findViewById(R.id.tvDeactivate).setOnClickListener(this);
        llActions.findViewById(R.id.tvGiveup).setOnClickListener(this);
        
        
        findViewById(R.id.ibBackButton).setOnClickListener(this);
	}
	
    /**
     * Builds the next page URL from the stored listing URL and the date_approved_ts of the last
     * loaded ad, so it expects at least one loaded ad. It also advances the page counter, which
     * keeps the page handler from updating the title count again.
     */
    public static String loadMore() {
        App.myAdsCurrentPage += 20;
        String myAdsUrl = App.myAdsUrl;
        // The next page starts after the timestamp of the last loaded ad
        App.myAdsLastTimestamp = App.myAdsList.get(App.myAdsList.size() - 1).get("date_approved_ts");
        if (App.myAdsLastTimestamp != null) {
            // Query URLs get their page parameter replaced. For example, ...cauta?q=x&page=123
            // with a last timestamp of 456 becomes ...cauta?q=x&page=456. Other URLs get a path
            // segment before .html, so base/list.html becomes base/list/incepedela-456.html. An
            // existing segment is cut off first, so base/list/incepedela-123.html also becomes
            // base/list/incepedela-456.html.
            if (App.myAdsUrl.contains("cauta?")) {
                int index = App.myAdsUrl.indexOf("&page=");
                myAdsUrl = index == -1 ? App.myAdsUrl : App.myAdsUrl.substring(0, index);
                myAdsUrl += "&page=" + App.myAdsLastTimestamp;

            } else {
                int index = App.myAdsUrl.indexOf("/incepedela-");
                myAdsUrl = index == -1 ? App.myAdsUrl.replace(".html", "") : App.myAdsUrl.substring(0, index);
                myAdsUrl += "/incepedela-" + App.myAdsLastTimestamp + ".html";
            }
        } else {
            // A null URL tells the scroll listener to send no request.
            myAdsUrl = null;
        }
        return myAdsUrl;
    }

	 @Override
	    public void onTaskCompleted(int callbackId, Object result) {
	        JSONObject deactivateAnswer;
	        switch (callbackId) {
	            case 1:
	
	                try {
	                    String resultString = (String) result;
	                    JSONObject urlJson = new JSONObject(resultString);
	                    // The success value is a path relative to the private base URL. It is
	                    // stored in App.myAdsUrl, where loadMore rewrites it for later pages.
	                    if (urlJson.opt("success") != null) {
	                        App.myAdsUrl = server.getPrivateBaseUrl() + urlJson.getString("success");
	                        server.getUserAds(App.myAdsUrl, this, 2);
	                    }
	                    
	                } catch (Exception e) {
	                    // Any failure ends the loading state and shows a connection error when
	                    // offline, or a generic error otherwise.
	                    dismissDialog();
	                    if (!App.checkInternetConnection())
	                        App.createAlertDialog(this, "Eroare", getResources().getString(R.string.connectionError), null, false);
	                    else
	                        App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);

	                }

	                break;

	            case 2:

	                rlLoading.setVisibility(View.GONE);

	                // Replace mode also resets the page counter, so the title count is refreshed
	                // below.
	                if (clearMyAds) {
	                    App.myAdsList.clear();
	                    App.myAdsCurrentPage = 0;
	                }
	                // The scroll position is captured before the adapter changes so that an
	                // appended page can keep the user's place.
	                int index = thisLv.getFirstVisiblePosition();
	                View v = thisLv.getChildAt(0);
	                int top = (v == null) ? 0 : v.getTop();

	                // If the response does not parse, an error is shown and answer stays an empty
	                // object. has_next_page then reads false and paging stops.
	                JSONObject answer = new JSONObject();
	                String resultString = (String) result;
	                try {
	                    answer = new JSONObject(resultString);
	                } catch (JSONException e) {
	                    App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
	                }

	                // The count is read only for the first page. records_count holds a nested JSON
	                // object as a string, and a parse failure leaves the title unchanged.
	                if(App.myAdsCurrentPage==0) {
	                    try {
	                        JSONObject myAdsTotal = new JSONObject(answer.optString("records_count"));
	                        int count = myAdsTotal.optInt("total_records");
	                        
	                        ((TextView)findViewById(R.id.title)).setText(getString(R.string.myActiveAds) + " (" + count + ")");
	                        
	    	                
			        	} catch (JSONException e) {
			        		
			        	}
	                }
	                
	                // The shared adapter is notified after parseAds has been handed the response.
	                AdsList.parseAds(answer,true);
	
	                ((BaseAdapter)App.myAdsAdapter).notifyDataSetChanged();

	                // An empty result swaps in a one-row adapter showing the no-ads text. The else
	                // branch puts the real adapter back, because an earlier empty response may
	                // have replaced it.
	                if (App.myAdsAdapter.isEmpty()) {
	            	    ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.one_item_listview, new String[]{getResources().getString(R.string.no_ads)});
						        
						thisLv.setAdapter(adp);

						lv.onRefreshComplete();
	                } else {
				        thisLv.setAdapter(App.myAdsAdapter);

				        // Load-more keeps the previous scroll offset, while a refresh selects row
				        // 1, the first row after the header.
				        if (!clearMyAds) {
				        	thisLv.setSelectionFromTop(index, top);
				        } else
				        	thisLv.setSelection(1);
				        
			        	lv.onRefreshComplete();
			        }

	                dismissDialog();
	                loadingMore = false;
	                // A missing or false has_next_page stops paging, which includes an unparsed
	                // response left as an empty object.
	                App.myAdsNextPage = answer.optBoolean("has_next_page", false);

	                break;

	            case 3:

		        	// An unparseable reply leaves the object empty, which falls through to the
		        	// last, generic error branch.
		        	deactivateAnswer = new JSONObject();
			        try {
			            String deactivatePage = (String) result;
			            deactivateAnswer = new JSONObject(deactivatePage);
			            
		        	} catch (JSONException e) {
		        		
		        	}
			        
			        if (deactivateAnswer.optString("status").equals("success")) {
			        	EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Deactivate ad").build());
			        	// On success, the alert is handed an intent for this same screen along
			        	// with the server's message.
			        	App.createAlertDialog(this, "Succes", deactivateAnswer.optString("message"), new Intent(getApplicationContext(), MyAdsList.class), true);
			        	
		        	} else if (deactivateAnswer.optString("status").equals("error")) {
		        		App.createAlertDialog(this, "Eroare", deactivateAnswer.optString("message"), null, false);
		        	} else {
		        		App.createAlertDialog(this, "Eroare", "Anuntul nu a putut fi dezactivat. Va rugam incercati din nou!", null, false);
		        	}
			        
			        break;
			       
	            default:
	                break;
	        }

	    }
	
	@Override
    public void onPreExecuteTask(int callbackId) {
        switch (callbackId) {
            case 1:
                // Being offline only shows a toast; the request still goes ahead.
                if (!App.checkInternetConnection())
                    Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();

                if (MyAdsList.showDialog)
                	showDialog(null, R.string.loading);

                break;

            case 2:
                loadingMore = true;
                break;
            default:
                break;
        }
    }
	

	/**
	 * Replaces the bar's content with view when one is given, then shows the bar and moves focus
	 * to it, away from the drawer.
	 */
	public void footerOn(LinearLayout ll, View view) {
        if (view != null) {
            ll.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            ll.addView(view);
        }

        ll.setVisibility(View.VISIBLE);
        ll.requestFocus();
        drawerLayout.clearFocus();
    }

    /**
     * Focus is moved to flLayout so that the hidden view does not keep it.
     */
    public void footerOff(View view) {
        view.setVisibility(View.GONE);
        findViewById(R.id.flLayout).requestFocus();
    }

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.ibBackButton:
			finish();
			break;
			
		case R.id.tvModify: 
			Intent in = new Intent (getApplicationContext(), ModifyAd.class);
			 
			 Bundle bundle = new Bundle();
			 
			 // The ad id comes from the hidden tvId in the action bar.
			 bundle.putString("id", ((TextView)llActions.findViewById(R.id.tvId)).getText().toString());

			 bundle.putBoolean("myAds", true);
			 
			 in.putExtras(bundle);
				
			 startActivity(in);
			break;
			
		case R.id.tvDeactivate: 
	        // Deactivation needs confirmation: the positive button sends request 3 with the ad id,
	        // and cancel, back or an outside tap does nothing.
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getResources().getString(R.string.deactivateQ))
	                .setPositiveButton(R.string.deactivate, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	                        params.put("id", ((TextView) llActions.findViewById(R.id.tvId)).getText().toString());

	                        server.deactivateAd(params, MyAdsList.this, 3);

	                    }
	                })
	                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {

	                    }
	                });

	        AlertDialog alert = builder.create();

	        alert.setCancelable(true);
	        alert.setCanceledOnTouchOutside(true);

	        alert.show();
			break;
			
		case R.id.tvGiveup: 
			footerOff(llActions);
			break;
		
		}

	}
}
