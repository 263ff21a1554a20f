/*
 * Runs the screen for composing and posting an ad, with a form built from field descriptions the
 * server returns. Server calls report back through onTaskCompleted in a fixed chain. The insert id
 * (1) comes first, then the default fields (2), which createFieldsFromJson and createField turn
 * into views. On send, a validation pass (3) is followed by the real submit (4). Field values live
 * in App's shared store: view listeners write them, onActivityResult writes choices made in a
 * separate picker activity, and createField reads them back whenever views are rebuilt. Photos are
 * thumbnailed into the grid list, uploaded at once (callback 5) and tracked as a version list in
 * nrImg, while fieldsIds lets server errors keyed by field name outline their views.
 */
package ro.mimevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons, the scroll view, server tasks and image uploads. Tasks are told
 * apart by the integer callback id passed with each request.
 */
public class AddAd extends BaseActivity implements OnClickListener,
		ScrollViewListener, OnTaskCompleted, OnUploadCompleted {

	/**
	 * Insert id from callback 1. It is sent as the "index" field and with every image upload, and
	 * a non-empty value after recreation skips straight to fetching the fields.
	 */
	String addId = "";
	String errorMessage = "";
	/**
	 * Comma-separated version strings, one per photo slot in grid order. changeNrImg maintains it,
	 * and it goes out as "nr_img" only in the final submit.
	 */
	String nrImg = "";
	String extraFieldsString = "";
	String coinFieldName = "";
	/**
	 * Counter of image versions, raised by changeNrImg on each add or replace. It goes out as
	 * "img_version" in the final submit; the validation pass sends 0 instead.
	 */
	int imgVersion = 0;
	CustomScrollView sv;
	LinearLayout llContent, llExtra, llTerms, llCarrier, llPrice;
	Button bSend;
	GridViewNoScroll gvPics;
	ImageButton addPic, ibBackButton;
	TextView tvNoInternet, tvPrice;
	MySwitch msTerms, msCarrier;
	static final int PICK_IMAGE = 100;
	static final int TAKE_IMAGE = 1000;
	GridViewAdapter imgA;
	/**
	 * Upper bound on photos; the add tile is dropped once this many are in the grid.
	 */
	int gridImagesNo = 10;
	String[] tagsGroup = new String[] {"field","placeholder","values","label"};
	boolean isRecreated = false;
	HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Maps a field name to the view id of its input. It is kept across recreation so rebuilt views
	 * reuse the same ids and server errors keyed by field name still find their view.
	 */
	HashMap<String, Integer> fieldsIds = new HashMap<String, Integer>();
	/**
	 * Backing list of the photo grid. Photo entries hold "uri" and "bitmap"; the add tile is a map
	 * with "button" and "imagesLeft" and, when present, is last. Photo positions here double as
	 * indexes into nrImg.
	 */
	ArrayList<HashMap<String, Object>> imageAdapterItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static and also saved in the bundle, because the camera writes to this uri while another app
	 * is in front, and this activity may be recreated before the result arrives.
	 */
	static Uri lastUriSet;
	/**
	 * Grid position of the photo being replaced, or -1 when the next photo is to be inserted
	 * before the add tile.
	 */
	int modifyPosition = -1;
	public static ATTag attag = null;
	/**
	 * Set by onActivityResult when the category picked equals the previous one; it keeps the extra
	 * fields as they are instead of rebuilding them.
	 */
	boolean sameCategory = false;
	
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
	
	/**
	 * The form is built only after the server returns an insert id (callback 1) and then the
	 * default fields (callback 2); a recreated form keeps its insert id and asks only for the
	 * fields. A restored bundle overrides the image list and adapter made by initialize.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.imageLoader.clearMemoryCache();
		setContentView(R.layout.add_ad);
		initTermsChanged();
		initialize();
		if (savedInstanceState == null) {
			isRecreated = false;
			// A fresh start clears App's stored values. After recreation they are kept, and
			// createField writes them back into the rebuilt views.
			App.clearAllFields();
		} else {
			isRecreated = true;
			addId = savedInstanceState.getString("addId");
			nrImg = savedInstanceState.getString("nrImg");
			imgVersion = savedInstanceState.getInt("imgVersion",0);
			params = (HashMap<String, String>) savedInstanceState.getSerializable("params");
			fieldsIds = (HashMap<String, Integer>) savedInstanceState.getSerializable("fieldsIds");
			extraFieldsString = savedInstanceState.getString("extraFieldsString");
			imageAdapterItems = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("imageAdapterItems");
			// The thumbnails are decoded again from their uri, as onSaveInstanceState leaves them out.
			for (HashMap<String, Object> map : imageAdapterItems)
				if (map.get("uri") != null)
					map.put("bitmap", new PictureFromGallery((Uri) map.get("uri"), App.getAppContext().getContentResolver()).getBitmap((int) getResources().getDimension(R.dimen.gallery_item), (int) getResources().getDimension(R.dimen.gallery_item)));
			if (savedInstanceState.containsKey("lastUriSet"))
				lastUriSet = Uri.parse(savedInstanceState.getString("lastUriSet"));
			modifyPosition = savedInstanceState.getInt("modifyPosition",-1);
			// The grid is given imgA only when it is built from the fields reply, so replacing the
			// adapter here is still in time.
			imgA = new GridViewAdapter(AddAd.this, imageAdapterItems);
		}
		// The photos already uploaded belong to the insert id, so a recreated form keeps its id.
		if (addId.length() != 0)
			server.getDefaultFields(this, 2);
		else server.getIdForInsert(this,1);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("addId", addId);
	    outState.putString("nrImg", nrImg);
	    outState.putInt("imgVersion", imgVersion);
	    outState.putSerializable("params", params);
	    outState.putSerializable("fieldsIds", fieldsIds);
	    // The thumbnails' pixels stay out: the system sends this state in a binder transaction of
	    // at most 1 MB, which a few thumbnails fill.
	    ArrayList<HashMap<String, Object>> savedItems = new ArrayList<HashMap<String, Object>>();
	    for (HashMap<String, Object> map : imageAdapterItems) {
	    	HashMap<String, Object> copy = new HashMap<String, Object>(map);
	    	copy.remove("bitmap");
	    	savedItems.add(copy);
	    }
	    outState.putSerializable("imageAdapterItems", savedItems);
	    outState.putString("extraFieldsString", extraFieldsString);
	    // The static uri does not outlive the process, so it is saved as text and parsed back in
	    // onCreate.
	    if (lastUriSet != null)
	    	outState.putString("lastUriSet", lastUriSet.toString());
	    outState.putInt("modifyPosition", modifyPosition);
	}

	/**
	 * Resets shared state a previous form could leave behind (last category text, success flag)
	 * and wires the container and scroll listeners. It builds the send button and the empty-result
	 * text that createFieldsFromJson appends later. The image list starts with only the add tile,
	 * which then reads 10 left.
	 */
	private void initialize() {
		App.lastSelectedCategories = "";
		App.successAdded = false;
		
		llContent = (LinearLayout) findViewById(R.id.llContent);
		llContent.setOnClickListener(AddAd.this);
		llContent.setOnFocusChangeListener( new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				hideKeyboard(v);
			}
		});
		
		sv = (CustomScrollView) findViewById(R.id.sv);
		sv.setScrollViewListener(AddAd.this);

		bSend = createSendButton();
		tvNoInternet = createTextView(R.id.noInternetId, R.string.noInternet);
		
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(this);
		
		imageAdapterItems = new ArrayList<HashMap<String, Object>>();
		imageAdapterItems.add(getAdImageButton());
		imgA = new GridViewAdapter(AddAd.this,imageAdapterItems);
	}
	
	/**
	 * The count shown is gridImagesNo minus the list size at the time of the call, before this
	 * tile is added: with 0 items it reads 10, with 3 photos it reads 7. Callers add the returned
	 * map themselves.
	 */
	public HashMap<String,Object> getAdImageButton() {
		int size = imageAdapterItems.size();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("button", true);
		map.put("imagesLeft",getResources().getString(R.string.leftImages).replace("{nr}", size==0 ? gridImagesNo + "" : (gridImagesNo - size) + ""));
		return map;
	}
	
	/**
	 * Brings the add tile in line with the list after an add, replace or delete. The tile's index
	 * equals the number of photos before it, so 3 photos plus tile reads 10 - 3 = 7. A size above
	 * gridImagesNo means the tile sits behind 10 photos, and it is dropped. With no tile and fewer
	 * than 10 items a new one is appended; after deleting one of 10 photos it reads 1.
	 */
	public void replaceAdImageButton() {
		boolean found = false;
		int size = imageAdapterItems.size();
		for (int i = 0;i<size;i++) {
			HashMap<String, Object> map = imageAdapterItems.get(i);
			if (!map.containsKey("button"))
				continue;
			found = true;
			if (size <= gridImagesNo) {
				map.put("imagesLeft",getResources().getString(R.string.leftImages).replace("{nr}", (gridImagesNo - i) + ""));
			}
			else {
				imageAdapterItems.remove(i);
			}
			break;
		}
		if (!found && size < gridImagesNo)
			imageAdapterItems.add(getAdImageButton());
	}

	/**
	 * Built in code so createFieldsFromJson can append it after the generated fields; its clicks
	 * reach onClick under bSendId.
	 */
	private Button createSendButton() {
		Button b = new Button(this);
		b.setId(R.id.bSendId);
		b.setText(R.string.sendB);
		b.setBackgroundResource(R.color.green);
		LayoutParams lpbr = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpbr.setMargins(Utils.DipToPx(10), Utils.DipToPx(20), Utils.DipToPx(10), Utils.DipToPx(10));
		b.setLayoutParams(lpbr);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		b.setTextColor(getResources().getColor(R.color.white));
		b.setTypeface(Typeface.SANS_SERIF);
		b.setPadding(10, 10, 15, 10);
		b.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.right_white,0);
		b.setTextAppearance(AddAd.this, R.style.boldText);
		b.setOnClickListener(AddAd.this);
		return b;
	}

	private TextView createTextView(int id, int text) {
		TextView tv = new TextView(this);
		tv.setId(id);
		LayoutParams lplf = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lplf.setMargins(Utils.DipToPx(10), Utils.DipToPx(20), Utils.DipToPx(10), Utils.DipToPx(10));
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(lplf);
		tv.setText(text);
		tv.setTextAppearance(AddAd.this, R.style.usualBigFont);
		return tv;
	}
	
	/**
	 * Labels of some fields get fixed ids so onActivityResult and onTaskCompleted can show or hide
	 * them together with their inputs. The two exchange labels start hidden, and the price label
	 * is also kept in tvPrice.
	 */
	public TextView createTxtView(String label, String field) {
		TextView tv = new TextView(this);
		tv.setText(label);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(7));
		tv.setLayoutParams(lp);
		tv.setTextAppearance(AddAd.this, R.style.usualNormalFont);
		// The field name is matched as is against the lower-case SpecialFields constants; any
		// other name, or null, gives DEFAULT and no special handling.
		switch (SpecialFields.getSpecialFields(field)) {
			case schimb_altceva :
				tv.setId(R.id.tvExchangeSomethingElseId);
				tv.setVisibility(View.GONE);
				break;
			case schimb_camere :
				tv.setId(R.id.tvChangeRoomId);
				tv.setVisibility(View.GONE);
				break;
			case pret :
				tv.setId(R.id.tvPrice);
				tvPrice = tv;
				break;
		}
		return tv;
	}

	/**
	 * Turns one field description into its input view and returns it for the caller to add. The
	 * label, when there is one, is added to llExtra or llContent here first, so it lands just
	 * above the input. Entered values go into App's store through listeners, and values already
	 * stored there are written back into the new view, which is how a recreated form keeps its
	 * contents.
	 */
	public View createField(JSONObject o, boolean isExtra) {
		View vInput = null;
		// All values come back as strings keyed by the tags in App.inputTags. Nested parts such as
		// "values" and "childrens" therefore arrive as text and are parsed again below.
		HashMap<String, String> map = ParseJson.parseJsonObj(o, App.inputTags);
		final String field = map.get("field");
		final String label = map.get("label");
		String placeholder = map.get("placeholder");
		boolean hasTextView = true;
		View vLabel;
		LayoutParams lpet;
		if (map != null && map.get("type") != null) {
		// The type is upper-cased to match FieldType. An unknown type gives DEFAULT, which builds
		// no input but still adds the label at the end.
		switch (FieldType.getFieldType(map.get("type").toUpperCase(Locale.getDefault()))) {
		case TEXT:
			MyEditText et = new MyEditText(AddAd.this);
			et.setHint(placeholder);
			et.setSingleLine();
			switch (SpecialFields.getSpecialFields(field)) {
				case telefon :
					et.setRawInputType(InputType.TYPE_CLASS_PHONE);
					// Phone, name and email are prefilled from the saved profile and also stored
					// as field values, so they are submitted even if the user never touches them.
					String savedPhone = App.getPhone();
					if (savedPhone.length() != 0) {
						et.setText(savedPhone);
						App.addField(field, savedPhone, savedPhone, false);
					}
					break;
				case nume :
					String savedName = App.getUsername();
					if (savedName.length() != 0) {
						et.setText(savedName);
						App.addField(field, savedName, savedName, false);
					}
					break;
				case email :
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					String savedEmail = App.getEmail();
					if (savedEmail.length() != 0) {
						et.setText(savedEmail);
						App.addField(field, savedEmail, savedEmail, false);
					}
					break;
				case parola :
					et.setId(R.id.passId);
					et.setTransformationMethod(PasswordTransformationMethod.getInstance());
					break;
				case schimb_altceva :
					et.setId(R.id.exchangeSomethingElseId);
					et.setVisibility(View.GONE);
					break;
				// The phone input class brings up a numeric keypad for these fields.
				case km :
				case spatiu :
					et.setRawInputType(InputType.TYPE_CLASS_PHONE);
					break;
			}
			lpet = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpet.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
			et.setLayoutParams(lpet);
			et.setBackgroundResource(R.drawable.v2_border_gray_input);
			et.setTextAppearance(AddAd.this, R.style.usualBigFont);
			et.setHintTextColor(getResources().getColor(R.color.placeholders));
			et.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
			et.addTextChangedListener(new addListenerOnTextChangedAddAd(et, field, isExtra));
			// The first build records the id App.getViewId reports for this view. A rebuild after
			// recreation forces that recorded id onto the new view, so lookups by field name keep
			// matching.
			if (!fieldsIds.containsKey(field))
				fieldsIds.put(field, App.getViewId(et));
			else et.setId(fieldsIds.get(field));
			// Restores a value already stored for this field, as after recreation, when
			// clearAllFields did not run.
			if (App.getField(field, true) != null)
				et.setText(App.getField(field, true));
			vInput = et;
			break;
		case CHECKBOX:
			hasTextView = false;
			LinearLayout llNew = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switcher, null);
			MySwitch switcher = (MySwitch) llNew.findViewById(R.id.msSwitch);
			switcher.setTextOff("NU");
			switcher.setTextOn("DA");
			// The values arrive as array text; brackets and quotes are stripped and the rest is
			// split on commas, so ["1","0"] gives {"1","0"}. The first value is stored when the
			// switch is on and the second when it is off, and only when exactly two values result.
			final String[] values = map.get("values").replace("[", "").replace("]", "").replace("[", "").replace("\"", "").split(",");
			// The "terms" and "carrier" flags give the switch a fixed id and keep it in msTerms or
			// msCarrier; the submit path checks msTerms.
			if (map.containsKey("terms")) {
				switcher.setId(R.id.termsId);
				msTerms = switcher;
			}
			else 
			if (map.containsKey("carrier")) {
				switcher.setId(R.id.carrierId);
				msCarrier = switcher;
			}
			if (!fieldsIds.containsKey(field))
				fieldsIds.put(field, App.getViewId(switcher));
			else switcher.setId(fieldsIds.get(field));
			// Each toggle hides the keyboard and stores the matching value. For switches other
			// than the carrier one it also resets the parent's padding and sets a white border,
			// undoing a red outline from setErrorsOnFields or setErrorOnTerms.
			switcher.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					changeFocus();
					if (values.length == 2)
						App.addField(field, isChecked ? values[0] : values[1]
								, isChecked ? values[0] : values[1], isExtra);
					if (!map.containsKey("carrier")) {
						((LinearLayout) buttonView.getParent()).setPadding(Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10));
						Utils.setErrorBorder((LinearLayout) buttonView.getParent(), R.color.white);
					}
				}
			});
			// These two fields start on and all others off. The listener is already attached, so a
			// default that changes the state is stored through it.
			if (field.equals("afiseaza_tel") || field.equals("fara_agenti"))
				switcher.setChecked(true);
			else switcher.setChecked(false);
			lpet = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpet.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
			llNew.setLayoutParams(lpet);
			if (map.containsKey("carrier"))
				llNew.setPadding(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(5));
			else
				llNew.setPadding(Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10));
			TextView tvLabelSw = (TextView) llNew.findViewById(R.id.tvLabelSwitch);
			tvLabelSw.setText(label);
			if (map.containsKey("terms"))
				llTerms = llNew;
			else
			if (map.containsKey("carrier"))
				llCarrier = llNew;
			// A stored value overrides the default: the switch is on only when that value equals
			// the first one.
			if (App.getField(field, true) != null && values.length == 2) {
				if (App.getField(field, true).equals(values[0]))
					switcher.setChecked(true);
				else switcher.setChecked(false);
			}
			vInput = llNew;
			break;
		// Multi-line counterpart of TEXT, at least five lines tall with text aligned top left; ids
		// and stored values are handled the same way.
		case TEXTAREA:
			MyEditText txt = new MyEditText(this);
			txt.setHint(placeholder);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
			txt.setLayoutParams(lp);
			txt.setSingleLine(false);
			txt.setMinLines(5);
			txt.setBackgroundResource(R.drawable.v2_border_gray_input);
			txt.setTextAppearance(AddAd.this, R.style.usualBigFont);
			txt.setTextColor(getResources().getColor(R.color.black));
			txt.setHintTextColor(getResources().getColor(R.color.placeholders));
			txt.setGravity(Gravity.TOP|Gravity.LEFT);
			txt.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
			txt.addTextChangedListener(new addListenerOnTextChangedAddAd(txt, field, isExtra));
			if (!fieldsIds.containsKey(field))
				fieldsIds.put(field, App.getViewId(txt));
			else txt.setId(fieldsIds.get(field));
			if (App.getField(field, true) != null)
				txt.setText(App.getField(field, true));
			vInput = txt;
			break;
		// A group pairs a text input (child "1") with a two-way switch (child "2") in one bordered
		// row. The switch's on label is its first value and its off label its second, both
		// upper-cased. The label is added here because hasTextView is off. A JSON error in the
		// children leaves vInput null, so no input is added.
		case GROUP:
			hasTextView = false;
			JSONObject children, child1, child2;
			final JSONArray vals;
			try {
				children = new JSONObject(map.get("childrens"));
				child1 = children.getJSONObject("1");
				child2 = children.getJSONObject("2");
				vals = child2.getJSONArray("values");
				LinearLayout llSw = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.switcher_group, null);
				MySwitch swSwitch = (MySwitch) llSw.findViewById(R.id.msSwitch);
				swSwitch.setTextOff(vals.optString(1).toUpperCase(Locale.getDefault()));
				swSwitch.setTextOn(vals.optString(0).toUpperCase(Locale.getDefault()));
				swSwitch.setId(R.id.coinId);
				swSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						changeFocus();
						if (vals.length() == 2)
							App.addField(child2.optString("field"), isChecked ? vals.optString(0) : vals.optString(1)
								, isChecked ? vals.optString(0) : vals.optString(1), isExtra);
					}
				});
				coinFieldName = child2.optString("field");
				// With a stored value the switch is on only when it equals the first value. With
				// none it starts on, and a state change there is stored through the listener just
				// attached.
				if (App.getField(coinFieldName, true) != null) {
					if (vals.length() == 2) {
						if (App.getField(coinFieldName, true).equals(vals.optString(0)))
							swSwitch.setChecked(true);
						else swSwitch.setChecked(false);
					}
				} else
					swSwitch.setChecked(true);
				final MyEditText etEditSwitch = (MyEditText) llSw.findViewById(R.id.etEditSwitch);
				etEditSwitch.setHint(child1.optString("placeholder"));
				etEditSwitch.setBackgroundColor(getResources().getColor(R.color.white));
				etEditSwitch.setSingleLine();
				if (child1.optString("field").equals("pret")) {
					etEditSwitch.setRawInputType(InputType.TYPE_CLASS_PHONE);
					etEditSwitch.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				if (App.getField(child1.optString("field"), true) != null)
					etEditSwitch.setText(App.getField(child1.optString("field"), true));
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(10));
				llSw.setBackgroundResource(R.drawable.v2_border_gray_input);
				llSw.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
				llSw.setLayoutParams(lp);
				// Every edit clears an error outline by resetting the background. The padding is
				// read first and reapplied, because setting a background drawable can replace a
				// view's padding with the drawable's.
				etEditSwitch.addTextChangedListener(new TextWatcher(){
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						int pL = llSw.getPaddingLeft();
						int pT = llSw.getPaddingTop();
						int pR = llSw.getPaddingRight();
						int pB = llSw.getPaddingBottom();
						llSw.setBackgroundResource(R.drawable.v2_border_gray_input);
						llSw.setPadding(pL,pT,pR,pB);
					}
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
					// The text is stored under child "1"'s field after each change, so the group
					// needs no other save step.
					public void afterTextChanged(Editable s) {
						App.addField(child1.optString("field"), s.toString(), s.toString(), isExtra);
					}
				});
				vLabel = createTxtView(child1.optString("label"), child1.optString("field"));
				if (isExtra)
					llExtra.addView(vLabel);
				else 
					llContent.addView(vLabel);
				// For "pret" the whole row is registered as "priceGroup", which setErrorsOnFields
				// uses for errors keyed "pret". The row is also kept in llPrice so category
				// choices can hide it.
				if (child1.optString("field").equals("pret")) {
					if (!fieldsIds.containsKey("priceGroup"))
						fieldsIds.put("priceGroup", App.getViewId(llSw));
					llPrice = llSw;
				}
				vInput = llSw;
			} catch (JSONException e) {}
			break;
		// These types do not choose inline. A clickable row opens NewPageFieldActivity with the
		// whole field object, and the choice comes back to onActivityResult under request code 1,
		// matched through "finalField".
		case NEW_PAGE:
		case RADIO:
		case SELECT:
			TextView select = new TextView(this);
			LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lps.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
			select.setLayoutParams(lps);
			select.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			select.setBackgroundResource(R.drawable.v2_border_gray_input);
			select.setCompoundDrawablePadding(Utils.DipToPx(10));
			select.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.right,0);
			select.setTextAppearance(AddAd.this, R.style.usualBigFont);
			select.setTextColor(getResources().getColor(R.color.black));
			select.setHintTextColor(getResources().getColor(R.color.placeholders));
			select.setHint(placeholder);
			select.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
			select.setClickable(true);
			switch (SpecialFields.getSpecialFields(field)) {
				case schimb_camere :
					select.setId(R.id.changeRoomId);
					select.setVisibility(View.GONE);
					break;
				case schimb_cu :
					select.setId(R.id.changeWithId);
					break;
			}
			if (!fieldsIds.containsKey(field))
				fieldsIds.put(field, App.getViewId(select));
			else select.setId(fieldsIds.get(field));
			select.setOnClickListener(new OnClickListener(){
				@SuppressLint("NewApi")
				public void onClick(View v) {
					changeFocus();
					// Grouped values are cleared before each pick, so what onActivityResult reads
					// back starts from empty for this choice.
					App.clearGroupedField();
					Intent intent = new Intent(getApplicationContext(), NewPageFieldActivity.class);
					intent.putExtra("objectString", o.toString());
					intent.putExtra("isExtra", isExtra);
					intent.putExtra("finalField", field);
					startActivityForResult(intent, 1);
				}
			});
			if (App.getField(field, true) != null)
				select.setText(App.getField(field, true));
			vInput = select;
			break;
		// Custom entries are picked by their upper-cased field name: images grid, terms switch,
		// the hidden container that extra fields are added to, or the courier row. Any other name
		// gives DEFAULT, no input, and only its label.
		case CUSTOM:
			switch (CustomType.getCustomType(map.get("field").toUpperCase(Locale.getDefault()))) {
			case IMAGES :
				vInput = createImagesGrid();
				break;
			case TERMS :
				hasTextView = false;
				vInput = createTermsSwitcher();
				break;
			case EXTRA :
				hasTextView = false;
				// llExtra has to exist before extra fields arrive, since createFieldsFromJson and
				// onActivityResult add to it directly. It starts hidden.
				llExtra = new LinearLayout(this);
				llExtra.setId(R.id.llExtraId);
				llExtra.setVisibility(View.GONE);
				LayoutParams lpex = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				llExtra.setLayoutParams(lpex);
				llExtra.setOrientation(LinearLayout.VERTICAL);
				llExtra.setBackgroundColor(getResources().getColor(R.color.white));
				vInput = llExtra;
				break;
			case COURIER :
				hasTextView = false;
				vInput = createCarrierLayout();
				break;
			}
			break;
		}
		// Labels are added before the caller adds the input, so each sits above its field. The
		// else branch below handles objects without a "type": no view is built, and the courier
		// row, if one was built earlier, is shown or hidden by "can_have_courier" (false when
		// absent).
		if (hasTextView) {
			vLabel = createTxtView(label, field);
			if (isExtra)
				llExtra.addView(vLabel);
			else 
				llContent.addView(vLabel);
		}
		}
		else
		if (llCarrier != null)
			if (o.optBoolean("can_have_courier",false))
				llCarrier.setVisibility(View.VISIBLE);
			else llCarrier.setVisibility(View.GONE);
		return vInput;
	}

	/**
	 * Moves focus from whatever input holds it to the container and hides the keyboard, so a
	 * switch or picker tap ends text editing. It does nothing when no view inside llContent has
	 * focus.
	 */
	protected void changeFocus() {
		if (llContent != null) {
			View v = llContent.findFocus();
			if (v != null) {
				hideKeyboard(v);
				llContent.requestFocus();
			}
		} 
	}

	protected void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Handles request code 1 from the field picker and the gallery or camera codes for photos.
	 * sameCategory is reset first, so only a repeat of the same category in this very result can
	 * keep the extra fields.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sameCategory = false;
		switch (requestCode) {
			case 1 :
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String finalField = data.getStringExtra("finalField");
						LinkedHashMap<String, String> groupedParams = App.getGroupedFields();
						if (fieldsIds.containsKey(finalField)) {
							int viewId = fieldsIds.get(finalField);
							View v = findViewById(viewId);
							if (v != null)
								Utils.setErrorBorder(v, R.drawable.v2_border_gray_input);
							// The "schimb_cu" picker decides which follow-up inputs show. Stored
							// value "1" hides both pairs, "4" shows only the
							// exchangeSomethingElseId input with its label, and any other value
							// shows only the changeRoomId picker with its label.
							if (viewId == R.id.changeWithId) {
								if (App.getField(finalField, false).equals("1")) {
									findViewById(R.id.changeRoomId).setVisibility(View.GONE);
									findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.GONE);
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.GONE);
								} else if (App.getField(finalField, false).equals("4")) {
									findViewById(R.id.changeRoomId).setVisibility(View.GONE);
									findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.VISIBLE);
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.changeRoomId).setVisibility(View.VISIBLE);
									findViewById(R.id.tvChangeRoomId).setVisibility(View.VISIBLE);
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.GONE);
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.GONE);
								}
							}
							if (finalField != null && groupedParams != null) {
								if (!groupedParams.isEmpty()) {
									Set<String> keys = groupedParams.keySet();
									String finalSelectedValue = "";
									// When the only grouped key is the field itself, nothing is
									// composed and the stored value is shown as is. Otherwise the
									// grouped values are joined in insertion order: {a: "X", b:
									// "Y"} gives " - X - Y", and replaceFirst drops the leading
									// separator to leave "X - Y".
									if (keys.size() == 1 && groupedParams.get(finalField) != null) {}
									else {
										for (String param : keys)
											finalSelectedValue += " - " + groupedParams.get(param);
										finalSelectedValue = finalSelectedValue.replaceFirst(" - ", "");
										// Comparing with the previous category text is what sets
										// sameCategory; the new text then becomes the previous
										// one.
										if (finalField.equals("CATEGORY")) {
											if (App.lastSelectedCategories.equals(finalSelectedValue))
												sameCategory = true;
											App.lastSelectedCategories = finalSelectedValue;
										}
										// Stored with the literal "no_key" as second argument and
										// the joined text as third. The text on the picker row is
										// then read back with getField(finalField, true).
										App.addField(finalField,"no_key", finalSelectedValue, 
												data.getBooleanExtra("isExtra", false));
									}
									String val = App.getField(finalField, true);
									if (val != null) {
										TextView b = (TextView) findViewById(viewId);
										if (b != null)
											b.setText(val);
									}
									
									// The category drives two rules. main_category "2" with
									// real_estate_type "3" hides the price row and label, and
									// anything else shows them. main_category "1" or "2" turns the
									// coinId switch off, and any other value turns it on.
									if (finalField.equals("CATEGORY")) {
										if (App.getField("main_category", false).equals("2") && App.getField("real_estate_type", false).equals("3")) {
											if (llPrice != null)
												llPrice.setVisibility(View.GONE);
											if (tvPrice != null)
												tvPrice.setVisibility(View.GONE);
										} else {
											if (llPrice != null)
												llPrice.setVisibility(View.VISIBLE);
											if (tvPrice != null)
												tvPrice.setVisibility(View.VISIBLE);
										}
										MySwitch coin = (MySwitch) findViewById(R.id.coinId);
										if (coin != null) {
											if (App.getField("main_category", false).equals("1") || App.getField("main_category", false).equals("2"))
												coin.setChecked(false);
											else coin.setChecked(true);
										}
									}
								}
							}
						}
						// A non-empty "callbackResult" carries extra field definitions. They
						// replace the current extras and their stored values unless the same
						// category was picked again. The text is kept either way so a recreated
						// activity can rebuild them.
						if (data.getStringExtra("callbackResult") != null) {
							if (data.getStringExtra("callbackResult").length() > 0) {
								if (!sameCategory) {
									App.clearExtraFields();
									llExtra.removeAllViews();
									createFieldsFromJson(data.getStringExtra("callbackResult"), true);
									llExtra.setVisibility(View.VISIBLE);
								}
								extraFieldsString = data.getStringExtra("callbackResult");
							}
						}
					}
				}
			break;
			// A gallery pick gives its uri in the returned intent, while a camera shot was written
			// to lastUriSet, set before launch.
			case PICK_IMAGE :
			case TAKE_IMAGE :
			    if (resultCode == RESULT_OK) {
			    	HashMap<String, Object> map = new HashMap<String, Object>();
			    	Uri selectedImageUri = null;
			    	switch (requestCode) {
			    		case PICK_IMAGE :
			    			if (data != null) {
			        			selectedImageUri = data.getData();
			        			map.put("uri", selectedImageUri);
			    			}
			    		break;
			    		case TAKE_IMAGE :
			    			selectedImageUri = lastUriSet;
			    			map.put("uri", selectedImageUri);
			    		break;
			    	}
			    	try {
			    		PictureFromGallery pictureObject = new PictureFromGallery(selectedImageUri, App.getAppContext().getContentResolver());
				        Bitmap b = pictureObject.getBitmap((int) getResources().getDimension(R.dimen.gallery_item), (int)getResources().getDimension(R.dimen.gallery_item));
				        if (b != null) {
				        	map.put("bitmap", b);
				        	// A new photo goes just before the last item, the add tile, and a
				        	// replacement takes the slot it was picked from. With 2 photos plus
				        	// tile (size 3), a new photo lands at index 2 and pushes the tile to
				        	// 3.
				        	if (modifyPosition == -1)
				        		imageAdapterItems.add(imageAdapterItems.size()-1, map);
				        	else {
				        		imageAdapterItems.remove(modifyPosition);
				        		imageAdapterItems.add(modifyPosition,map);
							}
							replaceAdImageButton();
				        	imgA.notifyDataSetChanged();
				            // The upload starts at once under callback 5 with the values from
				            // before this change. changeNrImg then records the slot, so a failed
				            // upload reported later can take it out again through cancelUploading.
				            server.uploadImages(map, this, 5, addId + "", imgVersion + "", nrImg, modifyPosition + "", true);
				            changeNrImg(imgVersion + "",modifyPosition);
				        }
				        else App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
			    	} catch (Exception e) {
			    		App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
			    	}
			    }
		    break;
		}
	}
	
	/**
	 * Offers gallery (item 0) or camera (item 1). A source opens only while the adapter reports
	 * fewer than gridImagesNo + 1 items, which is 11; otherwise a toast is shown.
	 */
	public void createAddImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddAd.this);
		builder.setTitle("Adauga imagine"); // TODO strings
		builder.setItems(R.array.pickAction,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (imgA.getCount() < gridImagesNo + 1)
						switch (which) {
							case 0 :
								try {
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, PICK_IMAGE);
								} catch (Exception e) {
									Toast.makeText(AddAd.this, getResources().getString(R.string.errorGallery), Toast.LENGTH_LONG).show();
								}
							break;
							case 1 :
							try {
								// For the camera a MediaStore row named by timestamp is inserted
								// first, and its uri is passed as EXTRA_OUTPUT so the camera app
								// writes the full image there. lastUriSet is cleared beforehand,
								// so an insert that throws leaves no uri from an earlier shot.
								lastUriSet = null;
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
								String fileName = dateFormat.format(new Date()) + ".jpg";
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, fileName);
								Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								lastUriSet = imageUri;
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        	    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					            startActivityForResult(intent, TAKE_IMAGE);
							} catch (Exception e) {
								Toast.makeText(AddAd.this, getResources().getString(R.string.errorCamera), Toast.LENGTH_LONG).show();
							}
							break;
			        	}
						else Toast.makeText(AddAd.this, getResources().getString(R.string.errorSixPics), Toast.LENGTH_LONG).show();
			        }
			    });
		builder.create();
		builder.show();
	}
	
	/**
	 * Builds the three-column photo grid on the shared adapter. A tap on view type 0, the add
	 * tile, opens the source dialog for a new photo. A tap on a photo offers replace, which
	 * remembers its position in modifyPosition, or delete after a confirmation.
	 */
	public View createImagesGrid() {
		gvPics = new GridViewNoScroll(AddAd.this);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
		gvPics.setLayoutParams(lp);
		gvPics.setId(R.id.gvPicsId);
		gvPics.setGravity(Gravity.CENTER_HORIZONTAL);
		gvPics.setStretchMode(GridView.STRETCH_SPACING);
		gvPics.setNumColumns(3);
		gvPics.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.gallery_item));
		gvPics.setVerticalSpacing(Utils.DipToPx(getResources().getDimensionPixelSize(R.dimen.grid_margin)));
		gvPics.setHorizontalSpacing(Utils.DipToPx(getResources().getDimensionPixelSize(R.dimen.grid_margin)));
		gvPics.setAdapter(imgA);
		gvPics.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> arg0, View arg1,final int position, long id) {
	        	changeFocus();
	        	// Cleared on every tap, so a replace that was cancelled does not turn a later add
	        	// into a replace.
	        	modifyPosition = -1;
	        	if (imgA.getItemViewType(position) == 0) {
	        		modifyPosition = -1;
	        		createAddImageDialog();
	        	}
	        	else {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(AddAd.this);
	            	builder.setTitle("").setCancelable(true).setItems(R.array.imgOptions, new DialogInterface.OnClickListener(){
	            		public void onClick(DialogInterface dialog, int which) {
	    					switch(which) {
	    						case 0 :
	    							modifyPosition = position;
	    			        		createAddImageDialog();
	    							break;
	    						case 1 :
	    							AlertDialog.Builder innerBuilder = new AlertDialog.Builder(AddAd.this);
	    				        	innerBuilder.setMessage(getResources().getString(R.string.deletePic))
	    				        			       .setCancelable(false)
	    				        			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    				        			           public void onClick(DialogInterface dialog, int id) {
	    				        			        	   	// Removes the entry, restores or updates the add
	    				        			        	   	// tile, and drops the same index from nrImg through
	    				        			        	   	// changeNrImg with a null version.
	    				        			        	   	imageAdapterItems.remove(position);
	    				        			        	   	replaceAdImageButton();
	    				        			        	   	imgA.notifyDataSetChanged();
	    				        			        	   	changeNrImg(null,position);
	    				        			           }
	    				        			       })
	    				        			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    				        			           public void onClick(DialogInterface dialog, int id) {
	    				        			                dialog.cancel();
	    				        			           }
	    				        			       });
	    				        	AlertDialog alert = innerBuilder.create();
	    				        	alert.show();
	    							break;
	    					}
	            		
	            	}});
	        		builder.create();
	        		builder.show();
	        	
	        	}
	        }
	    });
		return gvPics;
	}

	public LinearLayout createTermsSwitcher() {
		JSONObject js = new JSONObject();
		try {
			js.put("type", "checkbox");
			js.put("field", "terms");
			js.put("label", "");
			js.put("values", new JSONArray("['1','0']"));
			js.put("terms", true);
		} catch (JSONException e) {}
		LinearLayout llTerms = (LinearLayout) createField(js, false);
		TextView tvTerms = (TextView) llTerms.findViewById(R.id.tvLabelSwitch);
		tvTerms.setText(Html.fromHtml("Am citit si sunt de acord cu <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "terms#termeni'>Termenii si conditiile</a> si <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "terms#reguli'>Regulile de utilizare</a> ale site-ului care permit transferul datelor mele catre terte parti." ));
		tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
		tvTerms.setLinkTextColor(getResources().getColor(R.color.filterHorizontalScroll));
		tvTerms.setId(R.id.tvTermsId);
		return llTerms;
	}

	/**
	 * Same approach with a "carrier" flag, which fills llCarrier and msCarrier. The row starts
	 * hidden, and createField shows it only when a later typeless object has "can_have_courier"
	 * true.
	 */
	public LinearLayout createCarrierLayout() {
		JSONObject js = new JSONObject();
		try {
			js.put("type", "checkbox");
			js.put("field", "courier");
			js.put("label", "");
			js.put("values", new JSONArray("['1','0']"));
			js.put("carrier", true);
		} catch (JSONException e) {}
		LinearLayout llCarrier = (LinearLayout) createField(js, false);
		llCarrier.setBackgroundResource(R.drawable.v2_border_message);
		llCarrier.setPadding(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(5));
		TextView tvCarrier = (TextView) llCarrier.findViewById(R.id.tvLabelSwitch);
		tvCarrier.setText(Html.fromHtml("Doresc ca anunturi.example sa livreze gratuit produsul. <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "/courier'> Vezi detalii</a>" ));
		tvCarrier.setMovementMethod(LinkMovementMethod.getInstance());
		tvCarrier.setLinkTextColor(getResources().getColor(R.color.filterHorizontalScroll));
		tvCarrier.setId(R.id.tvCarrierId);
		tvCarrier.setTextSize(13);
		tvCarrier.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.delivery),null,null,null);
		tvCarrier.setCompoundDrawablePadding(Utils.DipToPx(10));
		llCarrier.setVisibility(View.GONE);
		return llCarrier;
	}

	/**
	 * The send button runs the validation pass. It stores the insert id, version 0, an empty image
	 * list and validate_ad 1, then posts every field under callback 3. The back button leaves the
	 * screen, and a tap anywhere else, such as on the container, drops focus and the keyboard.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.bSendId :
		    	App.addField("index", addId, addId, false);
		    	App.addField("img_version", 0 + "", 0 + "", false);
		    	App.addField("nr_img", "", "", false);
		    	App.addField("validate_ad", 1 + "", 1 + "", false);
		    	server.addAd(addId, App.getAllFields(), AddAd.this, 3);
			break;
		    case R.id.ibBackButton :
		    	super.onBackPressed();
		    	finish();
		    break;
		    default :
		    	changeFocus();
		    break;
		}
	}

	@Override
	public void onTaskCompleted(int id, Object result) {
		switch (id) {
			// Without an "index" in the reply, or with a reply that is not JSON, the fields are
			// never requested and the form stays empty.
			case 1 :
				try {
					JSONObject jsons = new JSONObject((String) result);
					addId = (jsons.optString("index"));
				} catch (JSONException e) {}
				if (addId.length() != 0)
					server.getDefaultFields(AddAd.this, 2);
				dismissDialog();
				break;
			case 2 :
				dismissDialog();
				createFieldsFromJson((String)result, false);
				// After recreation the views are new, so the extra fields are rebuilt from the
				// saved JSON. The visibility rules that onActivityResult applies are run again
				// from the stored values, each view checked for null because this form may not
				// have it.
				if (isRecreated) { 
					createFieldsFromJson(extraFieldsString, true);
					if (findViewById(R.id.changeWithId) != null) {
						if (App.getField("schimb_cu", false) != null) {
							if (App.getField("schimb_cu", false).equals("1")) {
								if (findViewById(R.id.changeRoomId) != null)
									findViewById(R.id.changeRoomId).setVisibility(View.GONE);
								if (findViewById(R.id.tvChangeRoomId) != null)
									findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
								if (findViewById(R.id.exchangeSomethingElseId) != null)
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.GONE);
								if (findViewById(R.id.tvExchangeSomethingElseId) != null)
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.GONE);
							}
							else if (App.getField("schimb_cu", false).equals("4")) {
								if (findViewById(R.id.changeRoomId) != null)
									findViewById(R.id.changeRoomId).setVisibility(View.GONE);
								if (findViewById(R.id.tvChangeRoomId) != null)
									findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
								if (findViewById(R.id.exchangeSomethingElseId) != null)
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.VISIBLE);
								if (findViewById(R.id.tvExchangeSomethingElseId) != null)
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.VISIBLE);
							}
							else {
								if (findViewById(R.id.changeRoomId) != null)
									findViewById(R.id.changeRoomId).setVisibility(View.VISIBLE);
								if (findViewById(R.id.tvChangeRoomId) != null)
									findViewById(R.id.tvChangeRoomId).setVisibility(View.VISIBLE);
								if (findViewById(R.id.exchangeSomethingElseId) != null)
									findViewById(R.id.exchangeSomethingElseId).setVisibility(View.GONE);
								if (findViewById(R.id.tvExchangeSomethingElseId) != null)
									findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.GONE);
							}
						}
					}
					if (App.getField("main_category", false) != null && App.getField("real_estate_type", false) != null) {
						if (App.getField("main_category", false).equals("2") && App.getField("real_estate_type", false).equals("3")) {
							if (llPrice != null)
								llPrice.setVisibility(View.GONE);
							if (tvPrice != null)
								tvPrice.setVisibility(View.GONE);
						} else {
							if (llPrice != null)
								llPrice.setVisibility(View.VISIBLE);
							if (tvPrice != null)
								tvPrice.setVisibility(View.VISIBLE);
						}
					}
					// The coin switch is set from the category only when no value is stored for
					// it; a stored value was already applied in createField.
					if (App.getField(coinFieldName, false) == null) {
						MySwitch coin = (MySwitch) findViewById(R.id.coinId);
						if (coin != null) {
							if (App.getField("main_category", false) != null && (App.getField("main_category", false).equals("1") || App.getField("main_category", false).equals("2")))
								coin.setChecked(false);
							else coin.setChecked(true);
						}
					}
					llExtra.setVisibility(View.VISIBLE);
				}
			break;
			case 3 :
				JSONObject jsValidate = new JSONObject();
				try {
					jsValidate = new JSONObject((String) result);
				} catch (Exception e) {}
				// A success reply with the terms switch on starts the real submit under callback
				// 4. It drops validate_ad and sends the actual version counter, the image list
				// and, when signed in, the account token. The wait dialog from callback 3 stays up
				// into that call.
				if (jsValidate.optString("success").length() != 0) {
					if (msTerms != null && msTerms.isChecked()) {
						App.clearField("validate_ad", false);
						App.addField("img_version", imgVersion + "", imgVersion + "", false);
						App.addField("nr_img", nrImg, nrImg, false);
						if (App.isAuthenticated())
							App.addField("authCode", App.getAccountToken(), App.getAccountToken(), false);
						server.addAd(addId, App.getAllFields(), AddAd.this, 4);
					} else {
						dismissDialog();
						setErrorOnTerms();
						App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.termsError), null, false);
					}
				} else {
					dismissDialog();
					// The "error" value is a JSON object mapping field names to messages, one
					// bullet each. With none collected, e.g. from a reply that is not JSON, the
					// dialog says the operation failed. The terms warning is added only alongside
					// other errors.
					setErrorsOnFields(jsValidate.optString("error"));
					if (errorMessage.length() > 0) {
						if (msTerms != null) {
							if (!msTerms.isChecked()) {
								setErrorOnTerms();
								errorMessage += "\u2022 " +getResources().getString(R.string.termsError) + "\n";
							}
						}
						App.createAlertDialog(AddAd.this, "Eroare", errorMessage, null, false);
					}
					else App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
				}
			break;
			// An "index" in the final reply means the ad was stored. Tracking tags and an
			// analytics view are sent, and the success text depends on "auto_confirmed" being "1";
			// otherwise it appends the stored email. An "error" text is shown as is, and anything
			// else, including a reply that is not JSON, shows the generic failure.
			case 4 :
				JSONObject finalJs;
				try {
					dismissDialog();
					finalJs = new JSONObject((String) result);
					if (finalJs.optString("index").length() != 0) {
						attag = ATTag.init(AddAd.this, App.getSubdomain(), App.getSiteId(), "");
						ATParams atp = new ATParams();
						atp.setPage("Add");
						atp.setLevel2("4");
						atp.xt_sendTag();
						EasyTracker.getInstance(AddAd.this).send(MapBuilder.createAppView().set("&cd", "Add").build());
						if (App.isAuthenticated())
							App.successAdded = true;
						if (finalJs.optString("auto_confirmed").length() > 0 && finalJs.optString("auto_confirmed").equals("1"))
							App.createAlertDialog(AddAd.this, "Succes", getResources().getString(R.string.adAddedSuccess),null, true);
						else
							App.createAlertDialog(AddAd.this, "Succes", getResources().getString(R.string.adAddedConfirm) + " " + App.getField("email", true).toString(),null, true);
					}
					else {
						if (finalJs.optString("error").length() != 0)
							App.createAlertDialog(AddAd.this, "Eroare", finalJs.optString("error"), null, false);
						else App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
					}
				} catch (Exception e) {
					App.createAlertDialog(AddAd.this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
				}
			break;
		}
	}
	
	/**
	 * Outlines the terms row in red with 10 dp padding on every side; toggling the switch later
	 * restores its padding and sets a white border.
	 */
	private void setErrorOnTerms() {
		Utils.setErrorBorder(llTerms, R.drawable.v2_border_red_input);
		llTerms.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
	}

	/**
	 * errorMessage is reset first, so only this reply's errors are listed. Each key is looked up
	 * in fieldsIds, with "pret" mapped to the price row. A switch is outlined through its parent
	 * row and any other view directly. A reply that is not a JSON object leaves errorMessage
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	private void setErrorsOnFields(String s) {
		errorMessage = "";
		String key;
		String value;
		try {
			JSONObject object = new JSONObject(s);
			Iterator<String> iter = object.keys();

			while (iter.hasNext()) {
				key = iter.next();
				try {
					value = (String) object.get(key);
					errorMessage += "\u2022 " + value + "\n";
					Object idView = fieldsIds.get(key);
					if (key.equals("pret"))
						idView = fieldsIds.get("priceGroup");
					if (idView != null) {
						View v = findViewById((Integer) idView);
						if (v != null) {
							if (v instanceof MySwitch) {
								((LinearLayout) v.getParent()).setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
								Utils.setErrorBorder((LinearLayout) v.getParent(),R.drawable.v2_border_red_input);
							} else Utils.setErrorBorder(v,R.drawable.v2_border_red_input);
						}
					}
				} catch (JSONException e) {}
			}
		} catch (Exception e) {}
	}

	/**
	 * Text that does not parse as an array counts as empty. Each object becomes a view added to
	 * llExtra or llContent in order, and objects that fail or yield no view are skipped. Only the
	 * main list gets a tail: the send button when there was at least one entry, else the
	 * no-internet text.
	 */
	private void createFieldsFromJson(String json, boolean isExtra) {
		JSONArray fields = new JSONArray();
		try {
			fields = new JSONArray(json);
		} catch (JSONException e) {}
		int len = fields.length();
		if (len > 0) {
			View view;
			for (int i = 0; i < len; i++)
				try {
					JSONObject jo = fields.getJSONObject(i);
					view = createField(jo, isExtra);
					if (view != null) {
						if (isExtra)
							llExtra.addView(view);
						else llContent.addView(view);
					}
				} catch (JSONException e) {}
		}
		if (!isExtra) {
			if (len > 0)
				llContent.addView(bSend);
			else
				llContent.addView(tvNoInternet);
		}
	}

	/**
	 * A missing connection before a call only triggers a toast; the call still runs. Callbacks 1
	 * to 3 open the wait dialog. Callback 4 opens none because the one from 3 is still showing,
	 * and case 4 of onTaskCompleted dismisses it.
	 */
	@Override
	public void onPreExecuteTask(int callbackId) {
		switch (callbackId) {
			case 1 : 
				if (!App.checkInternetConnection())
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				showDialog(null, R.string.adAddWait);
				break;
			case 2 :
				if (!App.checkInternetConnection())
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				showDialog(null, R.string.adAddWait);
				break;
			case 3 :
				if (!App.checkInternetConnection())
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				showDialog(null, R.string.adAddWait);
				break;
			case 4 :
				if (!App.checkInternetConnection())
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	/**
	 * Orders maps by their "id" string, numerically when both parse as integers: "9" before "10",
	 * where text order would put "10" first. If either fails to parse, the strings are compared as
	 * text.
	 */
	class KeysComparator implements Comparator<Object> 
	{
		public int compare(Object map1, Object map2) {
			HashMap<String, Object> hm1 = (HashMap<String, Object>) map1;
			HashMap<String, Object> hm2 = (HashMap<String, Object>) map2;
		    String key1 = (String) hm1.get("id");
		    String key2 = (String) hm2.get("id");
		    try {
		    	Integer key1Int = Integer.parseInt(key1);
		    	Integer key2Int = Integer.parseInt(key2);
		    	return (key1Int.compareTo(key2Int));
		    } catch (Exception e) {
		    	return (key1.compareTo(key2));
		    }
		}
	}

	/**
	 * Scrolling toward the top by more than 20 px between two callbacks removes the errorId view
	 * if it is present; oldy 300 and y 270 give 30. Scrolling down never removes it.
	 */
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (oldy-y > 20) {
			if (findViewById(R.id.errorId) != null) {
				ViewGroup parent = ((ViewGroup)findViewById(R.id.errorId).getParent()); 
				parent.removeView(findViewById(R.id.errorId));
			}
		}
	}

	/**
	 * An upload counts as done only when "uploaded" is "1"; any other reply, or one that is not
	 * JSON, removes the photo again.
	 */
	@Override
	public void onUploadCompleted(int callbackId, String uri, Object result) {
		switch (callbackId) {
			case 5 :
				try {
					JSONObject jsons = new JSONObject((String) result);
					if (!jsons.optString("uploaded").equals("1"))
						cancelUploading(uri);
				} catch (Exception e) {
						cancelUploading(uri);
						dismissDialog();
				}
				break;
		}
	}
	
	@Override
	public void onPreExecuteUpload(int callbackId) {
		switch (callbackId) {
			case 5 :
				if (!App.checkInternetConnection())
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * The toast shows even when uri is null. Otherwise the first entry whose uri text equals the
	 * given one is removed, the add tile refreshed and the same slot dropped from nrImg. The loop
	 * stops there because indexes shift after a removal.
	 */
	private void cancelUploading(String uri) {
		Toast.makeText(AddAd.this, "Imaginea nu a putut fi incarcata pe server! Va rugam incercati din nou!", Toast.LENGTH_LONG).show();
		if (uri != null) {
			int size = imageAdapterItems.size();
			for (int i=0;i<size;i++) {
				HashMap<String,Object> map = imageAdapterItems.get(i);
				if (map != null && uri != null)
					if (map.get("uri") != null && map.get("uri").toString().equals(uri)) {
						imageAdapterItems.remove(i);
						replaceAdImageButton();
						imgA.notifyDataSetChanged();
						changeNrImg(null,i);
						return;
					}
			}
		}
	}

	/**
	 * Version "0" becomes "1" and resets the counter to 1. Position -1 appends and bumps the
	 * counter, a null version removes that slot, and otherwise the slot is overwritten and the
	 * counter bumped; an index past the list changes nothing. From counter 0 and "": add gives "1"
	 * (counter 2), add gives "1,2" (3), replace 0 gives "3,2" (4), and delete 1 gives "3".
	 */
	public void changeNrImg(String imgV, int position) {
		List<String> imgsList = new ArrayList<String>();
		if (imgV != null && imgV.equals("0")) {
			imgV = "1";
			imgVersion = 1;
		}
		// Splitting an empty string would give one empty entry, hence the length check.
		if (nrImg.length() > 0)
			imgsList = new ArrayList<String>(Arrays.asList(nrImg.split(",")));
		if (position == -1) {
			imgsList.add(imgV);
			imgVersion++;
		}
		else {
			if (imgV == null)
				imgsList.remove(position);
			else {
				try {
					imgsList.set(position, imgV);
					imgVersion++;
				} catch (Exception e) {}
			}
		}
		nrImg = TextUtils.join(",", imgsList);
	}
	
	/**
	 * Looked up with the upper-cased field name. valueOf throws for an unknown or null name, and
	 * the catch turns that into DEFAULT.
	 */
	public enum CustomType {
		IMAGES, TERMS, EXTRA, DEFAULT, COURIER;
		public static CustomType getCustomType(String str) {
			try {
				return valueOf(str);
			} catch (Exception e) {
				return DEFAULT;
			}
		}
	};

	/**
	 * Same fallback to DEFAULT, matched against the upper-cased "type".
	 */
	public enum FieldType {
		TEXT, CHECKBOX, TEXTAREA, GROUP, NEW_PAGE, CUSTOM, RADIO, SELECT, DEFAULT;
		public static FieldType getFieldType(String str) {
			try {
				return valueOf(str);
			} catch (Exception e) {
				return DEFAULT;
			}
		}
	};
	

	/**
	 * Matched against field names as they arrive, without case change, so the constants are
	 * spelled exactly as the names; anything else gives DEFAULT.
	 */
	public enum SpecialFields {
		telefon, nume, email, parola, schimb_altceva, schimb_camere, schimb_cu,
		pret, km, spatiu, DEFAULT;
		public static SpecialFields getSpecialFields(String str) {
			try {
				return valueOf(str);
			} catch (Exception e) {
				return DEFAULT;
			}
		}
	};

}
