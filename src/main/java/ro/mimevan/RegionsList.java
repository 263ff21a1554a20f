/*
 * Activity that lets the user choose a preferred county. It shows the regions held in App, or
 * fetches them from the server and parses them with ParseJson.parseRegions. Choosing the whole
 * country or a neighbouring-area entry saves the region at once. Any other region opens
 * CitiesList, and the region is saved only when that screen returns RESULT_OK. When started with
 * the "fromSplash" extra, it finishes by opening AdsList; otherwise it adds a "county" filter and
 * returns RESULT_OK to the caller.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RegionsList extends BaseListActivity implements OnTaskCompleted {

	ImageButton ibBackButton;

	public static final String TAG_ID = "id";
	public static final String TAG_INITIALE = "initiale";
	public static final String TAG_REGIUNE = "regiune";
	public static final String TAG_URL = "url";
	public static final String TAG_BREADCRUMB = "breadcrumbs";
	public static final String TAG_NEIGHBOUR = "region_neighbour";

	public static ATTag attag = null;

	LinearLayout llPrefReg;


	JSONArray regions = null;

	ArrayList<HashMap<String, String>> regionsList;
	String url;

	ListView lv;


	@Override
	public void onStart() {
		super.onStart();

		// Get an Analytics tracker to report app starts and uncaught exceptions etc.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	} 

	protected void onResume() {
		super.onResume();

		if (getListAdapter() != null) {
			((RegionsListAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Set in initialize when the "fromSplash" key is present; the extra's value is not read.
	 */
	boolean fromSplash = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// From the splash flow, Back first opens AdsList and then lets the base class
				// handle the key as usual.
				if (fromSplash) {
					startActivity(new Intent(getApplicationContext(), AdsList.class));
				} 
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.regions_list);

		initTermsChanged();
		
		initialize();

		attag = ATTag.init(this, App.getSubdomain(), App.getSiteId(), "");
		ATParams atp = new ATParams();
		atp.setPage("County list");
		atp.setLevel2("1");
		atp.xt_sendTag();

		// A list with fewer than 10 regions is treated as incomplete and fetched again, with
		// callback id 1.
		if (App.getRegions().isEmpty() || App.getRegions().size() < 10) {
			server.getRegions(this, 1); // getRegions
		} else {
			ListAdapter adapter = new RegionsListAdapter(this, App.getRegions(), false);
			setListAdapter(adapter);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// returns the item that is on position #position
				HashMap<String, String> clickedItem = (HashMap<String, String>) lv
						.getAdapter().getItem(position);
				
				boolean fromNeighbours = false;

				HashMap<String, String> selectedItem = new HashMap<String, String>();
				
				// Neighbouring-area entries map to their base region, found by the id with every
				// "00" removed; for example "1200" becomes "12". That region is then flagged as a
				// neighbour choice.
				if (clickedItem.get("url").contains("vecine")) {
					fromNeighbours = true;
					selectedItem = ((RegionsListAdapter)lv.getAdapter()).getItemById(clickedItem.get("id").replace("00", ""));
					selectedItem.put("region_neighbour", "yes");
				} else {
					// The adapter's own map is modified here, so the "no" flag stays on the listed
					// item.
					selectedItem = clickedItem; 
					selectedItem.put("region_neighbour", "no");
					if (clickedItem.get("url").contains("romania")) {
						fromNeighbours = true; // when selecting whole country
					} 
				}
				
				if (fromNeighbours) {
					// Choosing a whole region clears any preferred city.
					App.setPrefCity(null);
					App.setPrefRegion(selectedItem);
					if (fromSplash) {
						Intent intent = new Intent(getApplicationContext(), AdsList.class);
						startActivity(intent);
					} else {
						// The filter is built from App.getRegion(), which is read after
						// setPrefRegion above.
						App.addFilter("county", App.getRegion().get("id"), App.getRegion().get("regiune"), false);
						setResult(RESULT_OK, new Intent());
					}
					
					finish();
					
				} else {
					// The region is kept as temporary until CitiesList reports a result in
					// onActivityResult.
					App.setTempRegion(selectedItem);
					startActivityForResult(new Intent(getApplicationContext(), CitiesList.class), 1);
				}
			}
		});
	}


	/**
	 * Initialize url, regions adapters...
	 */
	private void initialize() {
		url = server.getBaseUrl() + "getRegions";
		regionsList = new ArrayList<HashMap<String, String>>();
		
		// Cleared on every creation, so a region left over from an earlier visit cannot be saved
		// by onActivityResult.
		App.setTempRegion(null);
		
		Bundle gotBundle = getIntent().getExtras();
		if (gotBundle != null) {
			if (gotBundle.containsKey("fromSplash")) {
				fromSplash = true;
			}
		}
		
		lv = (ListView) findViewById(android.R.id.list);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.choose_region);
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromSplash) {
					startActivity(new Intent(getApplicationContext(), AdsList.class));
				} else {
					RegionsList.super.onBackPressed();
				}
				finish();
			}
		});


	}

	public void onTaskCompleted(int callbackId, Object result) {

		dismissDialog();

		//Parsing Json
		ParseJson.parseRegions((String) result);

		ListAdapter adapter = new RegionsListAdapter(this, App.getRegions(), false);
		
		// With fewer than 10 regions the list is hidden and the empty view is shown instead; the
		// adapter is still set.
		if (adapter.isEmpty() || adapter.getCount() < 10) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		setListAdapter(adapter);
	}

	public void onPreExecuteTask(int callbackId) {
		
		// A missing connection only shows a toast; the loading dialog and the request still go
		// ahead.
		if(!App.checkInternetConnection()) {
			Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
		}
		
		showDialog(null, R.string.loading);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // regions -> cities
			if (resultCode == RESULT_OK) {
				// The temporary region from the click is promoted to the preferred region only
				// after the city screen succeeds.
				App.setPrefRegion(App.getTempRegion());
				if (fromSplash) {
					startActivity(new Intent(getApplicationContext(), AdsList.class));
				} else {
					App.addFilter("county", App.getRegion().get("id"), App.getRegion().get("regiune"), false);
					setResult(RESULT_OK, new Intent());
				}
				finish();
			} else
				if (data!=null){
					// CitiesList can ask for the whole chain to close by returning "closed" set to
					// true.
					if (data.getBooleanExtra("closed", false) == true) {
						finish();
					}
				}
			break;
		default:
			break;
		}
	}


}
