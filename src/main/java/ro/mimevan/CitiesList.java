/*
 * Shows the cities of one county and hands back the city the user taps. onCreate takes the county
 * from the "region" extra when the intent carries a "fromAccount" key, or otherwise from
 * App.getTempRegion(). It then asks the server for that county's cities with callback id 1.
 * onPreExecuteTask shows a loading dialog, and onTaskCompleted parses the reply into a
 * CitiesListAdapter. A tap either returns the city in the result intent (account mode) or stores
 * it as the preferred city and a filter, and then the activity finishes.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class CitiesList extends BaseListActivity implements
		OnTaskCompleted {
	JSONArray cities = null;
	ListView lv;
	ArrayList<HashMap<String, String>> citiesList;
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static ATTag attag = null;
	ImageButton ibBackButton;
	ImageButton ibClose;
	LinearLayout llPrefReg;

	LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * Set in onCreate. When it ends up null, the activity cancels at once instead of loading
	 * cities.
	 */
	HashMap<String, String> chosenRegion = new HashMap<String, String>();
	/**
	 * Passed to the parser and the adapter. It decides whether a tap returns the city to the
	 * caller or stores it in App.
	 */
	boolean fromAccount = false;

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
		// Rows are redrawn on return because the adapter reads the preferred city from App each
		// time it binds a row, so the checkmark follows any change made elsewhere.
		if (getListAdapter() != null)
			((CitiesListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cities_list);

		initTermsChanged();

		initialize();

		// Only the presence of the "fromAccount" key matters; its value is never read.
		Bundle gotBundle = getIntent().getExtras();
		if (gotBundle != null && gotBundle.containsKey("fromAccount")) {
			fromAccount = true;
			chosenRegion = (HashMap<String, String>) gotBundle
					.getSerializable("region");
		} else
			chosenRegion = App.getTempRegion();

		if (chosenRegion != null) {
			// The county map's "id" entry becomes the "id_county" request parameter. The reply
			// arrives later in onTaskCompleted.
			params.put("id_county", chosenRegion.get("id"));
			server.getCities(params, CitiesList.this, 1);

			final ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {

					@SuppressWarnings("unchecked")
					final HashMap<String, String> selectedItem = (HashMap<String, String>) lv
							.getAdapter().getItem(position);

					// In account mode the choice goes only to the caller through the result extra
					// "city", and App is left untouched.
					if (fromAccount) {
						Intent result = new Intent();
						result.putExtra("city", selectedItem);
						setResult(RESULT_OK, result);
					} else {
						// Outside account mode the city becomes the stored preferred city and is
						// also registered as a "category" filter, using its value and label.
						App.setPrefCity(selectedItem);
						App.addFilter("category", selectedItem.get(VALUE),
								selectedItem.get(LABEL), false);

						setResult(RESULT_OK, new Intent());
					}

					finish();
				}
			});

		} else {
			// With no county there is nothing to list. The caller gets RESULT_CANCELED with
			// "closed" set, just as the close button sends.
			Intent ret = new Intent();
			ret.putExtra("closed", true);
			setResult(RESULT_CANCELED, ret);
			finish();
		}
	}

	private void initialize() {
		citiesList = new ArrayList<HashMap<String, String>>();
		lv = (ListView) findViewById(android.R.id.list);

		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
				finish();
			}
		});

		ibClose = (ImageButton) findViewById(R.id.ibClose);
		ibClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ret = new Intent();
				ret.putExtra("closed", true);
				setResult(RESULT_CANCELED, ret);
				finish();
			}
		});
	}

	@Override
	public void onTaskCompleted(int callbackId, Object result) {
		dismissDialog();

		// The parser receives the same fromAccount flag as the adapter, so the two agree on the
		// mode.
		ArrayList<HashMap<String, String>> cityList = ParseJson
				.parseCities((String) result, fromAccount);

		ListAdapter adapter = new CitiesListAdapter(this, cityList, fromAccount);

		// An empty result hides the list and shows the empty view. The adapter is still set, so
		// onResume finds a non-null adapter.
		if (adapter.isEmpty()) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}

		setListAdapter(adapter);
	}

	@Override
	public void onPreExecuteTask(int callbackId) {
		// The toast is only a warning; the loading dialog is shown whether or not there is a
		// connection.
		if (!App.checkInternetConnection())
			Toast.makeText(this, getString(R.string.connection),
					Toast.LENGTH_LONG).show();

		showDialog(null, R.string.loading);
	}
}
