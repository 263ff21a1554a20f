/*
 * Shows the user's saved ads in a pull-to-refresh list, loads them from the server and lets the
 * user open, email, call or delete them. Every server call passes this activity as the listener,
 * with a callback id: 1 loads the list, 2 deletes one ad and 3 deletes the selected ads.
 * onPreExecuteTask and onTaskCompleted branch on that id. The rows live in the shared
 * App.savedAdsList and are drawn by App.savedAdsAdapter, so each change to the list is followed by
 * notifyDataSetChanged. Delete mode, the selected count and idsDeleted work together: clicks
 * toggle each row's "selected" value, the delete button collects the ids, and the reply removes
 * the matching rows.
 */
package ro.mimevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity loads a list of saved ads by the user
 *
 */
public class SavedAdsList extends BaseActivity implements OnTaskCompleted, View.OnClickListener {

    PullToRefreshListView lv;
    ListView thisLv;
    /**
     * Set to true when a load starts and to false when its reply arrives.
     */
    boolean loadingMore = false;
    int mCurrentScrollState;
    /**
     * While true, a tap toggles a row's selection instead of opening the ad, and a long click does
     * nothing.
     */
    boolean deleteMode = false;
    /**
     * The id_saved values sent with the last multiple delete, kept so the reply can remove the
     * matching rows.
     */
    ArrayList<String> idsDeleted;
	/**
	 * Built again by each confirmed call, before the "Call" stats tag is sent.
	 */
	public static ATTag attag = null;
	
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
	  
	  // refresh the list if it was flagged as changed
	  if (App.notifySavedAdsAdapter) {
		// The flag is cleared only when a reload is actually sent, so it stays set until an
		// adapter exists.
		if (App.savedAdsAdapter!=null) {
	      // Reloaded, since an ad was saved or unsaved from its details.
	      server.getSavedAds(null, this, 1);
	      App.notifySavedAdsAdapter = false;
		}
	  }
	  
	  // if on delete mode show appropriate color text
	  if (deleteMode && tvDelete!=null) {
		  // The delete button is shown as active only while at least one ad is selected.
		  if (selected>0) {
		    tvDelete.setTextColor(getResources().getColor(R.color.blue));
		  }
		  else {
			tvDelete.setTextColor(getResources().getColor(R.color.separators));  
		  }
	  }
	}
	
	/**
	 * List index of the ad whose single delete is waiting for its reply. Case 2 of onTaskCompleted
	 * removes this index.
	 */
	int longClickedPosition = -1;
	/**
	 * Server-reported number of saved ads shown in the title. A single delete lowers it by one,
	 * and a multiple delete sets it to the rows left.
	 */
	int total = 0;
	TextView tvDelete;
	/**
	 * Initialize the ListView (using JSON to get the data) and receive it from the server
	 */
   @Override
   public void onCreate(Bundle savedInstanceState) { 
      super.onCreate(savedInstanceState);              
      showDialog(null,R.string.loading);

      setContentView(R.layout.saved_ads_list);
      
      initTermsChanged();
      // Must run before the listeners below, because it sets lv and thisLv.
      initialize();
      
    	 EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
            .createAppView()
            .set("&cd", "Saved Ads List") // Name view
            .build()
        );
         
      lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// reload the list from the first page
				String lastIndexId = null; 
				// A null last id with callback 1 reloads the whole list, the same as the first
				// load.
				server.getSavedAds(lastIndexId, SavedAdsList.this, 1);				
			}
      });
      
      // long click shows the actions menu for an ad
      thisLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView parent, View view,
				final int position, long id) {
			if (!deleteMode) {

				try {
				    // Positions from the list are one ahead of the App.savedAdsList index, so the
				    // row at position 1 reads index 0.
				    final HashMap<String, String> ad = App.savedAdsList.get(position-1);
				   
				    final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
				    items.add(getResources().getString(R.string.removeFav));
				    items.add(getResources().getString(R.string.send_email));
				    String phone = ad.get("phone");
				    // The Call item is added only for a non-empty phone, so the menu has 4 items
				    // with a phone and 3 without.
				    if (phone.length()>0) {
				       items.add(getResources().getString(R.string.call));
				    }
				    items.add(getResources().getString(R.string.giveup));
				    
				    final CharSequence[] list = items.toArray(new CharSequence[items.size()]);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SavedAdsList.this);
					builder.setCancelable(true).setTitle("").setItems(list, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int item) {
					    	   switch (item) {
					    	   case 0:
					    		   // Stored so the reply to callback 2 knows which row to drop.
					    		   longClickedPosition = position-1;
					    		   LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					    		   params.put("id_saved", ad.get("id_saved"));
					    		   server.deleteSavedAd(params, SavedAdsList.this, 2);
					    		   
					    	   break;
					    	   case 1:
					    		   // Send email
					    		   Intent intent = new Intent(getApplicationContext(), SendEmail.class);
								   Bundle bundle = new Bundle();
								   bundle.putString("id", ad.get("id"));
								   intent.putExtras(bundle);
								   startActivity(intent);
					    	   break;
					    	   case 2:    
					    		// call
					    		   if (list.length==4) {
									   AlertDialog.Builder builder = new AlertDialog.Builder(SavedAdsList.this);
									   builder.setMessage(getString(R.string.callTo)+" "+ad.get("phone"));
									   builder.setPositiveButton(R.string.yes,
									      new DialogInterface.OnClickListener() {
									      public void onClick(DialogInterface dialog, int id) {
									    	  // collect stats
											   attag = ATTag.init(SavedAdsList.this, App.getSubdomain(), App.getSiteId(), "");
											   ATParams atp = new ATParams();       
											   atp.setPage("Call");
											   atp.setLevel2("6");
											   atp.xt_sendTag();
											   
											   EasyTracker.getInstance(SavedAdsList.this).send(MapBuilder
											       .createAppView()
											       .set("&cd", "Call") // Name view
											       .build()
											   ); 
											   
											   Intent callIntent = new Intent(Intent.ACTION_CALL);
											   callIntent.setData(Uri.parse("tel:"+ad.get("phone")));
											   startActivity(callIntent);
									      }
									   });
									   builder.setNegativeButton(R.string.cancel,
											      new DialogInterface.OnClickListener() {
											      public void onClick(DialogInterface dialog, int id) {
											      }
									   });
									   AlertDialog callDialog = builder.create();
									   callDialog.setCancelable(true);
									   callDialog.setCanceledOnTouchOutside(true);
									   callDialog.show();										   
								   } // end if
					    		   else {
					    			   dialog.dismiss();
					    		   }					    		   
					    		   break;
					    	   default:
									dialog.dismiss();
						       break;
					    	   }
					           
					       }
					});
					AlertDialog alert = builder.create();
					alert.setCancelable(true);
					alert.setCanceledOnTouchOutside(true);
					alert.show();
	
				} catch (Exception e) {
					// no action
				}
			}
			// Consumed, so lifting the finger does not also tap the row.
			return true;
		}
      });
      // click opens the ad, or toggles its selection on delete mode
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
			   // Same one-row offset as in the long click.
			   HashMap<String, String> ad = App.savedAdsList.get(position-1);
			   
			   if (!deleteMode) {			   
					Intent in = new Intent(getApplicationContext(), AdDetails.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", ad.get("id"));
					bundle.putBoolean("myAds", false);
					bundle.putBoolean("savedAds", true);
					in.putExtras(bundle);
					startActivity(in);
			   }
			   // on delete mode
			   else {
				   // toggle the selection of the ad
				   if (ad.get("selected").equals("0")) {
					   App.savedAdsList.get(position-1).put("selected", "1");
					   selected++;
				   }
				   else {
					   App.savedAdsList.get(position-1).put("selected", "0");
					   selected--;
				   }
				   // Redraws the visible rows so the adapter shows the new checkbox and
				   // background.
				   thisLv.invalidateViews(); // does loop over all views again
				   
			   }
			} catch (Exception e) {
				// no action
			}
		}
      });
      
      // First load. Its reply fills App.savedAdsList through callback 1.
      server.getSavedAds(null, this, 1);
      
   }
   
   private void initialize() {
	   
	  // Replaces the shared list, so the adapter below and any later use of App.savedAdsList refer
	  // to this new instance.
	  App.savedAdsList = new ArrayList<HashMap<String, String>>();
	  idsDeleted = new ArrayList<String>();
	  
	  lv = (PullToRefreshListView) findViewById(R.id.lvSavedAdsList);
	  thisLv = lv.getRefreshableView();
	  
      // Kept in App so onResume and the callbacks can reach the same adapter.
      App.savedAdsAdapter = new SavedAdsListAdapter(this, App.savedAdsList, false);      
      thisLv.setAdapter(App.savedAdsAdapter);
      
      tvDelete = (TextView) findViewById(R.id.tvDelete);
      tvDelete.setOnClickListener(this);
      findViewById(R.id.tvSelect).setOnClickListener(this);
      findViewById(R.id.ibBackButton).setOnClickListener(this);
   }

	@Override
	public void onPreExecuteTask(int callbackId) {
		// Callback 2, a single delete, gets no loading dialog here.
		switch(callbackId) {
		   case 1: // load saved ads
			   // The warning does not stop the request; the load goes on either way.
			   if (!App.checkInternetConnection()) {
		          Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
			   }
			   loadingMore = true;
			   showDialog(null,R.string.loading);
		   break;
		   case 3: // delete ads
			   if (!App.checkInternetConnection()) {
				  Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
			   }
			   showDialog(null,R.string.loading);
		   break;
		   default:
		   break;
		}	
	}      
	
	/**
	 * Number of ads currently marked "selected"="1". It is reset to 0 on mode switches and after a
	 * successful multiple delete.
	 */
	int selected = 0;
	/**
	 * unselects all ads in the list
	 */
	private void resetAllCheckboxes() {
		// Only clears the data. The caller must refresh the adapter to redraw the rows.
		for (HashMap<String, String> map:App.savedAdsList) {
			map.put("selected","0");
		}
	}

	@Override
	public void onTaskCompleted(int callbackId, Object result) {
		// Starts empty, so when a reply fails to parse, optString("status") gives "" and the error
		// branch runs.
		JSONObject answer = new JSONObject(); 
		
		switch(callbackId) {
			case 1: // load saved ads
			   loadingMore = false;
			   // Old rows are dropped before parsing. If the reply fails to parse, the list stays
			   // empty, the placeholder row is shown and an error alert tells of it.
			   App.savedAdsList.clear();			   
			   ((BaseAdapter) App.savedAdsAdapter).notifyDataSetChanged();
			   
				// The first visible row and its top offset are read here, before the new data is
				// parsed.
				int index = thisLv.getFirstVisiblePosition();
				View v = thisLv.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				
				try {
					 answer = new JSONObject((String) result);
					 // set the total number of saved ads
				     total = answer.optInt("total");
				     ((TextView) findViewById(R.id.title)).setText(getString(R.string.savedAds)+" ("+total+")");
				     
					 JSONArray adsArray = answer.getJSONArray("ads");
					 
					 int len = adsArray.length();
					 // walk the array of jSON
					 for(int i = 0; i < len; i++){
					   JSONObject c = adsArray.getJSONObject(i);
			
					   // creating new HashMap
					   HashMap<String, String> map = new HashMap<String, String>();
					   // adding each child node to HashMap key => value
					   map.put("id", c.optString("ad_id"));
					   map.put("city", c.optString("city"));
					   map.put("title", c.optString("title"));
					   map.put("price", c.optString("price"));
					   map.put("photo", c.optString("img"));
					   map.put("id_saved", c.optString("id_saved"));
					   // Each loaded ad starts unselected, so a reload also drops any selection.
					   map.put("selected", "0");
					   map.put("phone", c.optString("phone"));
					   
					   App.savedAdsList.add(map);
					 }
				} catch (JSONException e) {
					// On failure the rows parsed so far stay in the list.
					App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
				}
				
				((BaseAdapter) App.savedAdsAdapter).notifyDataSetChanged();
				// When there are no rows, a one-item adapter with the "no saved ads" text replaces
				// the real one. The real adapter is set back once rows exist.
				if (((BaseAdapter) App.savedAdsAdapter).isEmpty()) {
					final ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.one_item_listview, 
							new String[] { getResources().getString(R.string.no_saved_ads)});
					thisLv.setAdapter(adp);
				}
				else {
					thisLv.setAdapter(App.savedAdsAdapter);
				}
				// Ends the pull-to-refresh animation for both the pull and the plain reloads.
				lv.onRefreshComplete();
				
				dismissDialog();
			break;
			case 2: // call on deleteSavedAd
				try {
					answer = new JSONObject((String) result);
				} catch (JSONException e) {
       		   		// no action
				}
				if (answer.optString("status").equals("success")) {
					try {
						
						// Removal is by the index saved at the long click. An index out of range
						// is swallowed.
						App.savedAdsList.remove(longClickedPosition);
					} catch (Exception e) {
						// no action
					}
					((BaseAdapter) App.savedAdsAdapter).notifyDataSetChanged();
					// show message
					App.createAlertDialog(this, "", answer.optString("message"), null, false);
					// set the total number of saved ads
				     total--;
				     ((TextView) findViewById(R.id.title)).setText(getString(R.string.savedAds)+" ("+(total)+")");
					
				}
				else {
					App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
				}
			break;
			// The ids being deleted come from idsDeleted, filled by the delete button in onClick.
			case 3: // call on deleteMultipleAds
				try {
					answer = new JSONObject((String) result);
				} catch (JSONException e) {
       		   		// no action
				}
				// On failure the ads stay selected; the next delete collects the ids again.
				if (answer.optString("status").equals("success")) {
					// remove the deleted ads from the list
					try {
						// have to iterate all left items
						Iterator<HashMap<String, String>> iter = App.savedAdsList.iterator();
						while(iter.hasNext()) {
							HashMap<String, String> ad = iter.next();
							if (idsDeleted.contains(ad.get("id_saved"))) {
								iter.remove();
							}
						}
					} catch (Exception e) {
						// no action
					}
					((BaseAdapter) App.savedAdsAdapter).notifyDataSetChanged();
					// show message
					App.createAlertDialog(this, "", answer.optString("message"), null, false);
					 // set the total number of saved ads
				     total = App.savedAdsList.size();
				     ((TextView) findViewById(R.id.title)).setText(getString(R.string.savedAds)+" ("+(total)+")");
				     // clear this array and the count for repeating the selection
				     idsDeleted.clear();
				     selected = 0;
				}
				else {
					App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
				}
				dismissDialog();
			break;
		 default:
			break;
		}// end switch
	} // end onTaskCompleted

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		  case R.id.ibBackButton: 
		     onBackPressed();
		     // Closes the activity after the back handling.
		     finish();
		  break;
		  case R.id.tvDelete: 
			  if (selected>0) {
				  // Joins the selected id_saved values with commas. For example, ids 7 and 9 give
				  // "7,9," and the trimming step gives "7,9".
				  String ids = "";
				  // Cleared first so the ids from an earlier failed delete are not counted twice.
				  idsDeleted.clear();
				  for (HashMap<String,String> savedAd:App.savedAdsList) {
					  if (savedAd.get("selected").equals("1")) {
						  idsDeleted.add(savedAd.get("id_saved"));
						  ids+=savedAd.get("id_saved")+","; 
					  }
				  }
				  try {
				    // On an empty string this throws, and the catch keeps ids empty so no request
				    // is sent.
				    ids = ids.substring(0, ids.length()-1);
				  } 
				  catch (Exception e) {
					ids = "";
				  }
				  if (ids.length()>0) {
					  LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					  params.put("ids_saved", ids);
					  
					  server.deleteMultipleSavedAds(params, this, 3);
				  }
			  }			  
		  break;
		  case R.id.tvSelect: // switch to edit mode
			  // and reset all checked checkboxes
			  resetAllCheckboxes();
			  if (!deleteMode) {
				  // Pull-to-refresh is turned off in delete mode, so a reload cannot wipe the
				  // selection.
				  lv.setMode(PullToRefreshBase.Mode.DISABLED);
				  ((SavedAdsListAdapter) App.savedAdsAdapter).showCheckboxes(true);
				  ((TextView) view).setText(getResources().getString(R.string.giveup));
				  findViewById(R.id.footer).setVisibility(View.VISIBLE);
			  }
			  else {
				  lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				  ((SavedAdsListAdapter) App.savedAdsAdapter).showCheckboxes(false);
				  ((TextView) view).setText(getResources().getString(R.string.edit));
				  findViewById(R.id.footer).setVisibility(View.GONE);
			  }
			  
			  deleteMode = !deleteMode;
			  // Matches the reset above, so the selected count and the row flags agree.
			  selected = 0;
			  ((BaseAdapter) App.savedAdsAdapter).notifyDataSetChanged();
		  break;
		}
	}
}
