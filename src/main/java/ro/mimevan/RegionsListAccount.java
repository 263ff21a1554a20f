/*
 * Region picker for account settings. Unlike RegionsList, it saves no choice in App. A click opens
 * CitiesList with "fromAccount" and the clicked region. When a city comes back, both the region
 * and the city are returned to the caller in the result bundle. Regions come from App's default
 * list, which ParseJson.parseRegions fills; the list is fetched again when it holds fewer than 10
 * entries.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Choose region for the account settings
 * A click on a region goes to the cities list
 *
 */
public class RegionsListAccount extends BaseListActivity implements OnTaskCompleted {

	ImageButton ibBackButton;

	public static final String TAG_ID = "id";
	public static final String TAG_INITIALE = "initiale";
	public static final String TAG_REGIUNE = "regiune";
	public static final String TAG_URL = "url";
	public static final String TAG_BREADCRUMB = "breadcrumbs";
	public static final String TAG_NEIGHBOUR = "region_neighbour";


	JSONArray regions = null;

	ArrayList<HashMap<String, String>> regionsList;
	String url;

	ListView lv;
	
	/**
	 * Filled from the "settings_county" and "settings_city" extras, but only when
	 * "settings_county" is present.
	 */
	String currentSelectedRegion = "";
	String currentSelectedCity = "";

	/**
	 * Holds the last clicked region until CitiesList returns. This is the region put into the
	 * result.
	 */
	HashMap<String, String> tempSelectedItem = new HashMap<String, String>();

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.regions_list);

		initTermsChanged();
		
		initialize();
		

		// Fewer than 10 cached regions are treated as incomplete and fetched again with callback
		// id 1.
		if (App.getDefaultRegions().isEmpty() || App.getDefaultRegions().size() < 10) {
			server.getRegions(this, 1); // getRegions
		} else {
			ListAdapter adapter = new RegionsListAdapter(this, App.getDefaultRegions(), true);
			setListAdapter(adapter);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tempSelectedItem = (HashMap<String, String>) lv.getAdapter().getItem(position);
				Intent intent = new Intent(getApplicationContext(), CitiesList.class);
				intent.putExtra("fromAccount", true);
				// The region map is sent as a serializable extra so that CitiesList can load that
				// region's cities.
				intent.putExtra("region", tempSelectedItem);
				
				startActivityForResult(intent, 1);
			}
		});
		
	}


	/**
	 * Initialize url, regions adapters...
	 */
	private void initialize() {
		url = server.getBaseUrl() + "getRegions";
		regionsList = new ArrayList<HashMap<String, String>>();
		
		Bundle gotBundle = getIntent().getExtras();
		if (gotBundle != null) {
			if (gotBundle.containsKey("settings_county")) {
				currentSelectedRegion = gotBundle.getString("settings_county");
				currentSelectedCity = gotBundle.getString("settings_city");
			}
		}

		lv = (ListView) findViewById(android.R.id.list);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.choose_region);
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegionsListAccount.super.onBackPressed();
				finish();
			}
		});


	}

	public void onTaskCompleted(int callbackId, Object result) {

		dismissDialog();

		//Parsing Json
		ParseJson.parseRegions((String) result);

		// parseRegions replaces the default regions only when it parsed at least one, so a failed
		// fetch shows the list that was already there.
		ListAdapter adapter = new RegionsListAdapter(this, App.getDefaultRegions(), true);
		
		if (adapter.isEmpty() || adapter.getCount() < 10) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		setListAdapter(adapter);
	}

	public void onPreExecuteTask(int callbackId) {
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
				// A result is returned only when OK comes with a "city" extra. The break then
				// leaves the switch and skips the "closed" check below.
				if (data != null) { 
					if (data.getSerializableExtra("city") != null) {
						Intent result = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("region", tempSelectedItem);
						bundle.putSerializable("city", data.getSerializableExtra("city"));
						result.putExtras(bundle);
						setResult(RESULT_OK, result);
					
						finish();
						break;
					}
				} 
			} 
				{	
				// Reached on cancel, on missing data, or on OK without a city. A true "closed"
				// extra closes this screen too.
				if (data != null) {
					if (data.getBooleanExtra("closed", false) == true) {
						finish();
					}
				}
			}
			break;
		default:
			break;
		}
	}


}
