/*
 * Shows the category picker, taking categories from App's cache or, when it needs refreshing, from
 * the server. A server reply is parsed into App, and the adapter is rebuilt from there. Tapping a
 * row that differs from the current category stores it in App, adds a "category" filter and
 * returns RESULT_OK; every tap closes the screen.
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
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CategoriesList extends BaseListActivity implements OnTaskCompleted{
	/**
	 * TAG_ID and TAG_CATEGORY_JSON are the map keys the adapter and the click handler read from
	 * each category row.
	 */
	public static final String TAG_ID = "cat_id";
	public static final String TAG_CATEGORY_JSON = "categorie";
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_PARENT_JSON = "parinte";
	public static final String TAG_PARENT = "parent";
	
	// categories JSONArray
	JSONArray categories = null;
	String url;
	ArrayList<HashMap<String, String>> categoriesList;
	ListView lv;
	ListAdapter adapter;
	ImageButton ibBackButton;
	boolean filterOpen = false;
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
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
		setContentView(R.layout.categories_list);
		
		initTermsChanged();
		initialize();
		
		
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Categories List").build());
	
		// The server is asked for categories when the cache is empty or when App holds exactly one
		// region; otherwise the cached list is shown right away.
		if(App.getCategories().isEmpty() || App.getRegions().size() == 1) {
			server.getCategories(this, 1);
		} else {
			adapter = new CategoriesListAdapter(this, App.getCategories());
			setListAdapter(adapter);
		}
		
		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  @SuppressWarnings("unchecked")
			HashMap<String, String> selectedItem = (HashMap<String, String>) lv.getAdapter().getItem(position);
			  // Tapping the category that is already selected only closes the screen, with no new
			  // filter and no result set.
			  if(!App.getCategory().equals(selectedItem)) {
				  App.setCategory(selectedItem);
				  String idCat = selectedItem.get(TAG_ID);
				  String catName = selectedItem.get(TAG_CATEGORY_JSON);
				  App.addFilter("category", idCat, catName, false);
				  setResult(RESULT_OK, new Intent());
			  }
			  
			  finish();
		  }
		});  
	}
	
	
	private void initialize() {
		Bundle gotBundle = getIntent().getExtras();
		if(gotBundle != null && gotBundle.containsKey("isOpen")) filterOpen = true;
		// The url field is built here, but requests go through server.getCategories.
		url = server.getBaseUrl() + "getCategories/1";
		
		categoriesList = new ArrayList<HashMap<String, String>>();
		lv =(ListView) findViewById(android.R.id.list);
		((TextView)findViewById(R.id.title)).setText(R.string.choose_category);
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoriesList.super.onBackPressed();
				finish();
			}
		});
	}
	

	@Override
	public void onTaskCompleted(int callbackId, Object result) {
		// parseCategories stores into App, so the adapter is rebuilt from App rather than from
		// result.
		dismissDialog();
		ParseJson.parseCategories((String) result);
		
		adapter = new CategoriesListAdapter(this, App.getCategories());
		
		// One row or none counts as empty here: the list is hidden and the empty view shown.
		if(adapter.isEmpty() || adapter.getCount() == 1) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}
		setListAdapter(adapter);
	}

	@Override
	public void onPreExecuteTask(int callbackId) {
		// Being offline only brings up a toast; the loading dialog still appears and the request
		// still goes ahead.
		if(!App.checkInternetConnection()) { //if not connected to internet toast connection problem
			Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
		}
		showDialog(null, R.string.loading);
	}
	


}
