/*
 * Shows one classified ad, looked up by the id passed in the intent extras, and lets the user
 * share, save, report, call, email or, for their own ads, deactivate and modify it. onCreate
 * starts asynchronous server requests, each tagged with a numeric callback id, and onTaskCompleted
 * uses that id to fill the text views, the extra-field rows, the image pager and the previous/next
 * links. Every click goes through onClick, which starts other activities, opens confirmation
 * dialogs or sends save and deactivate requests. Actions that need a login store a keyword in
 * App.returnAction before starting Login, and onResume, checkIfIsMyAd and the response handlers
 * replay that keyword once the screen returns. Static App flags and App.myAdsList are updated here
 * so that list screens know to refresh after a change.
 */
package ro.mimevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Picasso's Target with empty callbacks, so onPause can pass the activity itself to
 * cancelRequest.
 */
public class AdDetails extends BaseDrawerActivity implements Target {
	
	/* Main elements declaration */
	/** @param tvTitle title of the property */
	TextView tvTitle, tvDate, tvBy, tvPrice, tvCityLabel, tvCity, tvDescription, tvNoAgency, tvInactive, tvPrev, tvNext, tvPrevAd, tvNextAd;
	/** @param ibShare press it to share; on first level it is swapped with manage (icons)*/
	ImageButton ibShare, ibFav, ibReport, ibDelete, ibModify, ibDots, ibBackButton;
	/**
	 * bCall and bSendEmail are FrameLayouts used as buttons, and flGallery is resized in
	 * initialize to three quarters of the screen width.
	 */
	FrameLayout bCall, bSendEmail, flGallery, flAccount;
	ImageView ivCourier;
	RadioGroup rgImgs;
	/**
	 * Shows one page per image URL through ImagePagerAdapter, and is kept in step with the rgImgs
	 * dots through curIndex.
	 */
	UninterceptableViewPager pager;
	
	/**
	 * Banner view whose pause, resume and destroy calls follow the activity lifecycle methods
	 * below.
	 */
	private PublisherAdView mAdView;
	
	/**
	 * llTwoRows receives one inflated two-column row for each pair of extra fields, plus the
	 * user-type row.
	 */
	LinearLayout llWrapper, llAdTypeLine, llTwoRows;
	/** @param extraLeft list of values with label, value */
	ArrayList<HashMap<String, String>> extraLeft = new ArrayList<HashMap<String,String>>(), extraRight = new ArrayList<HashMap<String,String>>();
	/**
	 * Zero-based index of the image shown; the dot radio buttons use ids curIndex + 1, and the
	 * value can come from the "curIndex" intent extra or from the FullscreenGallery result.
	 */
	int curIndex = 0; // for the gallery
	
	/**
	 * id is read from the "id" extra and sent with every server request made by this screen.
	 */
	String url, id;
	/** @param idPrev contains the id of the previous ad */
	String idNext = null, idPrev = null;
	/** @param isFromMyAds true when opened from the user's own ads */
	boolean isFromMyAds = false, isFromSavedAds = false;
	/** @param isMyAd true if current ad belongs to current user */
	boolean isMyAd = false;
	/** @param adMap contains the current ad details */
	HashMap<String, String> adMap = new HashMap<String, String>(), nextAd, prevAd;
	/**
	 * URLs of the "normal"-size images, ordered by the numeric keys of the "imgs" object; the
	 * whole list is also handed to FullscreenGallery.
	 */
	ArrayList<String> photoUrlsGallery = new ArrayList<String>();
	/**
	 * Passed with the details JSON to ParseJson.parseJsonObj, and onTaskCompleted and onClick read
	 * adMap by these same keys.
	 */
	static final String[] adTags = {"id", "titlu", "descriere", "regiune", "url", "localitate", "price_label", "telefon", "email", "nume", "data_ts",
		"categorie", "fara_agenti", "pret_display", "ad_type", "afisare_tel", "next_ad", "prev_ad", "extra_fields", "imgs", "session", "status", "published", "tip_user"
			, "has_courier", "has_courier_blue", "is_exclusive", "is_saved"};
	/**
	 * Blocks repeated taps on share: it is cleared when the chooser opens and set again in
	 * onResume, so sharing works again after returning.
	 */
	boolean allowClick = true;
	/**
	 * Static tag object that is re-initialised before each page tag is sent from this screen.
	 */
	public static ATTag attag = null;
	static JSONArray jAds = null;
	
	/**
	 * Starts Analytics activity tracking, paired with activityStop in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/** when returned to this view - handle the pending action after login */
	@Override
	protected void onResume() {
		// A non-empty App.returnAction means a login started from this screen has finished and an
		// action is waiting to be replayed.
		super.onResume();
		/* check if it's a return after login */
		if(App.returnAction.length()>0) {
			// Rechecks ownership now that a user may be logged in; for "delete" and "modify" this
			// is where the pending action is replayed, either at once or when callback 4 returns.
			checkIfIsMyAd();
			// A pending favourite reloads the details under callback 7 instead of 1, so the
			// response only updates is_saved and the icon and does not build the layout a second
			// time.
			if(App.returnAction.equals("favorite")) {
			    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			    params.put("id", id);
			    server.getAdDetails(params, this, 7);
			    // Cleared here so a later resume does not reload again; the actual save happens in
			    // case 7 through a programmatic click.
			    App.returnAction = "";
			}
		}
		// Lets the share button work again after coming back from the share chooser.
		allowClick = true;
		if (mAdView != null)
            mAdView.resume();
		// When another screen sets this flag, the drawer's login panel is refreshed once and the
		// flag is cleared.
		if(App.notifyLoginPanelDetails) {
			refreshLogin();
			App.notifyLoginPanelDetails = false;
		}
 	}
	
	@Override
	public void onDestroy() {
        // The banner is destroyed before the base class tears the activity down.
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }
	
	@Override
    protected void onPause() {
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
        // Only when the activity is really finishing are Picasso requests keyed on this activity
        // as a Target cancelled.
        if(isFinishing()) {
			Picasso.with(this).cancelRequest(this);
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loading dialog opens before the layout is set and is dismissed only when the
		// callback 1 response has been handled, on success or failure.
		showDialog(null, R.string.loading);
		setContentView(R.layout.ad_details);
		initTermsChanged();
		// Must run before the tracking calls below, because it reads id from the extras and binds
		// every view.
		initialize();
		// Sends a page tag and an Analytics screen view for this page, both with the ad id in
		// custom slot 5.
		attag = ATTag.init(AdDetails.this, App.getSubdomain(), App.getSiteId(), "");
		ATParams atp = new ATParams();
		atp.setPage("Ad details");
		atp.setLevel2("3");
		atp.setCustomCritera("5", id);
		atp.xt_sendTag();
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Ad details").set(Fields.customDimension(5), id).build());
		/* get ad details */
	    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("id", id);
		// Details come back as callback 1; the neighbouring ids are requested next as callback 2,
		// passing the list-origin flags along with the id.
		server.getAdDetails(params, this, 1);
		/* get ad Ids - prv & next */
		server.getNextPrevIds(id, this, 2, this.isFromMyAds, this.isFromSavedAds);
		
		// Dot ids run from 1 to n, so checkedId - 1 gives the zero-based page; for example tapping
		// the dot with id 3 shows page 2.
		rgImgs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                curIndex = checkedId - 1;
                pager.setCurrentItem(curIndex);

            }
        });
	}
	
	private void initialize() {
		/* get ad id */
		Bundle gotBundle = getIntent().getExtras();
		// id is required; myAds, savedAds and curIndex fall back to false, false and 0 when they
		// are absent.
		this.id = gotBundle.getString("id");
		this.isFromMyAds = gotBundle.getBoolean("myAds", false);
		this.isFromSavedAds = gotBundle.getBoolean("savedAds", false);
		this.curIndex = gotBundle.getInt("curIndex", 0);
		/* get icons */
		this.llWrapper = (LinearLayout)findViewById(R.id.llWrapper);
		this.llAdTypeLine = (LinearLayout)findViewById(R.id.llAdTypeLine);
		this.tvCity = (TextView)llAdTypeLine.findViewById(R.id.valueLeft);
		this.tvCityLabel = (TextView)llAdTypeLine.findViewById(R.id.labelLeft);
		this.llTwoRows = (LinearLayout)findViewById(R.id.llWrapperTwocolumns);
		this.ivCourier = (ImageView)findViewById(R.id.ivCourier);
		this.ibShare = (ImageButton)findViewById(R.id.ibShare);
		this.ibReport = (ImageButton)findViewById(R.id.ibReport);
		this.ibDots = (ImageButton)findViewById(R.id.ibDots);
		this.ibDelete = (ImageButton)findViewById(R.id.ibDelete);
		this.ibModify = (ImageButton)findViewById(R.id.ibModify);
		this.ibBackButton = (ImageButton)findViewById(R.id.ibBackButton);
		this.ibFav = (ImageButton)findViewById(R.id.ibFav);
		pager = (UninterceptableViewPager) findViewById(R.id.pager);
		this.flGallery = (FrameLayout)findViewById(R.id.flGallery);
		this.rgImgs = (RadioGroup)findViewById(R.id.rgImgs);
		// Gives the gallery a 4:3 frame based on screen width; for example a 720 px wide screen
		// gives a 540 px tall gallery.
		int height = (int) (Utils.getWidth(this)*0.75);
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) flGallery.getLayoutParams();
		rlParams.height = height;
		flGallery.setLayoutParams(rlParams);
		// Sets up the base drawer and then replaces its listener; this happens before the text
		// views below are bound.
		initLayoutData();
		this.tvTitle = (TextView)findViewById(R.id.tvTitle);
		this.tvDate = (TextView)findViewById(R.id.tvDate);
		this.tvBy = (TextView)findViewById(R.id.tvBy);
		this.tvPrice = (TextView)findViewById(R.id.tvPrice);
		this.tvDescription = (TextView)findViewById(R.id.tvDescription);
		this.tvNoAgency = (TextView)findViewById(R.id.tvNoAgency);
		this.bSendEmail = (FrameLayout)findViewById(R.id.bSendEmail);
		this.bCall = (FrameLayout)findViewById(R.id.bCall);
		this.tvPrev = (TextView)findViewById(R.id.tvPrev);
		this.tvNext = (TextView)findViewById(R.id.tvNext);
		this.tvPrevAd = (TextView)findViewById(R.id.tvPrevAd);
		this.tvNextAd = (TextView)findViewById(R.id.tvNextAd);
		this.flAccount = (FrameLayout)findViewById(R.id.flAccount);
		
		mAdView = (PublisherAdView) findViewById(R.id.adView);
    	// The banner starts loading at once with a default request.
    	mAdView.loadAd(new PublisherAdRequest.Builder().build());
		
		/* initialize listeners */
		ibShare.setOnClickListener(this);
		// All of these views share this activity's onClick, which branches on the view id.
		ibFav.setOnClickListener(this);
		ibReport.setOnClickListener(this);
		ibDots.setOnClickListener(this);
		ibDelete.setOnClickListener(this);
		ibModify.setOnClickListener(this);
		ibBackButton.setOnClickListener(this);
		bCall.setOnClickListener(this);
		bSendEmail.setOnClickListener(this);
		tvNext.setOnClickListener(this);
		tvPrev.setOnClickListener(this);
		tvNextAd.setOnClickListener(this);
		tvPrevAd.setOnClickListener(this);
		// Starts the ownership check early, so isMyAd is usually known before the user taps delete
		// or modify.
		checkIfIsMyAd();
	}
	
	/**
	 * Used to change state of icons (enabled/disabled)
	 * when switching from share to manage.
	 * @param visibility the desired visibility
	 */
	public void showIcons(int visibility) {
		// VISIBLE swaps the share, favourite and account group for the manage group (delete,
		// modify, report) and changes the dots icon; any other value brings back the normal group.
		// onClick uses whether ibDelete is shown as the current toggle state.
		if(visibility == View.VISIBLE) {
		/* while in group view (manage ad) */
			this.ibAccount.setVisibility(View.GONE);
			this.ibAddAd.setVisibility(View.GONE);
			this.ibShare.setVisibility(View.GONE);
			this.ibFav.setVisibility(View.GONE);
			this.ibDelete.setVisibility(visibility);
			this.ibModify.setVisibility(visibility);
			this.ibReport.setVisibility(visibility);
			this.ibDots.setImageDrawable(getResources().getDrawable(R.drawable.more));
		} else {
			this.ibAccount.setVisibility(View.VISIBLE);
			this.ibAddAd.setVisibility(View.VISIBLE);
			this.ibShare.setVisibility(View.VISIBLE);
			this.ibFav.setVisibility(View.VISIBLE);
			this.ibDelete.setVisibility(View.GONE);
			this.ibModify.setVisibility(View.GONE);
			this.ibReport.setVisibility(View.GONE);
			this.ibDots.setImageDrawable(getResources().getDrawable(R.drawable.more_h));
		}
	}

	/**
	 * Reuses the base drawer setup but adds its own listener, so opening and closing the drawer
	 * also update this screen.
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
				// Only the account drawer triggers this: its no-new label is hidden and
				// notifications are requested as callback 100, which falls through to the base
				// class handler.
				if (drawerLayout.isDrawerOpen(accountDrawer)) {
					accountDrawer.findViewById(R.id.tvNoNew).setVisibility(View.GONE);
					server.getNotification(AdDetails.this, 100);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// If the user is still logged out when the drawer closes, the favourite icon goes
				// back to the unsaved drawable.
				if(!App.isAuthenticated()) ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav));
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
    }
	
	/**
	 * Method to check if this ad belongs to current user.
	 */
	public void checkIfIsMyAd() {
		/* if this ad belongs to current user */
		if(this.isFromMyAds) {
			/* is current user's ad - need for showing icons */
			this.isMyAd = true;
			// An ad opened from the user's own list is treated as theirs without asking the
			// server, so a pending delete or modify is replayed at once; clearing returnAction
			// stops it from running again on the next resume.
			if(App.returnAction.equals("delete") && ibDelete != null) {ibDelete.performClick(); App.returnAction="";}
			else if(App.returnAction.equals("modify") && ibModify != null) {ibModify.performClick(); App.returnAction="";}
		} else {
			// In every other case isMyAd stays false until callback 4 reports success, and any
			// pending delete or modify is replayed there.
			this.isMyAd = false;
			/* check if it is current user's, so we'll know what to show */
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("id", this.id);
			// Callback 4 carries the ownership answer for the current id.
			server.isUsersAd(params, this, 4);
		}
	}
	
	/**
	 * General on click listener - used for all clicks.
	 */
	@Override
	public void onClick(View v) {
		// One handler for all clickable views; any id not listed falls through to the base class.
		switch (v.getId()) {
		case R.id.ibBackButton:
			/* back to adslist */
			super.onBackPressed();
			// Finishing right after the base back handling makes sure this ad screen is removed
			// and the user lands back on the list.
			finish();
			break;
		case R.id.ibDots:
			// Whether ibDelete is visible tells which icon group is showing, so each tap switches
			// to the other group.
			if(this.ibDelete.isShown()) showIcons(View.GONE);
			else showIcons(View.VISIBLE);
			break;
		case R.id.ibReport:
			// ReportAbuse receives only the ad id.
			Intent intent = new Intent(getApplicationContext(), ReportAbuse.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", this.id);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		/* treat situation: 1. current user, 2. user not logged in 3.other user */
		case R.id.ibDelete:
			// Owners get a confirmation dialog, logged-out users are sent to Login with a pending
			// action, and logged-in non-owners get the cannotAdminister alert.
			if(this.isMyAd) {
				/* ask for confirmation, then deactivate ad */
				AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	            bldr.setMessage(getResources().getString(R.string.deactivateQ))
	            .setPositiveButton(R.string.deactivate, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	                	 params.put("id", AdDetails.this.id);
	                	 // The dialog's int parameter named id hides the field, so the ad id is
	                	 // read through AdDetails.this; the response comes back as callback 3.
	                	 server.deactivateAd(params, AdDetails.this, 3);
	                	}
	             })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     /* User cancelled the dialog */
	                }
	            });
	            AlertDialog alert = bldr.create();
	            alert.setCancelable(true);
	            alert.setCanceledOnTouchOutside(true);
	            alert.show();
			} else {
				/* if not authenticated - send user to login */
				if(!App.isAuthenticated()) {
					Intent loginIntent = new Intent(getApplicationContext(), Login.class);
					loginIntent.putExtra("returnUrl", "details"); // tell login activity to return to this ad details
					// After login, onResume calls checkIfIsMyAd, which clicks delete again once
					// ownership is known.
					App.returnAction = "delete";
					startActivity(loginIntent);
				} else {
					/* if isn't - alert dialog */
					App.createAlertDialog(this, "", getResources().getString(R.string.cannotAdminister), null, false);
				}
			}
			break;
		case R.id.ibModify:
			if(this.isMyAd) {
				// ModifyAd is opened with myAds set to true along with the ad id.
				Intent in = new Intent(getApplicationContext(), ModifyAd.class);
				Bundle bdle = new Bundle();
				bdle.putString("id", this.id);
				bdle.putBoolean("myAds", true);
				in.putExtras(bdle);
				startActivity(in);
			} else {
				/* if not authenticated - send user to login */
				if(!App.isAuthenticated()) {
					Intent loginIntent = new Intent(getApplicationContext(), Login.class);
					loginIntent.putExtra("returnUrl", "details"); // tell login activity to return to this ad details
					App.returnAction = "modify";
					startActivity(loginIntent);
				} else {
					/* if isn't - alert dialog */
					App.createAlertDialog(this, "", getResources().getString(R.string.cannotAdminister), null, false);
				}
			}
			break;
		/* share button */
		case R.id.ibShare:
			if(allowClick) {
				allowClick = false;
				// The share chooser opens first, and then the "Sent to friend" page tag and
				// Analytics view are sent.
				shareIt();
				attag = ATTag.init(AdDetails.this, App.getSubdomain(), App.getSiteId(), "");
				ATParams atp = new ATParams();
				atp.setPage("Sent to friend");
				atp.setLevel2("8");
				atp.xt_sendTag();
				EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Sent to friend").build());
			}
			break;
		/* favorite */
		case R.id.ibFav:
			/* if not authenticated - send user to login */
			if(!App.isAuthenticated()) {
				Intent loginIntent = new Intent(getApplicationContext(), Login.class);
				loginIntent.putExtra("returnUrl", "details"); // tell login activity to return to this ad details
				// On return, onResume reloads the details under callback 7, which then saves the
				// ad for the newly logged-in user.
				App.returnAction = "favorite";
				startActivity(loginIntent);
			} else { // save/delete ad
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				String isSaved = adMap.get("is_saved");
				// is_saved holds the saved-entry id when the ad is saved, while null, "false", "0"
				// or an empty string mean it is not saved; for example "123" sends deleteSavedAd
				// with id_saved 123 (callback 6), and "0" sends saveAd with ad_id (callback 5).
				if(isSaved != null && !isSaved.equals("false") && !isSaved.equals("0") && isSaved.length() > 0) {
					params.put("id_saved", isSaved);
					server.deleteSavedAd(params, this, 6);
				} else {
					params.put("ad_id", id);
					server.saveAd(params, this, 5);
				}
			}
			break;
		case R.id.tvPrevAd:
		case R.id.tvPrev:
			// A null or empty idPrev, meaning there is no neighbour or callback 2 has not returned
			// yet, makes the tap do nothing; otherwise a fresh AdDetails opens with the same list
			// flags and this one finishes.
			if(idPrev!=null && idPrev.length()!=0) {
				Intent intent2 = new Intent(getApplicationContext(), AdDetails.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("id", idPrev);
				bundle2.putBoolean("myAds", this.isFromMyAds);
				bundle2.putBoolean("savedAds", this.isFromSavedAds);
				intent2.putExtras(bundle2);
				startActivity(intent2);
				finish();
			}
			break;
		case R.id.tvNextAd:
		case R.id.tvNext:
			// Works the same way as the previous-ad branch, using idNext.
			if(idNext!=null && idNext.length()!=0) {
				Intent intent2 = new Intent(getApplicationContext(), AdDetails.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("id", idNext);
				bundle2.putBoolean("myAds", this.isFromMyAds);
				bundle2.putBoolean("savedAds", this.isFromSavedAds);
				intent2.putExtras(bundle2);
				startActivity(intent2);
				finish();
			}
			break;
		case R.id.bCall:
			// Asks for confirmation, showing the number from adMap, before dialling.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.callTo) + " " + adMap.get("telefon"));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	/* call the phone number */
                	attag = ATTag.init(AdDetails.this, App.getSubdomain(), App.getSiteId(), "");
                	ATParams atp = new ATParams();
                	atp.setPage("Call");
                	atp.setLevel2("6");
                	atp.xt_sendTag();
                	EasyTracker.getInstance(AdDetails.this).send(MapBuilder.createAppView().set("&cd", "Call").build());
    				// ACTION_CALL places the call directly rather than opening the dialer; the
    				// page tag and Analytics view are sent just before.
    				Intent callIntent = new Intent(Intent.ACTION_CALL);  
    			    callIntent.setData(Uri.parse("tel:" + adMap.get("telefon")));  
    			    startActivity(callIntent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            // Create the AlertDialog object and show it
            AlertDialog agAlert = builder.create();
            agAlert.show();
			break;
		case R.id.bSendEmail:
			/* send send-email activity */
			Intent intent0 = new Intent(getApplicationContext(), SendEmail.class);
			Bundle bundle0 = new Bundle();
			bundle0.putString("id", this.id);
			intent0.putExtras(bundle0);
			startActivity(intent0);
			break;
		default:
			// Other ids, such as the base class toolbar and drawer items, are handled by the base
			// activity.
			super.onClick(v);
			break;
		}
	}

	/**
	 * Method used to getExtraFields from JSON and put them in hashmaps.
	 * @param js Contains the JSON String
	 */
	private void parseExtraFields(JSONArray js) {
		// true = left column / false = right column
		boolean left = true;
		// A "zona" field does not get its own row; its value is appended to the city line, for
		// example label "L" becomes "L, zona" and city "C" becomes "C, Z". This must run after
		// case 1 has set those two views. All other fields alternate left, right, left, and so on,
		// so extraLeft ends up the same size as extraRight or one larger. An entry that cannot be
		// read is logged and skipped.
		for(int i=0; i < js.length(); i++){
			try {
				JSONObject obj = js.getJSONObject(i);
				if(obj.optString("field").equals("zona")) {
					tvCityLabel.setText(tvCityLabel.getText() + ", zona");
					tvCity.setText(tvCity.getText() + ", " + obj.optString("value"));
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("label", obj.optString("label"));
					map.put("value", obj.optString("value"));
					if(left) {
						extraLeft.add(map);
						left = false;
					} else {
						extraRight.add(map);
						left = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Method to generate arrayList with photoUrls according to type 
	 * @param js jsonObject to be parse
	 * @param size normal or big photos
	 * @return array with specified photos
	 */
	private ArrayList<String> parseImgs(JSONObject js, String size) {
		// Looks up the keys "1" to "n", where n is the number of names, instead of iterating the
		// names themselves; for example with keys {"1","2","4"} it tries "1", "2" and "3", skips
		// the missing "3" and returns two URLs. An object with no names gives a null names()
		// array, which the outer catch turns into an empty list.
		ArrayList<String> tmp = new ArrayList<String>();
		try {
			JSONArray keys = js.names();
		    int len = keys.length ();
		    for ( int i = 0; i < len; i++ ) {
		    	JSONObject image;
				try {
					image = js.getJSONObject( String.valueOf((i+1)) );
					tmp.add(image.optString(size));
				} catch (JSONException e) {}
		    }
		} catch (Exception e) {return tmp;}
		return tmp;
	}
	
	/**
	 * Works with ad details. Opens a dialog with different sharing options.
	 */
	private void shareIt() {
	    // Plain-text ACTION_SEND with the ad title and URL from adMap, shown through a chooser.
	    Intent sharingIntent = new Intent();
	    sharingIntent.setAction(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Recomandare anunt anunturi.example");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, adMap.get("titlu") + " - " + adMap.get("url"));
	    startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Overriden in order to put the no connection message to activity.
	 * In case of ad details (id = 1).
	 */
	@Override
	public void onPreExecuteTask(int callbackId) {
		// Only the details load (callback 1) shows the no-connection toast here; every other
		// callback id gets the base class behaviour.
		switch (callbackId) {
		/* get ad details */
		case 1:
			 if(!App.checkInternetConnection()) Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
		break;
		default:
			super.onPreExecuteTask(callbackId);
		}
	}
	
	@Override
	public void onTaskCompleted(int callbackId, Object obj) {
		// Dispatches each server response by the callback id it was requested with: 1 details, 2
		// neighbours, 3 deactivate, 4 ownership, 5 save, 6 unsave, 7 details after login.
		switch (callbackId) {
		/* get ad details */
		case 1:
			try {
				JSONObject json = new JSONObject((String) obj);
				// If parsing throws, adMap keeps its previous contents, which on the first load is
				// the empty map, so the error branch below runs.
				this.adMap = ParseJson.parseJsonObj(json, adTags);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            // IT GOT FILLED -> SHOW
            if(!adMap.isEmpty()) {
				/* first check for images */
				if(adMap.containsKey("imgs")) {
					try {
						// Only the "normal" size URLs are kept; if "imgs" cannot be parsed, the
						// list stays empty and no gallery is shown.
						photoUrlsGallery = parseImgs(new JSONObject(adMap.get("imgs")), "normal");
					} catch (JSONException e) {}
				}
                
            	/* begin fill in details */
                tvTitle.setText(Html.fromHtml(adMap.get("titlu")));
                tvTitle.requestFocus();
                tvTitle.requestFocusFromTouch();
                try {
					// published is a nested JSON object holding "approved" and "by"; if it is
					// missing or malformed, the date and author views keep their layout text.
					JSONObject published = new JSONObject(adMap.get("published"));
					tvDate.setText(published.getString("approved").toString());
					tvBy.setText(published.getString("by").toString());
				} catch (JSONException e) {}
                // An ad_type of "Schimb" hides the price, and every other type shows pret_display.
                if(!adMap.get("ad_type").equals("Schimb")) tvPrice.setText(adMap.get("pret_display"));
                else tvPrice.setVisibility(View.GONE);
                /* default regional fields - localitate, ad_type */
                tvCityLabel.setText(getResources().getString(R.string.cityLabel));
                TextView tvLabelR = (TextView)llAdTypeLine.findViewById(R.id.labelRight);
                tvLabelR.setText(getResources().getString(R.string.ad_type));
                tvCity.setText(adMap.get("localitate"));
                TextView tvValueR = (TextView)llAdTypeLine.findViewById(R.id.valueRight);
                tvValueR.setText(adMap.get("ad_type"));
                
                /* description */
                tvDescription.setText(adMap.get("descriere"));

				// Same saved-or-not rule as the favourite click, applied to the icon.
				if(adMap.get("is_saved") != null && !adMap.get("is_saved").equals("false") && !adMap.get("is_saved").equals("0") && !adMap.get("is_saved").equals("")) {
					ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav_blue));
				} else { ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav)); }
				/* check if we have courier logo to be inserted */
				if(adMap.get("has_courier")!=null && !adMap.get("has_courier").equals("false")) {
					if(adMap.get("is_exclusive")!=null && adMap.get("is_exclusive").equals("1")) {
						ivCourier.setImageDrawable(getResources().getDrawable(R.drawable.box_delivery_exclusive));
					} else {
						ivCourier.setImageDrawable(getResources().getDrawable(R.drawable.box_delivery));
					}
					ivCourier.setVisibility(View.VISIBLE);
				} else if(adMap.get("has_courier_blue")!=null && adMap.get("has_courier_blue").equals("1")) {
					if(adMap.get("is_exclusive")!=null && adMap.get("is_exclusive").equals("1")) {
						ivCourier.setImageDrawable(getResources().getDrawable(R.drawable.box_delivery_exclusive_blue));
					} else {
						ivCourier.setImageDrawable(getResources().getDrawable(R.drawable.box_delivery_blue));
					}
					ivCourier.setVisibility(View.VISIBLE);
				} else {
					ivCourier.setVisibility(View.GONE);
				}
                
                /* insert call phoneNo & sendEmail buttons */
				if(adMap.get("afisare_tel").toString().equals("1")) {
                	bCall.setVisibility(View.VISIBLE);
                } else {
                	bCall.setVisibility(View.GONE);
                	findViewById(R.id.strut2).setVisibility(View.GONE);
                	RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                	lp0.addRule(RelativeLayout.CENTER_HORIZONTAL);
                	lp0.setMargins(5, 10, 10, 10);
                	bSendEmail.setLayoutParams(lp0);
                	/* reposition strut3 */
                	RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)findViewById(R.id.strut3).getLayoutParams();
                	lp1.addRule(RelativeLayout.BELOW, R.id.bSendEmail);
                	findViewById(R.id.strut3).setLayoutParams(lp1);
                	/* reposition prev/next */
                	RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)tvPrev.getLayoutParams();
                	lp2.addRule(RelativeLayout.BELOW, R.id.bSendEmail);
                	tvPrev.setLayoutParams(lp2);
                	RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams)tvNext.getLayoutParams();
                	lp3.addRule(RelativeLayout.BELOW, R.id.bSendEmail);
                	tvNext.setLayoutParams(lp3);
                }
                
                /* insert noAgency details */
                if(adMap.get("fara_agenti").toString().length()>0) {
                	tvNoAgency.setText(adMap.get("fara_agenti"));
                	tvNoAgency.setVisibility(View.VISIBLE);
                }
                
                /* extra fields */
                if(adMap.containsKey("extra_fields")) {
                	try {
						JSONArray js = new JSONArray(adMap.get("extra_fields"));
						parseExtraFields(js);
					} catch (JSONException e) {}
					
                }
			    LinearLayout ll;
                // Each extraLeft entry becomes one row with its extraRight partner, and "Tip
                // persoana" is placed last; for example 5 fields give rows (1,2), (3,4), (5, Tip
                // persoana), while 4 fields give (1,2), (3,4) and then a row with Tip persoana
                // alone.
                int sizeL = extraLeft.size();
                if(!extraLeft.isEmpty()) {
	                for(int i=0; i<sizeL; i++){
	                	LayoutInflater inflater = LayoutInflater.from(this);
	                	ll = (LinearLayout) inflater.inflate(R.layout.ad_details_two_rows, (ViewGroup)null);
	 
	                	TextView tvLabelLeft = (TextView)ll.findViewById(R.id.labelLeft);
	                	TextView tvValueLeft = (TextView)ll.findViewById(R.id.valueLeft);
	                	TextView tvLabelRight = (TextView)ll.findViewById(R.id.labelRight);
	                	TextView tvValueRight = (TextView)ll.findViewById(R.id.valueRight);
	                	
	                	HashMap<String, String> left = extraLeft.get(i);
			    		HashMap<String, String> right = new HashMap<String, String>();
			    		boolean single = false;
			    		
			    		tvLabelLeft.setText(left.get("label"));
			    		tvValueLeft.setText(left.get("value"));
			    		// On the last row, equal list sizes mean the right cell takes the last
			    		// right field and a separate user-type row follows; otherwise the user
			    		// type fills the right cell.
			    		if(i == (sizeL-1)) {
			    			/* last row: right column is either the last extra field or the user type */
			    			if(sizeL == extraRight.size()) {
			    				right = extraRight.get(i);
			    				tvLabelRight.setText(right.get("label"));
				                tvValueRight.setText(right.get("value"));
				                single = true;
			    			} else {
				    			tvLabelRight.setText("Tip persoana");
				    			tvValueRight.setText(adMap.get("tip_user"));
			    			}
			    		} else {
				    		// Because the fields alternate, every row before the last has a right
				    		// partner; the catch only covers an index that is out of range.
				    		try {
				    			right = extraRight.get(i);
				    			tvLabelRight.setText(right.get("label"));
				    			tvValueRight.setText(right.get("value"));
				    		} catch (Exception e) {}
			    		}
			    		
			    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		    // Each row is given a 10 dp bottom gap before it is appended to llTwoRows.
		    		    params.bottomMargin = Utils.DipToPx(10);
		    		    ll.setLayoutParams(params);
	                	llTwoRows.addView(ll);
	                	
	                	// single can only be true on the last iteration, so at most one extra
	                	// user-type row is added.
	                	if(single) createSingleColumn();
	                }
                    
                 } else { // only "Tip persoana"
                	// With no extra fields, the user type is the only row shown.
                	createSingleColumn();
                }
				
				
				/* add gallery stuff */
				if(!photoUrlsGallery.isEmpty()) {
					int len = photoUrlsGallery.size();
					String[] urls = photoUrlsGallery.toArray(new String[len]);
					/* populate slide show */
		    		pager.setAdapter(new ImagePagerAdapter(urls));
		    		// Starts on the image index passed in the intent, which is 0 by default.
		    		pager.setCurrentItem(curIndex);
		    		// Swiping updates curIndex and checks the matching dot, which also fires the
		    		// dot listener set in onCreate.
		    		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageSelected(int position) {
							curIndex = position;
							((RadioButton) rgImgs.getChildAt(curIndex)).setChecked(true);
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						@Override
						public void onPageScrollStateChanged(int state) {}
					});
		    		
	    			// Dots are created only for more than one image; their ids i + 1 match the
	    			// checkedId - 1 mapping in onCreate, and the dot at curIndex starts checked.
	    			if(len > 1) {
	    				for( int i = 0; i < len; i++ ) {
		                	RadioButton rd = new RadioButton(this);
		                	RadioGroup.LayoutParams params = new RadioGroup.LayoutParams((int) getResources().getDimension(R.dimen.radio),
		                			(int) getResources().getDimension(R.dimen.radio));
		                	params.setMargins(0,0,0,0);
		                	rd.setLayoutParams(params);
		                	rd.setPadding(0, 0, 0, 0);
		                	rd.setButtonDrawable(getResources().getDrawable(R.drawable.v2_selector_radio_images));
		                	rd.setId(i+1);
		                	if(i == curIndex) rd.setChecked(true);
		                	rgImgs.addView(rd);
		            	}
	    			} else rgImgs.setVisibility(View.GONE);
		    		flGallery.setVisibility(View.VISIBLE);
				}

				// A status of "s" or "sa" switches to the inactive layout after everything else is
				// filled in.
				if(adMap.get("status").equals("s") || adMap.get("status").equals("sa")) {
					showInactiveAd();
				}
            } else {
            	/* an error occurred */
            	ibReport.setVisibility(View.GONE);
            	ibShare.setVisibility(View.GONE);
            	ibFav.setVisibility(View.GONE);
            	ibDots.setVisibility(View.GONE);
            	ibAddAd.setVisibility(View.GONE);
            	flAccount.setVisibility(View.GONE);
            	ibDelete.setVisibility(View.GONE);
            	ibModify.setVisibility(View.GONE);
            	ScrollView svScroller = (ScrollView)findViewById(R.id.svScroller);
            	svScroller.setVisibility(View.GONE);
    			TextView tvEmpty = new TextView(this);
    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    			lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
    			tvEmpty.setText(getResources().getString(R.string.connectionError));
    			tvEmpty.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
    			tvEmpty.setGravity(Gravity.CENTER);
    			tvEmpty.setTextColor(getResources().getColor(R.color.black));
    			tvEmpty.setTypeface(Typeface.SANS_SERIF);
    			llWrapper.addView(tvEmpty);
            }
			// Runs in both branches, closing the dialog opened in onCreate.
			dismissDialog();
			break;
		/* handle prev/next ids */
		case 2:
			// The list holds the previous ad at index 0 and the next ad at index 1; an entry with
			// no "id" means there is no neighbour on that side, so that arrow is greyed and the
			// title link loses its drawable, and with neither neighbour both title links are
			// hidden. idPrev and idNext stay null in that case, so taps are ignored.
			ArrayList<HashMap<String, String>> nextPrevAds = (ArrayList<HashMap<String, String>>) obj;
			if(nextPrevAds.size()>0) {
				boolean noNext = false, noPrev = false;
				prevAd = nextPrevAds.get(0);
				nextAd = nextPrevAds.get(1);
				if(prevAd.containsKey("id")) {
					this.idPrev = prevAd.get("id");
					tvPrev.setText(prevAd.get("title"));
				} else {
					noPrev = true;
					tvPrev.setCompoundDrawables(null, null, null, null);
					tvPrevAd.setTextColor(getResources().getColor(R.color.placeholders));
					tvPrevAd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.left_gray), null, null, null);
				}
				if(nextAd.containsKey("id")) {
					this.idNext = nextAd.get("id");
					tvNext.setText(nextAd.get("title"));
				} else {
					noNext = true;
					tvNext.setCompoundDrawables(null, null, null, null);
					tvNextAd.setTextColor(getResources().getColor(R.color.placeholders));
					tvNextAd.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right_gray), null);
				}
				if(noNext && noPrev) {
					tvPrev.setVisibility(View.GONE);
					tvNext.setVisibility(View.GONE);
				}
			}
		break;
		/* handle deactivate ad response */
		case 3:
			// A response that cannot be parsed leaves an empty object whose status reads as "",
			// which leads to the generic error alert.
			JSONObject js = new JSONObject();
			try {
				js = new JSONObject((String) obj);
			} catch (JSONException e1) {}
			// On success the screen switches to the inactive layout and the ad is removed from the
			// cached my-ads list.
			if(js.optString("status").equals("success")) {
				EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Deactivate ad").build());
				App.createAlertDialog(AdDetails.this, "Succes", js.optString("message"), null, false);
				/* re-arrange the screen */
				showInactiveAd();
				deactivateFromMyAdsList();
			} else if(js.optString("status").equals("error")) {
                App.createAlertDialog(AdDetails.this, "Eroare", js.optString("message"), null, false);
            } else {
				App.createAlertDialog(AdDetails.this, "Eroare", "Anuntul nu a putut fi dezactivat. Va rugam incercati din nou!", null, false);
			}
			break;
		case 4:
			// A response that cannot be parsed leaves an empty object, so isMyAd stays false.
			JSONObject resp = new JSONObject();
			try {
			resp = new JSONObject((String) obj);
			} catch (JSONException e1) {}
			RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            prms.rightMargin = Utils.DipToPx(5);
            prms.addRule(RelativeLayout.CENTER_VERTICAL);
			// A pending delete or modify is replayed after the ownership answer, so an owner
			// reaches the confirmation dialog or ModifyAd, and a non-owner sees the
			// cannotAdminister alert.
			if (resp.optString("status").equals("success")) {
                this.isMyAd = true;
            }
			if(App.returnAction.equals("delete") && ibDelete != null) {ibDelete.performClick(); App.returnAction="";}
			else if(App.returnAction.equals("modify") && ibModify != null) {ibModify.performClick(); App.returnAction="";}
		break;
		/* save the ad */
		case 5:
			// A response that cannot be parsed leaves an empty object, which is reported as an
			// error.
			JSONObject saveResp = new JSONObject();
			try {
				saveResp = new JSONObject((String) obj);
			} catch (JSONException e1) {}
			if(saveResp.optString("status").equals("success")) {
				// The returned id_saved becomes is_saved, so the next favourite tap deletes this
				// saved entry; the saved-ads list is flagged for refresh when this screen was
				// opened from it.
				adMap.put("is_saved", saveResp.optString("id_saved"));
				ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav_blue));
				/* refresh savedAds */
				if(isFromSavedAds)App.notifySavedAdsAdapter = true;
			} else App.createAlertDialog(AdDetails.this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
		break;
		/* remove the ad from saved ads */
		case 6:
			JSONObject removeResp = new JSONObject();
			try {
				removeResp = new JSONObject((String) obj);
			} catch (JSONException e1) {}
			if(removeResp.optString("status").equals("success")) {
				// is_saved takes whatever id_saved the response returns, and the next tap saves
				// again only if that value is empty, "0" or "false".
				adMap.put("is_saved", removeResp.optString("id_saved"));
				ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav));
				/* refresh savedAds */
				if(isFromSavedAds) App.notifySavedAdsAdapter = true;
			} else App.createAlertDialog(AdDetails.this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
		break;
		/* After login return - we should have now the saved ad id */
		case 7:
			try { 
				JSONObject json = new JSONObject((String) obj);
				this.adMap = ParseJson.parseJsonObj(json, adTags);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            // IT GOT FILLED -> SHOW
            if(!adMap.isEmpty()) {
				// The details are reloaded after login so is_saved reflects the now-authenticated
				// user. An ad that user already saved stays saved; otherwise the click below saves it.
				if(adMap.get("is_saved") != null && !adMap.get("is_saved").equals("false") && !adMap.get("is_saved").equals("0") && !adMap.get("is_saved").equals("")) {
					ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav_blue));
				} else {
					ibFav.setImageDrawable(getResources().getDrawable(R.drawable.fav));
					/* click it - save functionality */
					if(ibFav != null) ibFav.performClick();
				}
			}
			break;
		default:
			// Any other callback id, such as the notification request 100 from the drawer, goes to
			// the base activity.
			super.onTaskCompleted(callbackId, obj);
		}
	}
	
	/**
	 * Method to update layout when an ad is not active anymore.
	 */
	public void showInactiveAd() {
		((TextView)findViewById(R.id.tvInactive)).setVisibility(View.VISIBLE);
		// Hides the contact buttons and every toolbar action, but leaves the prev/next navigation
		// in place.
		ibReport.setVisibility(View.GONE);
		bCall.setVisibility(View.GONE);
		bSendEmail.setVisibility(View.GONE);
		ibShare.setVisibility(View.GONE);
		ibFav.setVisibility(View.GONE);
		ibDots.setVisibility(View.GONE);
		ibDelete.setVisibility(View.GONE);
		ibModify.setVisibility(View.GONE);
	}
	
	/**
	 * Method to find the deactivated ad in App.myAdsList and remove it.
	 */
	public void deactivateFromMyAdsList() {
		// A linear search by ad id; only the first match is removed and the adapter flagged, and
		// if there is no match the list and flag are left unchanged.
		int count = App.myAdsList.size();
	    int position = -1;
	    for(int pos=0; pos<count; pos++) {
	    	if (id.equals(App.myAdsList.get(pos).get("id"))) {
                position = pos;
                break;
            }
	    }
	    
	    if (position>=0){
        	App.myAdsList.remove(position);
        	App.notifyMyAdsAdapter = true;
        }
	}
	
	/**
	 * Adds a row with only the left cells filled, label "Tip persoana" and value tip_user; the
	 * right cells keep the layout's own content.
	 */
	public void createSingleColumn() {
		LinearLayout ll;
		LayoutInflater inflater = LayoutInflater.from(this);
    	ll = (LinearLayout) inflater.inflate(R.layout.ad_details_two_rows, (ViewGroup)null);

    	TextView tvLabelLeft = (TextView)ll.findViewById(R.id.labelLeft);
    	TextView tvValueLeft = (TextView)ll.findViewById(R.id.valueLeft);
    	tvLabelLeft.setText("Tip persoana");
    	tvValueLeft.setText(adMap.get("tip_user"));
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    params.bottomMargin = Utils.DipToPx(10);
	    ll.setLayoutParams(params);
    	llTwoRows.addView(ll);
	}
	
	/**
	 * Method used to fill the listview with the specified param (parsed json).
	 * For both types of callers: myAds and list. Work with static obj.
	 * @param obj Contains the string to be worked
	 * @param isFromMyAds Determine if the data comes from user's ads
	 */
	public static void setListViewAds(String obj, boolean isFromMyAds) {
		// If the string cannot be parsed, an empty object is passed on. For my ads, has_next_page
		// defaults to false when it is absent; for other lists the related data is parsed as well.
		JSONObject answer = new JSONObject();
		try {
			answer = new JSONObject(obj);
		} catch (JSONException e) {}
		AdsList.parseAds(answer, isFromMyAds);
		if(isFromMyAds) {
			App.notifyMyAdsAdapter = true;
			App.myAdsNextPage = answer.optBoolean("has_next_page", false);
		} else { 
			App.notifyAdapter = true;
			AdsList.parseAdsRelatedData(answer);
		}
	}

	/**
	 * This is for getting intent extra: in this case, current image
	 * shown in FullScreenGallery, which is then highlighted in the gallery.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 is the FullscreenGallery launch in ImagePagerAdapter.
	    if (requestCode == 1) {
	        if(resultCode == RESULT_OK){
	        	/* get index when exiting fullscreen gallery */
	            this.curIndex = Integer.parseInt(data.getStringExtra("curIndex"));
	            /* high light current image */
	            if(rgImgs.getVisibility()!=View.GONE && rgImgs.getChildAt(this.curIndex)!=null) {
	            	RadioButton rb = (RadioButton)rgImgs.getChildAt(this.curIndex);
	            	rb.setChecked(true);
	            }
	        }
	    }
	}
	
	/**
	 * Pager adapter over the image URL array, with one page per URL built from
	 * ad_details_pager_item.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

	    private String[] images;
	    private LayoutInflater inflater;

	    ImagePagerAdapter(String[] images) {
	        this.images = images;
	        inflater = getLayoutInflater();
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }

	    @Override
	    public int getCount() {
	        return images.length;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup view, int position) {
	        // Inflated without attaching; the page is added to the container at the end of this
	        // method and removed in destroyItem.
	        View imageLayout = inflater.inflate(R.layout.ad_details_pager_item, view, false);
	        assert imageLayout != null;
	        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
	        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
	        // The spinner shows until Picasso reports success or error, and both outcomes hide it;
	        // the placeholder and error images are plain white.
	        spinner.setVisibility(View.VISIBLE);
	        
	        // skipMemoryCache bypasses Picasso's memory cache, so the image is fetched again each
	        // time the page is rebuilt.
	        Picasso.with(AdDetails.this)
	        .load(images[position])
	        .skipMemoryCache()
	        .placeholder(R.color.white)
	        .error(R.color.white)
	        .into(imageView, new Callback.EmptyCallback(){
	        	@Override
	            public void onSuccess() {
	            	spinner.setVisibility(View.GONE);
	            }
	            @Override
	            public void onError() {
	            	spinner.setVisibility(View.GONE);
	            }
	        });

	        // Tapping an image opens FullscreenGallery with the full URL list and the current
	        // index, and the chosen index comes back through onActivityResult with request code 1.
	        imageView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		Intent in = new Intent(AdDetails.this, FullscreenGallery.class);
	            	Bundle bundle = new Bundle();
	            	bundle.putStringArrayList("photoUrls", photoUrlsGallery);
	            	bundle.putInt("index", curIndex);
	            	bundle.putString("id", id);
	            	bundle.putString("title", tvTitle.getText().toString());
	        		in.putExtras(bundle);
	            	startActivityForResult(in, 1);
	            }
	        });

	        view.addView(imageLayout, 0);
	        return imageLayout;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Each page's root view is also its key object.
	        return view.equals(object);
	    }

	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    }

	    @Override
	    public Parcelable saveState() {
	        // No pager state is saved, so the adapter is rebuilt from the details response each
	        // time.
	        return null;
	    }
	}

	/**
	 * These Target callbacks do nothing, since in this class the activity serves only as the key
	 * passed to cancelRequest in onPause.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		
	}
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		
	}
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		
	}

}
