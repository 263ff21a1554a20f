/*
 * Shows a paged, filterable list of ads with a footer filter bar, a filters drawer, a search box
 * and a banner ad placed in the list. Every network call goes through `server` with an integer
 * callback id, and `onPreExecuteTask` and `onTaskCompleted` dispatch on that id. Id 4 turns the
 * current filter set into a list URL. That URL then drives id 2, which parses ads into
 * `App.adsList`. Id 5 loads the default filters and then requests extra filters under id 6 or 7,
 * and id 1 is a version check. List state lives in static `App` fields (`clearAds`, `showDialog`,
 * `nextPage`, `currentPage`, `lastTimestamp`, `listUrl`, `adapter`), which decide whether a
 * finished load replaces or appends rows and whether a blocking dialog appears.
 */
package ro.mimevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsList extends BaseDrawerActivity {

	/**
	 * Keys for JSON fields and filter maps. The TAG_FILTER_* values are the filter names passed to
	 * App.addFilter, App.getFilter and App.clearFilter.
	 */
	public static final String TAG_ANUNTURI = "anunturi";
	public static final String TAG_NAME = "name";
	public static final String TAG_FILTERS = "filters";
	public static final String TAG_DISPLAY_TYPE = "display_type";
	public static final String TAG_ID_CITY = "id_city";
	public static final String TAG_ID_REGION = "id_county";
	public static final String TAG_TYPE = "type";
	public static final String TAG_KEY = "key";
	public static final String TAG_LABEL = "label";
	public static final String TAG_VALUE = "value";
	public static final String TAG_VALUES = "values";
	public static final String TAG_FILTER_AD_TYPE = "ad_type";
	public static final String TAG_FILTER_CATEGORY = "category";
	public static final String TAG_FILTER_QUERY = "q";
	public static final String TAG_FILTER_CITY = "city";
	public static final String TAG_FILTER_REGION = "county";
	public static final String TAG_FILTER_USER_TYPE = "user_type";
	public static final String TAG_FILTER_ORDER_TYPE = "order_type";
	public static final String TAG_FILTER_REAL_ESTATE_TYPE = "real_estate_type";
	public static final String TAG_FILTER_IMG = "img";

	/**
	 * Request codes for startActivityForResult, handled in onActivityResult. PICK_REGION and
	 * PICK_CATEGORY share one branch there.
	 */
	public static final int PICK_REGION = 1;
	public static final int PICK_CATEGORY = 2;
	public static final int PICK_FILTER = 3;

	/**
	 * Holds a color resource id, not a color value. It is resolved through getColor where a color
	 * is needed and passed straight to setBackgroundResource elsewhere.
	 */
	int grayColor = R.color.light_gray;

	/**
	 * The ads array from the last parseAds call. It is reset to null at the start of each call, so
	 * it never carries over between responses.
	 */
	public static JSONArray jAds = null;

	/**
	 * Opens the details screen for a tapped ad. Only rows that are LinearLayout or RelativeLayout
	 * and contain a tvId view react, so other rows such as the footer are ignored. It is installed
	 * for layouts 0 and 2, and layout 1 sets no row listener.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			if (view instanceof LinearLayout || view instanceof RelativeLayout) {
				TextView clickedId = (TextView) view.findViewById(R.id.tvId);
				if (clickedId != null) {
					// on selecting a single ad launch the ad details
					// activity
					String pid = clickedId.getText().toString();

					Intent in = new Intent(getApplicationContext(),
							AdDetails.class);
					Bundle bundle = new Bundle();
					// The ad id is read from the row's hidden tvId text, and the myAds flag is
					// sent as false for this list.
					bundle.putString("id", pid);
					bundle.putBoolean("myAds", false);
					in.putExtras(bundle);
					startActivity(in);
				}
			}
		}
	};

	/**
	 * Analytics activity tracking is paired: started here and stopped in onStop.
	 */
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

	/**
	 * Fields copied from each ad object by ParseJson.parseJsonObj. date_approved_ts is also used
	 * for timestamp paging and for the duplicate check in allowAdding.
	 */
	public static final String[] adTags = new String[] { "id", "titlu", "src",
			"src_grid", "data", "pret_display", "date_approved_ts",
			"has_courier", "is_promoted", "has_courier_blue" };

	// ListView
	PullToRefreshListView ptrlv;
	/**
	 * The ListView wrapped by ptrlv. Adapters, footers and scroll handling are attached here, not
	 * to the pull-to-refresh wrapper.
	 */
	ListView lv;
	/**
	 * Lives inside the flLoading footer and is replaced whenever prepareListViewLayout inflates a
	 * new footer. Code must not keep an older reference to it.
	 */
	LinearLayout llLoadingParent;
	String version;
	// FrameLayout Loading
	FrameLayout flLoading;
	// Flag for a page load in progress
	boolean loadingMore;
	/**
	 * The last reported scroll state. onScroll only loads more while this is not idle, so layout
	 * changes that fire onScroll without user scrolling do not start a load.
	 */
	private int mCurrentScrollState;

	// Display type
	// Grid
	ImageButton ibGridLayout;

	// Footer filter bar
	LinearLayout fmenulist;
	LinearLayout llCategory;
	LinearLayout llCounty;
	LinearLayout llSearchFilters;

	TextView tvCategory;
	TextView tvCounty;
	TextView tvActiveFilters;
	TextView tvLabelCounty;

	// Footer layout
	LinearLayout filterOptions;

	MyEditText etSearch;

	RelativeLayout filtersDrawer;
	ListView lvFilters;

	PublisherAdView mAdView;
	LinearLayout mAdViewLayout;

	/**
	 * Tag instance created anew on each parseAdsRelatedData call that carries a xiti block.
	 */
	public static ATTag attag = null;

	/**
	 * Closes any open picker footer and moves focus back to the drawer if it is open. It also
	 * refreshes the list when another screen set App.notifyAdapter, and resumes the banner.
	 * Finally it takes focus away from the search box.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (filterOptions != null) {
			if (filterOptions.getVisibility() == View.VISIBLE) {
				footerOff();
				if (drawerLayout != null && filtersDrawer != null) {
					if (drawerLayout.isDrawerOpen(filtersDrawer)) {
						drawerLayout.requestFocus();
					}
				}
			}
		}
		// The flag is cleared only when an adapter exists. Otherwise it stays set for a later
		// resume.
		if (App.notifyAdapter) {
			if (App.adapter != null) {
				((BaseAdapter) App.adapter).notifyDataSetChanged();
				App.notifyAdapter = false;
			}
		}
		if (mAdView != null) {
			mAdView.resume();
		}
		if (App.notifyLoginPanelList) {
			refreshLogin();
			App.notifyLoginPanelList = false;
		}
		if (etSearch != null) {
			etSearch.clearFocus();
		}

		if (lv != null) {
			lv.requestFocus();
			lv.requestFocusFromTouch();
		}
	}

	/**
	 * The banner is destroyed before the superclass teardown, mirroring the pause order in
	 * onPause.
	 */
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/**
	 * Collects the ids of loaded ads whose date_approved_ts equals the last timestamp used for
	 * paging, from either the own-ads list or the public list. The next page is requested from
	 * that timestamp (see loadMoreListPage), so ads sharing it can arrive again. While the
	 * timestamp is null nothing matches, and the result is empty.
	 */
	static public ArrayList<String> getSameTimestampAds(boolean myAds) {

		ArrayList<String> ids = new ArrayList<String>();

		for (HashMap<String, String> ad : (myAds ? App.myAdsList
				: App.adsList)) {
			if (ad.containsKey("date_approved_ts")
					&& ad.get("date_approved_ts").equals(
							myAds ? App.myAdsLastTimestamp
									: App.lastTimestamp)) {
				ids.add(ad.get("id"));
			}
		}

		return ids;
	}

	/**
	 * Decides whether a parsed ad may be appended: it is rejected only if its id is among the
	 * same-timestamp ids. Example: lastTimestamp is T and loaded ads 5 and 6 carry T; an incoming
	 * id 6 is refused and id 7 is accepted. The id list is rebuilt on each call, so ads appended
	 * earlier in the same batch also count.
	 */
	static public boolean allowAdding(String id, boolean myAds) {

		ArrayList<String> ids = getSameTimestampAds(myAds);

		if (ids.isEmpty()) {
			return true;
		} else {
			if (ids.contains(id)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows the loading dialog, builds the views, and wires pull-to-refresh and endless scrolling.
	 * It then fires the version check (1), the search URL request (4) and the default filters
	 * request (5). initialize must run first, because it assigns ptrlv and lv and fills the
	 * location and category filters that getSearchUrl reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showDialog(null, R.string.loading);

		setContentView(R.layout.ads_list);

		initTermsChanged();

		initialize();

		// Set a listener to be invoked when the list should be refreshed.
		ptrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull refresh replaces the list from the first page without the blocking
				// dialog. ptrlv.onRefreshComplete is called when id 2 finishes.
				App.clearAds = true;
				App.showDialog = false;

				// Do work to refresh the list here.
				server.getSearchUrl(App.getAllFilters(), AdsList.this, 4);
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				mCurrentScrollState = scrollState;

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// With no further page the footer spinner is hidden and nothing is requested.
				if (App.nextPage) {
					// Loads more only when no load is running, the user is scrolling, and the last
					// row is reached. The total includes the footer and any header. Example: first
					// 15, visible 6, total 21 gives 21 >= 21 and triggers a load.
					if (!loadingMore
							&& ((firstVisibleItem + visibleItemCount) >= totalItemCount)
							&& (mCurrentScrollState != SCROLL_STATE_IDLE)) {
						llLoadingParent.setVisibility(View.VISIBLE);

						String newUrl = loadMoreListPage();

						// newUrl is null when the order is not "sp" and the last ad has no
						// timestamp. In that case no request is sent.
						if (newUrl != null) {
							// clearAds false makes id 2 append the page instead of clearing the
							// list.
							App.clearAds = false;
							App.showDialog = false;
							server.getAdsList(newUrl, AdsList.this, 2);
						}
					}
				} else {
					llLoadingParent.setVisibility(View.GONE);
				}
			}
		});

		this.server.getLastVersion(this, 1);

		// Get search url
		server.getSearchUrl(App.getAllFilters(), this, 4);

		// Get default filters
		server.getDefaultFilters(this, 5);
	}

	/**
	 * Resets the shared App list state so this screen starts with an empty list at page 0 and with
	 * fresh filter data. It builds the banner, list, drawer and footer bar, then fills the filter
	 * bar. The banner layout must exist before prepareListViewLayout, which passes it to every
	 * AdsAdapter it creates.
	 */
	private void initialize() {

		App.adsList = new ArrayList<HashMap<String, String>>();
		App.nextPage = false;
		App.currentPage = 0;
		App.lastTimestamp = null;
		App.clearAds = true;
		App.showDialog = true;

		App.clearAllFilterData();

		mAdViewLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.google_ad_list_item, null);

		// One banner view is created per activity and reused across layout switches. onPause,
		// onResume and onDestroy drive its lifecycle.
		mAdView = new PublisherAdView(this);
		mAdView.setAdUnitId(App.getAppContext().getResources()
				.getString(R.string.adUnitIdList));
		mAdView.setAdSizes(AdSize.SMART_BANNER);
		mAdView.loadAd(new PublisherAdRequest.Builder().build());

		mAdViewLayout.addView(mAdView);

		ptrlv = ((PullToRefreshListView) findViewById(R.id.lvAdsList));
		lv = ptrlv.getRefreshableView();

		ibGridLayout = (ImageButton) findViewById(R.id.ibGridLayout);
		ibGridLayout.setOnClickListener(this);

		// false applies the stored layout mode without advancing it.
		prepareListViewLayout(false);

		App.adapter = new AdsAdapter(this, App.adsList, mAdViewLayout);

		// updating listview
		lv.setAdapter(App.adapter);

		initLayoutData();

		filtersDrawer = (RelativeLayout) findViewById(R.id.filters_drawer);

		lvFilters = (ListView) findViewById(R.id.filtersList);

		// Set the list's click listener
		lvFilters.setOnItemClickListener(new DrawerItemClickListener());

		((ImageButton) findViewById(R.id.ibBackButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Closes an open picker first, then the drawer. If a list load is still
						// running and the dialog is wanted, the dialog is shown now, because
						// onPreExecuteTask skips it while the filters drawer is open.
						if (filterOptions != null) {
							if (filterOptions.getVisibility() == View.VISIBLE) {
								footerOff();
							}
						}
						drawerLayout.closeDrawer(filtersDrawer);
						if (App.showDialog) {
							if (loadingMore) {
								showDialog(null, R.string.loading);
							}
						}
					}
				});

		((TextView) findViewById(R.id.tvApply)).setOnClickListener(this);
		((TextView) findViewById(R.id.tvReset)).setOnClickListener(this);

		fmenulist = (LinearLayout) findViewById(R.id.fmenulist);

		llCategory = (LinearLayout) fmenulist.findViewById(R.id.llCategory);
		llCounty = (LinearLayout) fmenulist.findViewById(R.id.llCounty);
		llSearchFilters = (LinearLayout) fmenulist
				.findViewById(R.id.llSearchFilters);

		tvCategory = (TextView) fmenulist.findViewById(R.id.tvCategory);
		tvCounty = (TextView) fmenulist.findViewById(R.id.tvCounty);
		tvActiveFilters = (TextView) fmenulist
				.findViewById(R.id.tvActiveFilters);
		tvLabelCounty = (TextView) fmenulist.findViewById(R.id.tvLabelCounty);

		llCategory.setOnClickListener(this);
		llCounty.setOnClickListener(this);
		llSearchFilters.setOnClickListener(this);

		// Footer layout
		filterOptions = (LinearLayout) findViewById(R.id.filterOptions);

		etSearch = ((MyEditText) findViewById(R.id.etSearch));

		// Runs a search for search, done or unspecified IME actions, or for an Enter key event.
		// Returning true consumes the action.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search();
					handled = true;
				}
				return handled;
			}
		});

		// This fills the city, region and category filters before onCreate calls getSearchUrl.
		refreshFilterBar();
	}

	/**
	 * Adds a drawer listener on top of the base setup. Opening the filters drawer with no filters
	 * loaded requests the defaults again (5). Opening the account drawer hides tvNoNew and
	 * requests notifications with id 100, which the default branch of onTaskCompleted passes to
	 * the superclass.
	 */
	@Override
	void initLayoutData() {
		super.initLayoutData();
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerLayout.isDrawerOpen(filtersDrawer)
						&& (App.filtersAdapter == null
						|| App.filtersAdapter.getCount() == 0)) {
					server.getDefaultFilters(AdsList.this, 5);
				} else if (drawerLayout.isDrawerOpen(accountDrawer)) {
					accountDrawer.findViewById(R.id.tvNoNew)
							.setVisibility(View.GONE);
					server.getNotification(AdsList.this, 100);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
	}

	/**
	 * Stores non-empty search text as the q filter, with the URL-encoded form as value and the raw
	 * text as label. Empty text removes the filter. It then hides the keyboard, returns focus to
	 * the list and reloads from the first page with the dialog.
	 */
	private void search() {

		String searchQuery = etSearch.getText().toString();
		if (!searchQuery.equals("")) {

			String q = "";
			try {
				// UTF-8 is a standard charset in Java, so the catch does not run and q always
				// holds the encoded text.
				q = URLEncoder.encode(searchQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			App.addFilter(TAG_FILTER_QUERY, q, searchQuery, false);

			// Sends an analytics screen view with the encoded query in custom dimension 20.
			EasyTracker
					.getInstance(this)
					.send(MapBuilder.createAppView()
							.set("&cd", "Search query")
							.set(Fields.customDimension(20), q).build());

		} else {
			App.clearFilter(TAG_FILTER_QUERY);
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		etSearch.clearFocus();

		if (lv != null) {
			lv.requestFocus();
			lv.requestFocusFromTouch();
		}

		App.clearAds = true;
		App.showDialog = true;
		server.getSearchUrl(App.getAllFilters(), this, 4);
	}

	/**
	 * Runs the in-place search. Returning false tells Android that no system search UI was
	 * started.
	 */
	@Override
	public boolean onSearchRequested() {
		search();
		return false;
	}

	/**
	 * Dispatches clicks from the grid button, filter bar and drawer buttons. Ids not handled here
	 * go to the base class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibGridLayout:
			prepareListViewLayout(true);
			break;
		case R.id.llCategory:
			startActivityForResult(new Intent(getApplicationContext(),
					CategoriesList.class), PICK_CATEGORY);
			break;
		// Clears every filter and the double-picker records, and restores the default filters. It
		// then redraws the drawer rows and reloads from the first page.
		case R.id.tvReset:
			App.clearFilters();
			App.activeDoublePickerFilters.clear();
			App.resetDefaultFilters();
			lvFilters.invalidateViews();
			App.clearAds = true;
			App.showDialog = true;
			server.getSearchUrl(App.getAllFilters(), this, 4);
			break;
		// Filter choices made in the drawer have already started their own search, so Apply only
		// closes the drawer. It shows the dialog if a list load is still running, since the dialog
		// was skipped while the drawer was open.
		case R.id.tvApply:
			drawerLayout.closeDrawer(filtersDrawer);
			if (App.showDialog) {
				if (loadingMore) {
					showDialog(null, R.string.loading);
				}
			}
			break;
		case R.id.llCounty:
			startActivityForResult(new Intent(getApplicationContext(),
					RegionsList.class), PICK_REGION);
			break;
		case R.id.llSearchFilters:
			drawerLayout.openDrawer(filtersDrawer);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * Layout 0 gets a white content background and layouts 1 and 2 get gray. Any other value
	 * leaves the background unchanged.
	 */
	private void setLayoutColor() {
		switch (App.getAdsListLayout()) {
		case 0:
			findViewById(R.id.content_frame).setBackgroundResource(R.color.white);
			break;
		case 1:
		case 2:
			findViewById(R.id.content_frame).setBackgroundResource(grayColor);
			break;
		}
	}

	/**
	 * Applies the stored list layout, or advances it 0 → 1 → 2 → 0 when clicked is true. It
	 * rebuilds the footer spinner, dividers, toggle icon, row click listener and adapter, then
	 * scrolls back near the previous position. The position is halved when entering mode 1 and
	 * doubled when entering mode 2. Example: first visible 10 in mode 0 becomes 5 in mode 1,
	 * selected as 6.
	 */
	private void prepareListViewLayout(boolean clicked) {

		int index = lv.getFirstVisiblePosition();

		int mode = App.getAdsListLayout();

		// Cycle through the three layouts
		if (clicked) {
			switch (mode) {
			case 0:
				mode = 1;
				break;
			case 1:
				mode = 2;
				break;
			case 2:
				mode = 0;
				break;
			}
			App.setAdsListLayout(mode);
		}

		ColorDrawable div1 = new ColorDrawable(getResources()
				.getColor(grayColor));
		ColorDrawable div2 = new ColorDrawable(getResources().getColor(
				R.color.white));

		// The old footer is removed before a new one is inflated, so footers do not pile up across
		// switches.
		lv.removeFooterView(flLoading);

		switch (App.getAdsListLayout()) {
		case 0:
			lv.setCacheColorHint(R.color.white);
			lv.setDividerHeight(Utils.DipToPx(3));
			lv.setDivider(div2);

			flLoading = (FrameLayout) LayoutInflater.from(this).inflate(
					R.layout.ads_list_loading, null);
			llLoadingParent = (LinearLayout) flLoading
					.findViewById(R.id.llLoadingParent);

			flLoading.setBackgroundResource(R.color.white);
			llLoadingParent.setBackgroundResource(R.color.white);

			ibGridLayout.setImageResource(R.drawable.grid);
			lv.setOnItemClickListener(clickListener);
			break;
		case 1:
			lv.setCacheColorHint(grayColor);
			lv.setDividerHeight(Utils.DipToPx(5));
			lv.setDivider(div1);

			flLoading = (FrameLayout) LayoutInflater.from(this).inflate(
					R.layout.ads_list_loading_gridtwo, null);
			llLoadingParent = (LinearLayout) flLoading
					.findViewById(R.id.llLoadingParent);

			flLoading.setBackgroundResource(grayColor);
			llLoadingParent.setBackgroundResource(grayColor);

			ibGridLayout.setImageResource(R.drawable.gridone);
			// Mode 1 installs no row click listener.
			lv.setOnItemClickListener(null);
			index /= 2;
			break;
		case 2:
			lv.setCacheColorHint(grayColor);
			lv.setDividerHeight(Utils.DipToPx(5));
			lv.setDivider(div1);

			flLoading = (FrameLayout) LayoutInflater.from(this).inflate(
					R.layout.ads_list_loading, null);
			llLoadingParent = (LinearLayout) flLoading
					.findViewById(R.id.llLoadingParent);

			flLoading.setBackgroundResource(grayColor);
			llLoadingParent.setBackgroundResource(grayColor);

			ibGridLayout.setImageResource(R.drawable.list);
			lv.setOnItemClickListener(clickListener);
			index *= 2;
			break;
		}

		setLayoutColor();

		lv.addFooterView(flLoading);

		// A new adapter is created after the mode is stored and the footer added, so rows are
		// built again for the current layout.
		App.adapter = new AdsAdapter(this, App.adsList, mAdViewLayout);

		lv.setAdapter(App.adapter);

		// The +1 offset matches the setSelection(1) used for the top of a freshly loaded list.
		lv.setSelection(index + 1);
	}

	/**
	 * A confirmed region or category pick clears the filter data, requests new default filters and
	 * reloads the list. A return from FilterActivity reloads and redraws the drawer rows whatever
	 * its result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REGION:
		case PICK_CATEGORY:
			if (resultCode == RESULT_OK) {
				App.clearAllFilterData();
				server.getDefaultFilters(AdsList.this, 5);
				App.clearAds = true;
				App.showDialog = true;
				server.getSearchUrl(App.getAllFilters(), this, 4);
			}

			break;
		case PICK_FILTER:// parse ads list with server given url
			App.clearAds = true;
			App.showDialog = true;
			server.getSearchUrl(App.getAllFilters(), this, 4);
			lvFilters.invalidateViews();
			break;
		}
	}

	/**
	 * Opens the editor for a tapped drawer filter, chosen by its display_type. action_menu shows
	 * an option list in the footer, new_page starts FilterActivity, and double_picker shows the
	 * range wheels in the footer. Other types do nothing. A lookup that throws, such as a position
	 * outside the merged list, is swallowed and leaves filterDetails null, so the tap is ignored.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			HashMap<String, String> filterDetails = null;
			try {
				filterDetails = App.getMergedFilters().get(position);
			} catch (Exception e) {
			}

			if (filterDetails != null) {

				String displayType = filterDetails.get(TAG_DISPLAY_TYPE);

				if (displayType.equals("action_menu")) {

					footerOn(createListView(filterDetails));

				} else if (displayType.equals("new_page")) {

					Intent intent = new Intent(getApplicationContext(),
							FilterActivity.class);
					intent.putExtra("filterDetails", filterDetails);

					AdsList.this.startActivityForResult(intent, PICK_FILTER);

				} else if (displayType.equals("double_picker")) {

					footerOn(createDoublePicker(filterDetails));

				}
			}
		}
	}

	/**
	 * Advances currentPage by 20 and builds the next page URL from App.listUrl. With order "sp" it
	 * uses a page number currentPage/20 + 1, so after the first page currentPage is 20 and the
	 * page is 2. Other orders use the date_approved_ts of the last loaded ad, so the list must
	 * hold at least one ad. It returns null when that timestamp is missing.
	 */
	public static String loadMoreListPage() {
		App.currentPage += 20;

		int index;
		String newUrl = App.listUrl;

		if (App.getFilter(TAG_FILTER_ORDER_TYPE, false).equals("sp")) {

			// For query-string URLs, everything from an existing "&page=" onward is cut before the
			// new value is appended. Example: "...cauta?x=1&page=2" becomes "...cauta?x=1&page=3".
			if (App.listUrl.contains("cauta?")) {

				index = App.listUrl.indexOf("&page=");

				newUrl = (index == -1 ? App.listUrl : App.listUrl.substring(0,
						index))
						+ "&page=" + ((App.currentPage / 20) + 1);
			} else {

				// For path URLs, everything from an existing "/incepedela-" is cut, or else
				// ".html" is removed, before "/incepedela-<n>.html" is added. Example:
				// ".../list.html" at page offset 20 becomes ".../list/incepedela-20.html".
				index = App.listUrl.indexOf("/incepedela-");

				newUrl = (index == -1 ? App.listUrl.replace(".html", "")
						: App.listUrl.substring(0, index))
						+ "/incepedela-" + App.currentPage + ".html";

			}
		} else {

			// The stored timestamp is the value getSameTimestampAds compares against when the next
			// page arrives.
			App.lastTimestamp = App.adsList.get(App.adsList.size() - 1).get(
					"date_approved_ts");

			if (App.lastTimestamp != null) {
				if (App.listUrl.contains("cauta?")) {

					index = App.listUrl.indexOf("&page=");

					newUrl = (index == -1 ? App.listUrl : App.listUrl
							.substring(0, index))
							+ "&page=" + App.lastTimestamp;
				} else {

					index = App.listUrl.indexOf("/incepedela-");

					newUrl = (index == -1 ? App.listUrl.replace(".html", "")
							: App.listUrl.substring(0, index))
							+ "/incepedela-" + App.lastTimestamp + ".html";

				}
			} else {
				newUrl = null;
			}
		}

		return newUrl;
	}

	/**
	 * Reads the "ads" array for own ads or the "anunturi" array otherwise. Each object is turned
	 * into a map with the matching tag set. Empty maps and ids refused by allowAdding are skipped,
	 * and the rest are appended to App.myAdsList or App.adsList. An object that fails to parse is
	 * skipped, and a missing array adds nothing.
	 */
	public static void parseAds(JSONObject json, boolean myAds) {

		jAds = null;

		// Getting JSON Arrays
		try {
			if (myAds) {
				jAds = json.optJSONArray("ads");
			} else {
				jAds = json.optJSONArray("anunturi");
			}
		} catch (Exception e) {
		}

		if (jAds != null && jAds.length() > 0) {

			// looping through All Ads
			for (int i = 0; i < jAds.length(); i++) {
				try {
					HashMap<String, String> ad = myAds ? ParseJson.parseJsonObj(
							jAds.getJSONObject(i), MyAdsList.adTags)
							: ParseJson.parseJsonObj(jAds.getJSONObject(i),
									adTags);

					if (!ad.isEmpty()) {
						if (allowAdding(ad.get("id"), myAds)) {
							if (myAds) {
								App.myAdsList.add(ad);
							} else {
								App.adsList.add(ad);
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Stores has_next_page (false when absent) and the session before the analytics block. A
	 * failure in that block therefore never affects paging. All exceptions in the analytics part
	 * are swallowed.
	 */
	public static void parseAdsRelatedData(JSONObject json) {

		App.nextPage = json.optBoolean("has_next_page", false);

		App.setSession(json.optString("session"));

		try {
			JSONObject xiti = json.optJSONObject("xiti");
			if (xiti != null) {
				String multc = xiti.optString("multc");
				String pagename = xiti.optString("page");

				// XiTi SEND ATTAGS
				String[] parts = multc.split("&");
				int partsLen = parts.length;

				attag = ATTag.init(App.getAppContext(), App.getSubdomain(),
						App.getSiteId(), "");

				ATParams atp = new ATParams();
				atp.setPage(pagename);

				atp.setLevel2("2");

				if (partsLen > 0) {

					for (int i = 0; i < partsLen; i++) {
						String[] xitiParams = parts[i].split("=");

						if (xitiParams.length == 2) {

							atp.setCustomCritera(xitiParams[0].substring(1),
									xitiParams[1]);

						}
					}
				}

				atp.xt_sendTag();

				EasyTracker.getInstance(App.getAppContext()).send(
						MapBuilder.createAppView().set("&cd", pagename).build());

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles each finished request by callback id. Ids not handled here go to the base class.
	 */
	@Override
	public void onTaskCompleted(int callbackId, Object result) {
		JSONObject jObj = null;
		String response = null;
		switch (callbackId) {
		case 1:
			// Records when the update prompt was shown. Download opens the app's store page
			// through the market: scheme, and cancel only dismisses.
			if (App.needsUpdate((String) result)) {
				App.lastUpdateQuery = new Date();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"Un nou update al aplicatiei anunturi.example este disponibil.")
						.setCancelable(true)
						.setPositiveButton(R.string.download,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id=ro.mimevan"));
										AdsList.this.startActivity(intent);
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		case 2:
			// When clearAds is set, the list is emptied, paging restarts at 0, the filter bar is
			// refreshed and a new banner loads. This happens before parsing, so a fresh search
			// never keeps old rows.
			llLoadingParent.setVisibility(View.GONE);
			// If array list is cleared, reset the values to the beggining
			if (App.clearAds) {
				App.adsList.clear();
				App.currentPage = 0;
				refreshFilterBar();
				if (mAdView != null) {
					mAdView.loadAd(new PublisherAdRequest.Builder().build());
				}
			}

			// The first visible row and its pixel offset are saved before the adapter is reset. An
			// appended page can then keep the user's place.
			int index = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			// On a parse failure an error dialog is shown and the empty object is parsed instead.
			// That adds no ads and sets nextPage to false.
			jObj = new JSONObject();
			try {
				response = (String) result;
				jObj = new JSONObject(response);
			} catch (JSONException e){ 
				App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
			}

			parseAds(jObj, false);
			((BaseAdapter) App.adapter).notifyDataSetChanged();

			// An empty result swaps in a one-row adapter with the no-ads text and a white
			// background. The real adapter is set again on the next non-empty load.
			if (App.adapter.isEmpty()) {
				ArrayAdapter<String> adp = new ArrayAdapter<String>(this,
						R.layout.one_item_listview, new String[] { getResources()
								.getString(R.string.no_ads) });
				findViewById(R.id.content_frame).setBackgroundResource(R.color.white);
				llLoadingParent.setVisibility(View.GONE);
				lv.setAdapter(adp);
				ptrlv.onRefreshComplete();
			} else {
				setLayoutColor();
				lv.setAdapter(App.adapter);
				ptrlv.onRefreshComplete();
				// Appended pages restore the saved position, and a fresh search goes to row 1.
				if (!App.clearAds) {
					lv.setSelectionFromTop(index, top);
				} else
					lv.setSelection(1);
			}

			// The dialog is dismissed and loadingMore cleared only after the list is updated.
			// parseAdsRelatedData then sets nextPage for the following scroll.
			dismissDialog();
			loadingMore = false;
			parseAdsRelatedData(jObj);
			break;
		case 4:
			try {
				response = (String) result;
				// The response's "success" value is a path appended to the server base URL. It
				// becomes App.listUrl, the base for paging, and the first page is then fetched
				// under id 2. Without "success" nothing is fetched. Any error dismisses the dialog
				// and shows a connection error or a generic error depending on connectivity.
				JSONObject urlJson = new JSONObject(response);
				if (urlJson.opt("success") != null) {
					App.listUrl = server.getBaseUrl()
							+ urlJson.getString("success");
					server.getAdsList(App.listUrl, this, 2);
				}
			} catch (Exception e) {
				dismissDialog();
				if (!App.checkInternetConnection()) {
					App.createAlertDialog(this, "Eroare", getResources()
							.getString(R.string.connectionError), null, false);
				} else {
					App.createAlertDialog(this, "Eroare", getResources()
							.getString(R.string.errorGallery), null, false);
				}

			}
			break;
		case 5:
			response = (String) result;
			// The false flag selects default-filter parsing. The drawer adapter is rebuilt from
			// the merged filters, and the extra filters for the current category are requested
			// next.
			ParseJson.parseFilters(response, false);

			App.filtersAdapter = new FiltersListAdapter(this, App.getMergedFilters());
			lvFilters.setAdapter(App.filtersAdapter);

			getExtraFilters();

			break;
		case 7:
			try {
				response = (String) result;
				// The true flag selects extra-filter parsing. Failures are swallowed and leave the
				// previous drawer adapter in place.
				ParseJson.parseFilters(response, true);

				App.filtersAdapter = new FiltersListAdapter(this, App.getMergedFilters());
				lvFilters.setAdapter(App.filtersAdapter);
			} catch (Exception e) {
			}
			break;
		case 6:
			try {
				response = (String) result;
				ParseJson.parseFilters(response, true);

				App.filtersAdapter = new FiltersListAdapter(this, App.getMergedFilters());
				lvFilters.setAdapter(App.filtersAdapter);
			} catch (Exception e) {
			}
			break;
		default:
			super.onTaskCompleted(callbackId, result);
		}
	}

	/**
	 * Runs before each request. Ids 2 and 4 warn with a toast when offline but still proceed. Id 2
	 * marks a load as running. Id 4 shows the dialog only if showDialog is set and the filters
	 * drawer is closed.
	 */
	@Override
	public void onPreExecuteTask(int callbackId) {
		switch (callbackId) {
		case 1:
			break;
		case 2:
			if (!App.checkInternetConnection()) {
				Toast.makeText(this, getString(R.string.connection),
						Toast.LENGTH_LONG).show();
			}
			loadingMore = true;
			break;
		case 4:
			if (!App.checkInternetConnection()) {
				Toast.makeText(this, getString(R.string.connection),
						Toast.LENGTH_LONG).show();
			}
			if (App.showDialog) {
				if (!drawerLayout.isDrawerOpen(filtersDrawer)) {
					showDialog(null, R.string.loading);
				}
			}

			break;
		default:
			super.onPreExecuteTask(callbackId);
			break;
		}
	}

	/**
	 * Requests the extra filters for the current category. For real estate it drops the ad_type
	 * filter and requests by category plus real_estate_type, sending region and city as post
	 * parameters (id 7). Otherwise it drops real_estate_type and requests by category only (id 6).
	 * Example: category "12" and type "3" give the arguments "123" and "12/3".
	 */
	private void getExtraFilters() {

		String catId = App.getFilter(TAG_FILTER_CATEGORY, false);

		if (App.isRealEstate()) {

			App.clearFilter(TAG_FILTER_AD_TYPE);

			String adType = App.getFilter(TAG_FILTER_REAL_ESTATE_TYPE, false);

			HashMap<String, String> postParams = new HashMap<String, String>();

			postParams.put(TAG_ID_REGION, App.getFilter(TAG_FILTER_REGION,
					false));
			postParams.put(TAG_ID_CITY, App.getFilter(TAG_FILTER_CITY, false));

			server.getRealEstateExtraFilters(catId + adType, catId + "/"
					+ adType, postParams, this, 7);
		} else {
			App.clearFilter(TAG_FILTER_REAL_ESTATE_TYPE);
			server.getExtraFilters(catId, catId, this, 6);
		}
	}

	/**
	 * Replaces the footer's content with one full-width picker view and shows it. Focus moves from
	 * the drawer to the footer, and back handling closes it first.
	 */
	protected void footerOn(View footerView) {
		filterOptions.removeAllViews();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		footerView.setLayoutParams(lp);
		filterOptions.addView(footerView);
		filterOptions.setVisibility(View.VISIBLE);
		filterOptions.requestFocus();
		drawerLayout.clearFocus();
	}

	/**
	 * Hides the footer picker and gives focus to flLayout.
	 */
	protected void footerOff() {
		filterOptions.setVisibility(View.GONE);
		findViewById(R.id.flLayout).requestFocus();
	}

	/**
	 * Writes the city, region and category from preferences into the filters each time, and
	 * updates the bar's labels. With no preferred city the city filter is "0" with an empty label,
	 * and only the county is shown. It also restores the query text into the search box.
	 */
	protected void refreshFilterBar() {

		String cityName = "";
		String cityId = "0";

		HashMap<String, String> city = App.getPrefCity();
		if (city != null) {
			cityName = city.get(TAG_LABEL);
			cityId = city.get(TAG_VALUE);
		}

		App.addFilter(TAG_FILTER_CITY, cityId, cityName, false);

		HashMap<String, String> region = App.getRegion();

		String regName = region.get("regiune");

		App.addFilter(TAG_FILTER_REGION, region.get("id"), regName, false);

		if (cityId.equals("0")) {
			tvLabelCounty.setText(R.string.county);
			tvCounty.setText(regName);
		} else {
			tvLabelCounty.setText(R.string.cityCounty);
			tvCounty.setText(cityName + ", " + regName);
		}

		HashMap<String, String> category = App.getCategory();
		String idCat = category.get("cat_id");
		String catName = category.get("categorie");

		App.addFilter(TAG_FILTER_CATEGORY, idCat, catName, false);

		tvCategory.setText(catName);

		// Counts the user-set filters. The total is reduced by one per double-picker record,
		// because a range stores two filters but one record. Order and query are subtracted when
		// set, and the three location and category filters always added above are taken off at the
		// end, floored at 0. Example: 7 filters, 1 range record, order set and no query gives
		// 7-1-1-3 = 2.
		int activeFilters = App.getAllFilters().size()
				- App.activeDoublePickerFilters.size();

		if (App.getFilter(TAG_FILTER_ORDER_TYPE, true).length() > 0) {
			activeFilters--;
		}

		if (App.getFilter(TAG_FILTER_QUERY, true).length() > 0) {
			etSearch.setText(App.getFilter(TAG_FILTER_QUERY, true));
			activeFilters--;
		}

		tvActiveFilters.setText(getResources()
				.getString(R.string.activeFilters)
				.replace(
						"{n}",
						""
								+ (activeFilters - 3 > 0 ? activeFilters - 3
										: 0)));

		etSearch.clearFocus();

		lv.requestFocus();
		lv.requestFocusFromTouch();
	}

	/**
	 * Builds the two-wheel range picker for a filter whose "keys" holds two filter keys separated
	 * by "~". Each wheel lists the options of one key, with the current filter values preselected.
	 * The title shows "label from - to", with the "De la" and "Pana la" entries displayed as
	 * "Oricare" and equal ends collapsed to one value. Any other key count hides the wheels, and
	 * Done only closes the footer.
	 */
	public RelativeLayout createDoublePicker(
			HashMap<String, String> filterDetails) {

		String key = filterDetails.get("keys");
		final String label = filterDetails.get("label");
		final boolean isExtra = filterDetails.get("isExtra").equals("yes");

		LayoutInflater inflater = getLayoutInflater();

		RelativeLayout llDoublePicker = (RelativeLayout) inflater.inflate(
				R.layout.filter_double, null);

		final TextView title = ((TextView) llDoublePicker
				.findViewById(R.id.tvTitle));
		title.setText(label);

		final WheelView wheelLeft = (WheelView) llDoublePicker
				.findViewById(R.id.wvLeft);

		final WheelView wheelRight = (WheelView) llDoublePicker
				.findViewById(R.id.wvRight);

		final String[] pickers = key.split("~");

		if (pickers.length == 2) {

			// An array so the scroll listeners, which must capture final values, can read both
			// option counts.
			final int[] len = new int[] { 0, 0 };

			ArrayList<HashMap<String, String>> optionsLeft = App
					.getFilterOptions(pickers[0]);

			ArrayList<HashMap<String, String>> optionsRight = App
					.getFilterOptions(pickers[1]);

			if (optionsLeft != null) {
				len[0] = optionsLeft.size();
			}

			if (optionsRight != null) {
				len[1] = optionsRight.size();
			}

			final String[] filterValuesLeft = new String[len[0]];
			final String[] filterValuesRight = new String[len[1]];
			String[] valuesLeft = new String[len[0]];
			String[] valuesRight = new String[len[1]];

			int currentLeft = 0;
			int currentRight = 0;

			final ArrayWheelAdapter<String> adapterLeft = new ArrayWheelAdapter<String>(
					this, valuesLeft);
			int i = 0;
			for (HashMap<String, String> option : optionsLeft) {
				// Preselects the option whose id equals the stored filter value. If several match
				// the last wins, and with no match index 0 is selected.
				if (option.get("id").equals(App.getFilter(pickers[0], false))) {
					currentLeft = i;
				}
				valuesLeft[i] = option.get("name");
				filterValuesLeft[i++] = option.get("id");
			}
			adapterLeft.setTextSize(18);
			wheelLeft.setViewAdapter(adapterLeft);
			wheelLeft.setCurrentItem(currentLeft);

			final ArrayWheelAdapter<String> adapterRight = new ArrayWheelAdapter<String>(
					this, valuesRight);
			i = 0;
			for (HashMap<String, String> option : optionsRight) {
				if (option.get("id").equals(App.getFilter(pickers[1], false))) {
					currentRight = i;
				}
				valuesRight[i] = option.get("name");
				filterValuesRight[i++] = option.get("id");
			}
			adapterRight.setTextSize(18);
			wheelRight.setViewAdapter(adapterRight);
			wheelRight.setCurrentItem(currentRight);

			// Calculate intial title
			String valLeft;
			if (adapterLeft.getItemText(currentLeft).equals("De la")) {
				valLeft = "Oricare";
			} else {
				valLeft = "" + (adapterLeft.getItemText(currentLeft));
			}

			String valRight;

			if (adapterRight.getItemText(currentRight).equals("Pana la")) {
				valRight = "Oricare";
			} else {
				valRight = "" + (adapterRight.getItemText(currentRight));
			}

			if (valLeft.equals(valRight)) {
				title.setText(label + " " + valLeft);
			} else {
				title.setText(label + " " + valLeft + " - " + valRight);
			}

			// After the left wheel stops, if both selected ids are non-empty, the labels are
			// compared as numbers after stripping non-digits. If left exceeds right, the right
			// wheel moves to the first entry from index 1 whose number is at least left. Example:
			// left 500 and right 200 move the right wheel to the first entry of 500 or more. A
			// label with no digits fails to parse, and the wheels stay as they are.
			wheelLeft.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
				}

				public void onScrollingFinished(WheelView wheel) {

					String labelLeft = "" + adapterLeft.getItemText(wheelLeft.getCurrentItem());
					String labelRight = "" + adapterRight.getItemText(wheelRight.getCurrentItem());
					String filterValLeft = filterValuesLeft[wheelLeft.getCurrentItem()];
					String filterValRight = filterValuesRight[wheelRight.getCurrentItem()];

					if (!filterValLeft.equals("") && !filterValRight.equals("")) {

						try{
							int valueLeftInt = Integer.parseInt(labelLeft.replaceAll("[\\D]",""));
							int valueRightInt = Integer.parseInt(labelRight.replaceAll("[\\D]",""));
							if (valueLeftInt > valueRightInt) {
								for (int i = 1; i < len[1]; i++) {
									int rightValue =  Integer.parseInt(("" + adapterRight.getItemText(i)).replaceAll("[\\D]",""));
									if (rightValue >= valueLeftInt) {
										wheelRight.setCurrentItem(i);
										break;
									}
								}
							}
						}catch(Exception e){
							//Prevents parse exception
						}
					}

					String valLeft;
					if (adapterLeft.getItemText(wheelLeft.getCurrentItem()).equals("De la")) {
						valLeft = "Oricare";
					} else {
						valLeft = "" + (adapterLeft.getItemText(wheelLeft.getCurrentItem()));
					}

					String valRight;

					if (adapterRight.getItemText(wheelRight.getCurrentItem()).equals("Pana la")) {
						valRight = "Oricare";
					} else {
						valRight = "" + (adapterRight.getItemText(wheelRight.getCurrentItem()));
					}
					if (valLeft.equals(valRight)) {
						title.setText(label + " " + valLeft);
					} else {
						title.setText(label + " " + valLeft + " - "	+ valRight);
					}

				}
			});

			// The mirror for the right wheel: if left exceeds right, the left wheel is set to
			// every entry from index 1 whose number is at most right, so the last such entry wins.
			// Example: left options 100, 200, 300 at indices 1 to 3 with right 250 leave the left
			// wheel on 200.
			wheelRight.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
				}

				public void onScrollingFinished(WheelView wheel) {
					
					String labelLeft = "" + adapterLeft.getItemText(wheelLeft.getCurrentItem());
					String labelRight = "" + adapterRight.getItemText(wheelRight.getCurrentItem());
					String filterValLeft = filterValuesLeft[wheelLeft.getCurrentItem()];
					String filterValRight = filterValuesRight[wheelRight.getCurrentItem()];

					if (!filterValLeft.equals("") && !filterValRight.equals("")) {

						try{
							int valueLeftInt = Integer.parseInt(labelLeft.replaceAll("[\\D]",""));
							int valueRightInt = Integer.parseInt(labelRight.replaceAll("[\\D]",""));
							if (valueLeftInt > valueRightInt) {
								for (int i = 1; i < len[0]; i++) {
									int leftValue =  Integer.parseInt(("" + adapterLeft.getItemText(i)).replaceAll("[\\D]",""));
									if (leftValue <= valueRightInt) {
										wheelLeft.setCurrentItem(i);
									}
								}
							}
						}catch(Exception e){
							//Prevents parse exception
						}

					}

					String valLeft;
					if (adapterLeft.getItemText(wheelLeft.getCurrentItem()).equals("De la")) {
						valLeft = "Oricare";
					} else {
						valLeft = "" + (adapterLeft.getItemText(wheelLeft.getCurrentItem()));
					}

					String valRight;

					if (adapterRight.getItemText(wheelRight.getCurrentItem()).equals("Pana la")) {
						valRight = "Oricare";
					} else {
						valRight = "" + (adapterRight.getItemText(wheelRight.getCurrentItem()));
					}

					if (valLeft.equals(valRight)) {
						title.setText(label + " " + valLeft);
					} else {
						title.setText(label + " " + valLeft + " - "	+ valRight);
					}
				}
			});

			ImageButton ivDone = (ImageButton) llDoublePicker
					.findViewById(R.id.ivDone);

			// Stores both ends as filters, with placeholder labels saved as "Oricare", and records
			// the range key. It then reloads from the first page, redraws the drawer rows and
			// closes the footer.
			ivDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Done button, apply and send search query
					App.addFilter(pickers[0],
							filterValuesLeft[wheelLeft.getCurrentItem()],
							adapterLeft.getItemText(wheelLeft.getCurrentItem())
									.equals("De la") ? "Oricare" : ""
									+ (adapterLeft
											.getItemText(wheelLeft
													.getCurrentItem())),
							isExtra);
					App.addFilter(
							pickers[1],
							filterValuesRight[wheelRight.getCurrentItem()],
							adapterRight
									.getItemText(wheelRight.getCurrentItem())
									.equals("Pana la") ? "Oricare" : ""
									+ (adapterRight
											.getItemText(wheelRight
													.getCurrentItem())),
							isExtra);

					App.activeDoublePickerFilters.add(key);

					App.clearAds = true;
					App.showDialog = true;
					server.getSearchUrl(App.getAllFilters(), AdsList.this, 4);
					lvFilters.invalidateViews();

					footerOff();
				}
			});

			return llDoublePicker;
		} else {

			wheelLeft.setVisibility(View.GONE);
			wheelRight.setVisibility(View.GONE);

			ImageButton ivDone = (ImageButton) llDoublePicker
					.findViewById(R.id.ivDone);

			ivDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					footerOff();
				}
			});

			return llDoublePicker;
		}
	}

	/**
	 * Builds a single-choice option list for one filter key, shown in the footer with the filter's
	 * default_id passed to the adapter. A tap reads the id and name from the row's views and
	 * stores them as the filter. It then reloads from the first page, redraws the drawer rows and
	 * closes the footer.
	 */
	protected ListView createListView(final HashMap<String, String> filterDetails) {

		String key = filterDetails.get("key");
		boolean isExtra = filterDetails.get("isExtra").equals("yes");

		ListView lvNew = new ListView(this);
		lvNew.setBackgroundColor(getResources().getColor(
				R.color.filterHorizontalScroll));
		lvNew.setDivider(new ColorDrawable(getResources().getColor(
				R.color.black)));
		lvNew.setDividerHeight(1);

		ListAdapter lvNewAd = new OptionListAdapter(this, key, true, isExtra,
				App.getFilterOptions(key), R.layout.filter_item_scroll_noscroll,
				R.drawable.checkmark_white, filterDetails.get("default_id"));

		lvNew.setAdapter(lvNewAd);

		lvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				String item_id = ((TextView) view.findViewById(R.id.tvId))
						.getText().toString();
				String name = ((TextView) view.findViewById(R.id.tvName))
						.getText().toString();

				App.addFilter(key, item_id, name, isExtra);
				// Changing the real estate type invalidates the current extra filters. Extra panel
				// filters, range records and extra filter values are cleared, and new extra
				// filters are fetched before the search runs.
				if (key.equals(TAG_FILTER_REAL_ESTATE_TYPE)) {
					App.extraPanelFilters.clear();
					App.activeDoublePickerFilters.clear();
					App.clearExtraFilters();
					getExtraFilters();
				}
				App.clearAds = true;
				App.showDialog = true;
				server.getSearchUrl(App.getAllFilters(), AdsList.this, 4);
				lvFilters.invalidateViews();
				footerOff();
			}
		});

		return lvNew;
	}

	/**
	 * Back closes the innermost open element first: the footer picker, then the filters drawer.
	 * Only when neither is open does it leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (filterOptions != null && filterOptions.getVisibility() == View.VISIBLE) {
			footerOff();
		} else if (drawerLayout != null && filtersDrawer != null
				&& drawerLayout.isDrawerOpen(filtersDrawer)) {
			drawerLayout.closeDrawer(filtersDrawer);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Applies the same order when the back key is released. Returning true consumes the release,
	 * so the superclass does not also handle it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (filterOptions != null && filterOptions.getVisibility() == View.VISIBLE) {
				footerOff();
				return true;
			}
			if (drawerLayout != null && filtersDrawer != null
					&& drawerLayout.isDrawerOpen(filtersDrawer)) {
				drawerLayout.closeDrawer(filtersDrawer);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}
