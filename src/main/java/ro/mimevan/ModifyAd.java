/*
 * Builds an edit form for an existing ad from a JSON field list sent by the server, then sends the
 * edited values back in two rounds. onCreate asks for the form with callback id 1, and
 * onTaskCompleted passes the JSON array through createFieldsFromJson and createField. createField
 * builds one view per field, stores each field's starting value in App's shared field store, and
 * records each input's view id in fieldsIds so that server errors and picker results can find the
 * view again. Picker-style fields open NewPageFieldActivity and return through onActivityResult
 * with request code 1. Images are picked or shot, uploaded at once with callback 5, and tracked in
 * imageAdapterItems and the comma-separated nrImg list. Send runs a validation request (id 2);
 * only if it succeeds and the terms switch is on does the final save (id 3) follow.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own clicks, scrolling, server tasks and uploads. The
 * integer callback id given to each server call picks the branch taken in the callback: 1 loads
 * the form, 2 validates, 3 saves, 5 uploads one image.
 */
public class ModifyAd extends BaseActivity implements OnClickListener, ScrollViewListener, OnTaskCompleted, OnUploadCompleted {

    /**
     * llContent receives every generated label and input; llExtra is a nested holder made for an
     * EXTRA field's children; llPrice, llCarrier and llTerms keep the specific generated layouts
     * that later code needs to mark or show.
     */
    LinearLayout llContent, llPrice, llCarrier, llTerms, llExtra;
    CustomScrollView sv;
    /**
     * adId comes from the launching intent's "id" extra and goes into every request; errorMessage
     * is rebuilt by setErrorsOnFields from each validation reply.
     */
    String adId = "", errorMessage = "";
    /**
     * nrImg holds one image version per grid position, joined with commas, for example "3,5,7". It
     * is first set from the server's "nr_img" and then edited by changeNrImg. fieldsString keeps
     * the raw form JSON from the last load.
     */
    String nrImg = "", fieldsString = "";
    GridViewNoScroll gvPics;
    ImageButton addPic;
    /**
     * Name of the second child field of a GROUP field; the group's switch writes its chosen value
     * under this name.
     */
    String coinFieldName = "";
    /**
     * Image version counter, started from the server's "img_version" and raised by changeNrImg
     * whenever an image is added or replaced.
     */
    int imgVersion = 0;
    MySwitch msCarrier;
    /**
     * Highest number of images the grid accepts; the add tile is present only while the list is
     * below this size.
     */
    int gridImagesNo = 10;
    /**
     * Target slot for the next picked image: -1 appends a new image before the add tile, while an
     * index replaces the image at that position. It is set from the grid's click handler before
     * the add dialog opens.
     */
    int modifyPosition = -1;
    /**
     * Tracker tag kept in a static field, re-created after each successful save.
     */
    public static ATTag attag = null;
    Button bSend;
    GridViewAdapter imgA;
    TextView tvNoInternet;
    TextView tvPrice;
    MySwitch msTerms;
    /*
     * legam id-ul campului cu id-ul fiecarui textview/edittext creat
     */
    HashMap<String, Integer> fieldsIds = new HashMap<String, Integer>();

    /**
     * Lista cu toate tipurile de campuri
     */
    public enum FieldType { TEXT, CHECKBOX, TEXTAREA, GROUP, NEW_PAGE, CUSTOM, RADIO, SELECT, DEFAULT; 
		    	  /**
		    	   * valueOf needs the exact constant name, which is why createField uppercases the
		    	   * type first. An unknown name throws IllegalArgumentException and a null one
		    	   * throws NullPointerException; both become DEFAULT. createField has no case for
		    	   * DEFAULT, so such a field gets only its label and no input.
		    	   */
		    	  public static FieldType getFieldType(String str) {
		    	        try {
		    	            return valueOf(str); 
		    	        }
		    	        catch (Exception ex) {
		    	            return DEFAULT; 
		    	        } 
    	    	  }
    	  }

    /**
     * Lista cu tipurile de campuri CUSTOM
     */
    public enum CustomType { IMAGES, TERMS, EXTRA, DEFAULT, COURIER; 
		    	  /**
		    	   * Same lookup for the subtype of a CUSTOM field. An unrecognised name gives
		    	   * DEFAULT, which createField turns into no view at all.
		    	   */
		    	  public static CustomType getCustomType(String str) {
		    	        try {
		    	            return valueOf(str); 
		    	        }
		    	        catch (Exception ex) {
		    	            return DEFAULT; 
		    	        } 
    	    	  }
    	  }

    /**
     * Lista pentru campurile cu valori speciale
     */
    public enum SpecialFields { 
    	/**
    	 * These constants are lowercase because raw field names are matched against them without
    	 * any change of case.
    	 */
    	phone, 
    	email, 
    	real_estate_area, 
    	real_estate_exchange_rooms, 
    	real_estate_exchange_type, 
    	real_estate_exchange_custom, 
    	pret,
    	km,
    	DEFAULT; 
		    	  /**
		    	   * Any field name not listed gives DEFAULT, which each switch over SpecialFields
		    	   * treats as "no special handling".
		    	   */
		    	  public static SpecialFields getSpecialFields(String str) {
		    	        try {
		    	            return valueOf(str); 
		    	        }
		    	        catch (Exception ex) {
		    	            return DEFAULT; 
		    	        } 
    	    	  }
    	  }
    /**
     * Parametrii pentru trimiterea cererii
     */
    HashMap<String, String> params = new HashMap<String, String>();

    // lista cu elementele din grid de imagini
    ArrayList<HashMap<String, Object>> imageAdapterItems = new ArrayList<HashMap<String, Object>>();

    /**
     * Request codes for the gallery and the camera. They must differ from 1, which
     * onActivityResult reserves for the field picker.
     */
    static final int PICK_IMAGE = 100;
    static final int TAKE_IMAGE = 1000;
    /**
     * Uri of the MediaStore entry created just before the camera starts. The camera writes the
     * photo there and returns no uri of its own, so onActivityResult reads the target from here.
     * It is also put into the saved state because the activity can be destroyed while the camera
     * is open.
     */
    static Uri lastUriSet;

    boolean sameCategory = false;

    /**
     * Orders maps by their "id" entry, numerically when both parse as integers and by string
     * comparison otherwise. For example, "9" and "10" compare as 9 < 10, whereas string order
     * would put "10" first.
     */
    class KeysComparator implements Comparator {
        public int compare(Object map1, Object map2) {
            String key1 = (String)((HashMap) map1).get("id");
            String key2 = (String)((HashMap) map2).get("id");
            int r;
            try {
                Integer key1Int = Integer.parseInt(key1);
                Integer key2Int = Integer.parseInt(key2);
                r = key1Int.compareTo(key2Int);
            } catch (Exception e) {
                r = key1.compareTo(key2);
            } 
            return r;
        }
    }

    // array cu campurile de cautare
    String[] tagsGroup = new String[]{"field", "placeholder", "values", "label"};

    /**
     * Starts analytics tracking for this screen; it is paired with activityStop in onStop.
     */
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Ends the tracking session that onStart opened.
     */
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    /**
     * Set to true when onCreate restores a saved state, false on a fresh start.
     */
    boolean isRecreated = false;
    /**
     * Metoda este apelata la crearea componentei
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. initialize creates an empty image list and a fresh adapter, and
        // the restore branch then replaces both with the saved list. Without the restore branch,
        // images added before recreation would be lost.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ad);
        initTermsChanged();
        initialize();
        isRecreated = false;
        App.clearAllFields();

        if (savedInstanceState == null) {
            isRecreated = false;
            App.clearAllFields();
        } else {
            isRecreated = true;
            // These values bring back the image bookkeeping and the field-to-view-id map. When the
            // form is rebuilt, createField finds each field in the restored fieldsIds and gives
            // its new input the same id.
            nrImg = savedInstanceState.getString("nrImg");
            imgVersion = savedInstanceState.getInt("imgVersion", 0);
            params = (HashMap<String, String>)savedInstanceState.getSerializable("params");
            fieldsIds = (HashMap<String, Integer>)savedInstanceState.getSerializable("fieldsIds");
            fieldsString = savedInstanceState.getString("fieldsString");
            imageAdapterItems = (ArrayList<HashMap<String, Object>>)savedInstanceState.getSerializable("imageAdapterItems");
            // The new photos' thumbnails are decoded again from their uri, as onSaveInstanceState
            // leaves them out.
            for (HashMap<String, Object> map : imageAdapterItems) {
                if (map.get("uri") != null) {
                    map.put("bitmap", new PictureFromGallery((Uri)map.get("uri"), App.getAppContext().getContentResolver()).getBitmap((int)getResources().getDimension(R.dimen.gallery_item), (int)getResources().getDimension(R.dimen.gallery_item)));
                }
            }

            // Only present if a camera capture had been started before the activity was destroyed.
            if (savedInstanceState.containsKey("lastUriSet")) {
                lastUriSet = Uri.parse(savedInstanceState.getString("lastUriSet"));
            }
            // Restoring the target slot lets a gallery or camera result that arrives after
            // recreation still replace the right image.
            modifyPosition = savedInstanceState.getInt("modifyPosition", -1);
            // A new adapter is needed because the one made in initialize wraps the empty list that
            // was just replaced.
            imgA = new GridViewAdapter(this, imageAdapterItems);
        }

        // The form is always fetched again from the server, even after recreation. The reply
        // arrives in onTaskCompleted under id 1, and onPreExecuteTask shows the waiting dialog for
        // it.
        LinkedHashMap<String, String> sendParams = new LinkedHashMap<String, String>();
        sendParams.put("id", adId);
        server.modifyAd(sendParams, this, 1);
    }

    /**
     * Stores what cannot be rebuilt from the server reply: image bookkeeping, view ids, the last
     * camera uri and the pending replace position.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("adId", adId);
        outState.putString("nrImg", nrImg);
        outState.putInt("imgVersion", imgVersion);
        outState.putSerializable("params", params);
        outState.putSerializable("fieldsIds", fieldsIds);
        // The thumbnails' pixels stay out: the system sends this state in a binder transaction of
        // at most 1 MB, which a few thumbnails fill.
        ArrayList<HashMap<String, Object>> savedItems = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> map : imageAdapterItems) {
            // Each item is copied first, so removing the bitmap from the saved copy leaves the
            // live list, which the grid is still showing, untouched.
            HashMap<String, Object> copy = new HashMap<String, Object>(map);
            copy.remove("bitmap");
            savedItems.add(copy);
        }
        outState.putSerializable("imageAdapterItems", savedItems);
        outState.putString("fieldsString", fieldsString);
        if (lastUriSet != null) {
            outState.putString("lastUriSet", lastUriSet.toString());
        }
        outState.putInt("modifyPosition", modifyPosition);
    }

    /**
     * Initializeaza campurile componentei
     */
    private void initialize() {
        // The launching intent must carry extras holding an "id" string. Without any extras,
        // getExtras returns null and this line throws.
        adId = getIntent().getExtras().getString("id");

        App.imageLoader.clearMemoryCache();
        llContent = (LinearLayout) findViewById(R.id.llContent);
        llContent.setOnClickListener(this);
        // Whenever the content container's focus changes, the soft keyboard is hidden; changeFocus
        // relies on this container being focusable.
        llContent.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });
        sv = (CustomScrollView)findViewById(R.id.sv);
        sv.setScrollViewListener(this);
        // The send button and the no-connection text are only created here. createFieldsFromJson
        // adds one of them to the form, depending on whether the server sent any fields.
        bSend = createSendButton();
        tvNoInternet = createTextView(R.id.noInternetId, R.string.noInternet);
        ImageButton ibBackButton = (ImageButton)findViewById(R.id.ibBackButton);
        ibBackButton.setOnClickListener(this);
        // A fresh image list and an adapter bound to it; createField fills the list when it builds
        // the IMAGES field.
        imageAdapterItems = new ArrayList<HashMap<String, Object>>();
        imgA = new GridViewAdapter(this, imageAdapterItems);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(getResources().getString(R.string.modify_ad));
    }

    /**
     * Builds the add tile that sits at the end of the image grid. The "button" key marks it as the
     * tile, and the text replaces {nr} with the remaining slots. For example, with 3 images in the
     * list and a limit of 10 it reads 7; with an empty list it reads 10.
     */
    public HashMap<String, Object> getAdImageButton() {
        int size = imageAdapterItems.size();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("button", true);
        map.put("imagesLeft", getResources().getString(R.string.leftImages).replace("{nr}", (size == 0) ? gridImagesNo + "" : (gridImagesNo - size) + ""));
        return map;
    }

    /**
     * Keeps the add tile correct after the image list changes. Because the tile is always last,
     * its index equals the number of images before it, so the remaining count is gridImagesNo
     * minus that index. For example, a tile at index 4 shows 6 left.
     */
    public void replaceAdImageButton() {
        int size = imageAdapterItems.size();
        boolean found = false;
        // gasim elementul cu setul de imagini existent in grid
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> map = imageAdapterItems.get(i);
            if (map.containsKey("button")) {
                found = true;
                // With 9 images plus the tile, the size is 10 and the tile stays, showing 1 left.
                // With 10 images plus the tile, the size is 11 and the tile is removed, so no more
                // images can be added.
                if (size <= gridImagesNo) {
                    map.put("imagesLeft", getResources().getString(R.string.leftImages).replace("{nr}", ((gridImagesNo - i) + "")));
                } else {
                    imageAdapterItems.remove(i);
                }
                break;
            }
        }
        // When the tile had been removed, it comes back once the list drops below the limit. For
        // example, after deleting one of 10 images the size is 9, so a tile reading 1 is appended.
        if (!found && size < gridImagesNo) {
            imageAdapterItems.add(getAdImageButton());
        }
    }

    /**
     * Creaza butonul de trimitere a anuntului
     */
    @SuppressWarnings("deprecation")
	private Button createSendButton() {
        // The fixed id bSendId is what routes this button's clicks to the send branch of onClick.
        Button b = new Button(this);
        b.setId(R.id.bSendId);
        b.setText(R.string.sendB);
        b.setBackgroundResource(R.color.green);
        LinearLayout.LayoutParams lpbr = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpbr.setMargins(Utils.DipToPx(10), Utils.DipToPx(20), Utils.DipToPx(10), Utils.DipToPx(10));
        b.setLayoutParams(lpbr);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(getResources().getColor(R.color.white));
        b.setTypeface(Typeface.SANS_SERIF);
        b.setPadding(10,10,15,10);
        b.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_white, 0);
    	// setTextAppearance applies the style's text attributes, which can override the colour,
    	// size and typeface set above.
    	b.setTextAppearance(this, R.style.boldText);
        b.setOnClickListener(this);
        return b;
    }

    /**
     * Creaza un textview
     * @param id - id-ul textview-ului
     * @param text - textul care trebuie sa apara in textview
     */
    private TextView createTextView(int id, int text) {
        // Builds a centred message line; here it is used only for the no-connection text shown
        // when the form has no fields.
        TextView tv = new TextView(this);
        tv.setId(id);
        LinearLayout.LayoutParams lplf = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lplf.setMargins(Utils.DipToPx(10), Utils.DipToPx(20), Utils.DipToPx(10), Utils.DipToPx(10));
        // The gravity constants are separate bit flags, so adding them gives the same value as
        // OR-ing them.
        tv.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(lplf);
        tv.setText(text);
    	tv.setTextAppearance(this, R.style.usualBigFont);
        return tv;
    }

    /**
     * Creaza textview-ul pentru eticheta campului
     * @param label - eticheta campului
     * @param field - numele campului
     */
    public TextView createTxtView(String label, String field) {
        // Builds a field's label. Some special fields get fixed ids so that the exchange-type
        // logic in onActivityResult and onTaskCompleted can find and toggle them. The labels for
        // exchange rooms and the custom exchange text start hidden.
        TextView tv = new TextView(this);
        tv.setText(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(7));
        tv.setLayoutParams(lp);
    	tv.setTextAppearance(this, R.style.usualNormalFont);
        switch (SpecialFields.getSpecialFields(field)) {
			case real_estate_exchange_rooms:
		        tv.setId(R.id.tvChangeRoomId);
		        tv.setVisibility(View.GONE);
				break;
			case real_estate_exchange_custom:
		        tv.setId(R.id.tvExchangeSomethingElseId);
		        tv.setVisibility(View.GONE);
				break;
			// The price label is kept in tvPrice and given a fixed id, so later code can reach it
			// directly.
			case pret:	// locatie specifica campului pret, pt a putea fi accesat si modificat error-ul
				tvPrice = tv;
		        tv.setId(R.id.tvPrice);
				break;
		
			default:
				break;
		}
        return tv;
    }

    /**
     * Creaza campul descris de obiectul json (si eticheta lui, daca este cazul)
     * @param o - obiectul json din care se obtin valorile campului
     * @param isExtra - daca este true inseamna ca este parte din campurile extra
     */
    public View createField(JSONObject o, boolean isExtra) {
        // Returns the input view for one field, or null when the field adds nothing itself or adds
        // its own views. When a label is needed, it is added to llContent or llExtra before the
        // input is returned, so the caller's later addView places the input below its label.
        View vInput = null;
        // The field object is flattened into a map of strings; nested objects and arrays such as
        // "values" or "childrens" arrive as JSON text and are parsed again where needed.
        HashMap<String, String> map = (HashMap<String, String>)ParseJson.parseJsonObj(o, App.inputTags);
        String field = map.get("field");
        String label = map.get("label");
        // A missing value becomes the empty string, so the branches below can store and display it
        // without null checks.
        String value = ((map.get("value") == null) ? "" : map.get("value"));
        String placeholder = map.get("placeholder");
        // Only the exact string "1" makes a field read-only.
        boolean disabled = (map.get("disabled") != null && map.get("disabled").equals("1")) ? true : false;
        boolean hasTextView = true;
        // A field with no "type" produces neither a label nor an input.
        if (map != null && map.get("type") != null) {
            switch (FieldType.getFieldType(map.get("type").toUpperCase(Locale.getDefault()))) {
            case CUSTOM:
                // For CUSTOM, the uppercased field name picks the CustomType; any other name is
                // DEFAULT, which builds no input.
                switch (CustomType.getCustomType(map.get("field").toUpperCase(Locale.getDefault()))) {
                case IMAGES:
                    JSONArray urls;
                    JSONObject urlsObj = new JSONObject();
                    // A list restored after recreation already holds the images and the add tile,
                    // in step with the restored nrImg; only an empty one is filled from the server.
                    if (!imageAdapterItems.isEmpty()) {
                        // After recreation, the restored list already holds the images and the add
                        // tile, matching the restored nrImg, so it is shown as it is.
                        vInput = createImagesGrid();
                        break;
                    }
                    // luam adresele de imagini
                    try {
                        // The value is a JSON object whose "urls" member holds the image
                        // addresses, with "nr_img" and "img_version" beside it. If parsing fails
                        // part way, the images read so far are kept and the tile is still added.
                        urlsObj = new JSONObject(map.get("value"));
                        urls = new JSONArray(urlsObj.optString("urls"));
                        nrImg = urlsObj.optString("nr_img");
                        imgVersion = urlsObj.optInt("img_version");
                        for (int j = 0; j < urls.length(); j++) {
                            HashMap<String, Object> mp = new HashMap<String, Object>();
                            mp.put("url", urls.get(j));
                            imageAdapterItems.add(mp);
                        }
                    } catch (Exception e) {
                    }

                    // The tile is appended after the images. Both onActivityResult, which inserts
                    // at size - 1, and replaceAdImageButton rely on the tile being the last item.
                    imageAdapterItems.add(getAdImageButton());
                    vInput = createImagesGrid();
                    break;
                // The terms switch is built by a recursive createField call on a synthetic
                // checkbox, which also sets llTerms and msTerms.
                case TERMS:
                    hasTextView = false;
                    vInput = createTermsSwitcher();
                    break;
                // The EXTRA holder is added to llContent before its children are built. That way
                // the extra fields appear at this point in the form, and the isExtra flag on the
                // recursive call sends their labels and inputs into llExtra. Returning null stops
                // the caller from adding anything more.
                case EXTRA:
            		hasTextView = false;
	            	llExtra = new LinearLayout(this);
	                llExtra.setId(R.id.llExtraId);
	                llExtra.setVisibility(View.VISIBLE);
	                LinearLayout.LayoutParams lpex = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	                llExtra.setLayoutParams(lpex);
	                llExtra.setOrientation(LinearLayout.VERTICAL);
	                llExtra.setBackgroundColor(getResources().getColor(R.color.white));
	                llContent.addView(llExtra);
	                createFieldsFromJson(map.get("childrens"), true);
	                vInput = null;
                    break;
                // createCarrierLayout hides the courier layout. Whether it is shown depends on the
                // "can_have_courier" flag of the original object, not on the flattened map.
                // llCarrier here is the field set by the recursive CHECKBOX branch.
                case COURIER:
                    hasTextView = false;
                    vInput = createCarrierLayout(map.get("value"));
                    if (llCarrier != null) {
                        if (o.optBoolean("can_have_courier", false)) {
                            llCarrier.setVisibility(View.VISIBLE);
                        } else {
                            llCarrier.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:	
                    break;
                }
                break;
            case TEXT: 
                MyEditText et = new MyEditText(this);
                et.setHint(placeholder);
                et.setSingleLine(); 
                // The phone keyboard is used for numeric fields. The custom exchange text input
                // starts hidden with a fixed id and is shown only when the exchange type is "4".
                switch (SpecialFields.getSpecialFields(field)) {
				case phone:
					et.setRawInputType(InputType.TYPE_CLASS_PHONE);
					break;
				case real_estate_area: case km:
					et.setRawInputType(InputType.TYPE_CLASS_PHONE);
					break;
				case real_estate_exchange_custom:
			        et.setId(R.id.exchangeSomethingElseId);
			        et.setVisibility(View.GONE);
					break;
				default:
					break;
				}
                LinearLayout.LayoutParams lpet = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                lpet.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
                et.setLayoutParams(lpet);
                // A disabled input gets no text watcher, so the value held for it in the field
                // store stays the one it started with.
                if (disabled) {
                    et.setEnabled(false);
                    et.setFocusable(false);
                    et.setBackgroundResource(R.drawable.v2_border_button_gray);
                	et.setTextAppearance(this, R.style.usualBigFontGray);
                } else {
                	et.setBackgroundResource(R.drawable.v2_border_gray_input);
                	et.setTextAppearance(this, R.style.usualBigFont);
                    et.addTextChangedListener(new addListenerOnTextChangedAddAd(et,field, isExtra));
                }
                et.setHintTextColor(getResources().getColor(R.color.placeholders));
                et.setPadding(Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10));
                // On the first build the id returned by App.getViewId is recorded for the field.
                // On a rebuild the recorded id is reused, so setErrorsOnFields and
                // onActivityResult still reach the matching view.
                if (!fieldsIds.containsKey(field)) {
                    fieldsIds.put(field, App.getViewId(et));
                } else {
                    int elemId = fieldsIds.get(field).intValue();
                    et.setId(elemId);
                }
                // A display text already stored for the field wins over the server value.
                // Otherwise the server value is stored, and the select branch shows that the third
                // argument of App.addField is the text displayed in the view.
                if ((App.getField(field, true)) != null) {
                    et.setText(App.getField(field, true));
                } else {
                    App.addField(field, value, value, isExtra);
                    et.setText(value);
                }
                vInput = et;
                break;
            case TEXTAREA: 
                // A multi-line input, at least five lines tall, with its text starting at the
                // top-left corner; the other rules match the single-line TEXT branch.
                MyEditText txt = new MyEditText(this);
                txt.setHint(placeholder);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
                txt.setLayoutParams(lp);
                txt.setSingleLine(false);
                txt.setMinLines(5);
                if (disabled) {
                    txt.setEnabled(false);
                    txt.setFocusable(false);
                    txt.setBackgroundResource(R.drawable.v2_border_button_gray);
                	txt.setTextAppearance(this, R.style.usualBigFontGray);
                } else {
                	txt.setBackgroundResource(R.drawable.v2_border_gray_input);
                	txt.setTextAppearance(this, R.style.usualBigFont);
                    txt.setTextColor(getResources().getColor(R.color.black));
                    txt.addTextChangedListener(new addListenerOnTextChangedAddAd(txt, field, isExtra));
                }
                txt.setHintTextColor(getResources().getColor(R.color.placeholders));
                txt.setGravity(Gravity.TOP + Gravity.LEFT);
                txt.setPadding(Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10));
                if (!fieldsIds.containsKey(field)) {
                    fieldsIds.put(field, App.getViewId(txt));
                } else {
                    int elemId = fieldsIds.get(field).intValue();
                    txt.setId(elemId);
                }

                // Same precedence as for TEXT: a display text already stored wins over the server
                // value.
                if ((App.getField(field, true)) != null) {
                    txt.setText(App.getField(field, true));
                } else {
                    App.addField(field, value, value, isExtra);
                    txt.setText(value);
                }
                vInput = txt;
                break;
            // Page, radio and select fields all become one tappable text view. Tapping it opens
            // NewPageFieldActivity with the whole field object, and the choice returns through
            // onActivityResult with request code 1, carrying the field name back as finalField.
            case NEW_PAGE:
            case RADIO:
            case SELECT: 
                final TextView select = new TextView(this);
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                lps.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
                select.setLayoutParams(lps);
                select.setGravity(Gravity.CENTER_VERTICAL + Gravity.LEFT);
                if (disabled) {
                    select.setClickable(false);
                    select.setBackgroundResource(R.drawable.v2_border_button_gray);
                    select.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_gray, 0);
                	select.setTextAppearance(this, R.style.usualBigFontGray);
                } else {
                    select.setClickable(true);
                    select.setBackgroundResource(R.drawable.v2_border_gray_input);
                    select.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right, 0);
                	select.setTextAppearance(this, R.style.usualBigFont);
                    select.setTextColor(getResources().getColor(R.color.black));
                    select.setOnClickListener(new OnClickListener() {
                        @SuppressLint("NewApi")
						@Override
                        public void onClick(View v) {
                            // The grouped-field store is cleared before the picker opens, because
                            // onActivityResult builds the displayed text from whatever the picker
                            // leaves there.
                            changeFocus();
                            App.clearGroupedField();
                            // deschidem pagina de alegere a valorii campului
                            Intent intent = new Intent(getApplicationContext(), NewPageFieldActivity.class);
                            intent.putExtra("objectString", o.toString());
                            intent.putExtra("isExtra", isExtra);
                            intent.putExtra("finalField", field);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
                select.setCompoundDrawablePadding(Utils.DipToPx(10));
                select.setHintTextColor(getResources().getColor(R.color.placeholders));
                select.setHint(placeholder);
                select.setPadding(Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10));
                // The exchange-rooms picker starts hidden. The exchange-type picker gets
                // changeWithId, the id onActivityResult checks before toggling the related fields.
                switch (SpecialFields.getSpecialFields(field)) {
				case real_estate_exchange_rooms:
			        select.setId(R.id.changeRoomId);
			        select.setVisibility(View.GONE);
					break;
				case real_estate_exchange_type:
			        select.setId(R.id.changeWithId);
					break;
				default:
					break;
				}
                if (!fieldsIds.containsKey(field)) {
                    fieldsIds.put(field, App.getViewId(select));
                } else {
                    int elemId = fieldsIds.get(field).intValue();
                    select.setId(elemId);
                }
                // The text shown comes from one of three places: the display text already stored,
                // the raw value for a read-only field, or else the label looked up by
                // getSelectValues. That lookup gives an empty string when no option matches.
                if (App.getField(field, true) != null) {
                    select.setText(App.getField(field, true));
                } else if (disabled) {
                    select.setText(value);
                } else {
                    String name = getSelectValues(map);
                    App.addField(field, value, name, isExtra);
                    select.setText(name);
                }

                vInput = select;
                break;
            // Switch fields add their own label through the inflated layout, so no separate label
            // is created.
            case CHECKBOX: 
        		hasTextView = false;
                LinearLayout llNew = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.switcher, null);
                final MySwitch switcher = (MySwitch)llNew.findViewById(R.id.msSwitch);
                switcher.setTextOff("NU");
                switcher.setTextOn("DA");

                // The values text is stripped of brackets and double quotes, then split on commas.
                // For example, ["1","0"] becomes 1 and 0. The first value means on and the second
                // means off.
                final String[] values = map.get("values").replace("[","").replace("]","").replace("\"", "").split(",");
                // The synthetic objects made by createTermsSwitcher and createCarrierLayout carry
                // these keys, which give their switches fixed ids and keep references in msTerms
                // and msCarrier.
                if (map.containsKey("terms")) {
                	switcher.setId(R.id.termsId);
                	msTerms = switcher;
                } else if (map.containsKey("carrier")) {
                	switcher.setId(R.id.carrierId);
                	msCarrier = switcher;
                }

                if (!fieldsIds.containsKey(field)) {
                    fieldsIds.put(field, App.getViewId(switcher));
                } else {
                    int elemId = fieldsIds.get(field).intValue();
                    switcher.setId(elemId);
                }
                // Each toggle stores the on or off value, but only when exactly two values were
                // given. For any switch other than courier, it also resets the parent's border and
                // padding, which clears a red mark left by setErrorsOnFields or setErrorOnTerms.
                switcher.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changeFocus();
                        if (values.length == 2) {
                            App.addField(field, (isChecked) ? values[0] : values[1], (isChecked) ? values[0] : values[1], isExtra);
                        }
                        if (!map.containsKey("carrier")) {
                            ((LinearLayout)buttonView.getParent()).setPadding(Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10));
                            Utils.setErrorBorder(((LinearLayout)buttonView.getParent()), R.color.white);
                        }
                    }
                });
                LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                lpc.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
                llNew.setLayoutParams(lpc);
                // The courier layout gets a tighter padding; its background is set later by
                // createCarrierLayout.
                if (map.containsKey("carrier")) {
                    llNew.setPadding(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(5));
                } else {
                    llNew.setPadding(Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10));
                }
                TextView tvLabelSw = (TextView)llNew.findViewById(R.id.tvLabelSwitch);
                tvLabelSw.setText(label);
                if (map.containsKey("terms")) {
                	llTerms = llNew;
                } else if (map.containsKey("carrier")) {
                	llCarrier = llNew;
                }
                // The listener is attached above, so the setChecked calls below may run it and
                // store the value again. With a stored value, the switch is on when the value
                // equals the first option. For the courier switch, any value without "false" that
                // is not "0" also turns it on, so "2" counts as on.
                if (App.getField(field, true) != null) {
                    // verificam daca value apartine layoutului
                    if (values.length == 2) {
                        if (App.getField(field, true).equals(values[0])
                        		|| (map.containsKey("carrier") && !App.getField(field, true).contains("false") && !App.getField(field, true).equals("0"))) {
                            switcher.setChecked(true);
                        } else {
                            switcher.setChecked(false);
                        }
                    }
                } else {
                    // With no stored value, the server value is stored first and then decides the
                    // switch state by the same rule.
                    if (value != null) {
                        App.addField(field, value, value, isExtra);
                        if (value.equals(values[0])
                        		|| (map.containsKey("carrier") && !value.contains("false") && !value.equals("0"))) {
                            switcher.setChecked(true);
                        } else {
                            switcher.setChecked(false);
                        }
                    }
                }
                vInput = llNew;

                break;
            // A GROUP holds two children keyed "1" and "2": child 1 is a numeric text input and
            // child 2 a two-value switch. A missing child or values array throws JSONException,
            // and the field is then left out.
            case GROUP:
            		hasTextView = false;
                    try {
                        JSONObject children = new JSONObject(map.get("childrens"));
                        final JSONObject child1 = children.getJSONObject("1");
                        final JSONObject child2 = children.getJSONObject("2");
                        final JSONArray vals = child2.getJSONArray("values");
                        LinearLayout llSw = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.switcher_group, null);
                        MySwitch swSwitch = (MySwitch)llSw.findViewById(R.id.msSwitch);
                        // The first value labels the on state and the second the off state, both
                        // in upper case.
                        swSwitch.setTextOff(vals.optString(1).toUpperCase(Locale.getDefault()));
                        swSwitch.setTextOn(vals.optString(0).toUpperCase(Locale.getDefault()));
                        swSwitch.setId(R.id.coinId);
                        swSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                changeFocus();
                                if (vals.length() == 2) {
                                    App.addField(child2.optString("field"), (isChecked) ? vals.optString(0) : vals.optString(1), (isChecked) ? vals.optString(0) : vals.optString(1), isExtra);
                                }
                            }
                        });
                        coinFieldName = child2.optString("field");
                        // The switch state follows the stored value when one exists, otherwise the
                        // child's own value, which is stored first. It is on only when the value
                        // equals the first option.
                        if (App.getField(coinFieldName, true) != null) {
                            if (vals.length() == 2) {
                                // verificam daca value apartine layoutului
                                if (App.getField(coinFieldName, true).equals(vals.optString(0))) {
                                    swSwitch.setChecked(true);
                                } else {
                                    swSwitch.setChecked(false);
                                }
                            } 
                        } else {
                            String valueChild2 = child2.optString("value");
                            if (valueChild2 != null) {
                                App.addField(coinFieldName, valueChild2, valueChild2, isExtra);
                                if (valueChild2.equals(vals.optString(0))) {
                                    swSwitch.setChecked(true);
                                } else {
                                    swSwitch.setChecked(false);
                                }
                            }
                        }

                        MyEditText etEditSwitch = (MyEditText)llSw.findViewById(R.id.etEditSwitch);
                        etEditSwitch.setHint(child1.optString("placeholder"));
                        etEditSwitch.setBackgroundColor(getResources().getColor(R.color.white));
                        etEditSwitch.setSingleLine();
                        etEditSwitch.setRawInputType(InputType.TYPE_CLASS_PHONE);
                        etEditSwitch.setInputType(InputType.TYPE_CLASS_PHONE);
                        // The text input is filled the same way: from the stored text if present,
                        // otherwise from child 1's value, which is then stored.
                        if (App.getField(child1.optString("field"), true) != null) {
                            etEditSwitch.setText(App.getField(child1.optString("field"), true));
                        } else {
                            String valueChild1 = child1.optString("value");
                            if (valueChild1 != null) {
                                App.addField(child1.optString("field"), valueChild1, valueChild1, isExtra);
                                etEditSwitch.setText(valueChild1);
                            }
                        }

                        LinearLayout.LayoutParams lpsw = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                        lpsw.setMargins(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(10));

                        llSw.setBackgroundResource(R.drawable.v2_border_gray_input);
                        llSw.setPadding(Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10),Utils.DipToPx(10));
                        llSw.setLayoutParams(lpsw);

                        // On every edit, the border goes back to the normal input look, removing a
                        // red error border. The text is also stored under child 1's field name.
                        etEditSwitch.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The padding is read before the background changes, because
                                // setting a background drawable can replace the view's padding
                                // with the drawable's own.
                                int pL = llSw.getPaddingLeft();
                                int pT = llSw.getPaddingTop();
                                int pR = llSw.getPaddingRight();
                                int pB = llSw.getPaddingBottom();
                                llSw.setBackgroundResource(R.drawable.v2_border_gray_input);
                                llSw.setPadding(pL, pT, pR, pB);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                App.addField(child1.optString("field"), s.toString(), s.toString(), isExtra);
                            }
                        });
                        // The label is added here, because hasTextView is false for groups and the
                        // shared label step at the end of createField does not run.
                        TextView vLabel = createTxtView(child1.optString("label"), child1.optString("field"));
                        if (isExtra) {
                            llExtra.addView(vLabel);
                        } else {
                            llContent.addView(vLabel);
                        }
                        // se da id pentru eticheta campului price
                        if (child1.optString("field").equals("pret")) {
                            llPrice = llSw;
                            if (!fieldsIds.containsKey("priceGroup")) {
                                fieldsIds.put("priceGroup", App.getViewId(llSw));
                            }
                        }
                        vInput = llSw;
                        
                        // This break leaves the switch; the break after the catch is reached only
                        // when parsing failed.
                        break;

                    } catch (JSONException e) {
                    }
                break;

            }
            // Fields that keep hasTextView true get their label added here, before the input is
            // returned to the caller.
            if (hasTextView) {
                TextView vLabel = createTxtView(label, field);
                if (isExtra) {
                    llExtra.addView(vLabel);
                } else {
                    llContent.addView(vLabel);
                }
            }
        }
        return vInput;
    }

    /**
     * Scoate focusul din textfield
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

    /**
     * Keyboard hide code
     */
    protected void hideKeyboard(View v) {
    	// Hides the soft keyboard of the window that holds the given view.
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Intoarce rezultatul apelului unei alte activitati
     * @param requestCode - codul apelului
     * @param resultCode - codul intors
     * @param data - datele intoarse
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns from the field picker; the two image codes return from the
        // gallery or the camera.
        switch (requestCode) {
            case 1:
            // daca a intors rezultat
            if (resultCode == RESULT_OK && data != null) {
                String finalField = data.getStringExtra("finalField");
                LinkedHashMap<String, String> groupedParams = App.getGroupedFields();
                // Only fields whose views were registered by createField are updated. The changed
                // view first loses any red error border.
                if (fieldsIds.containsKey(finalField)) {
                    int viewId = fieldsIds.get(finalField).intValue();
                    View v = findViewById(viewId);
                    if (v != null) {
                        Utils.setErrorBorder(v, R.drawable.v2_border_gray_input);
                    }
                    // For the exchange-type picker, the raw value picks what is shown. "1" hides
                    // both the rooms picker and the custom text, "4" shows only the custom text,
                    // and any other value shows only the rooms picker, each together with its
                    // label.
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
                    // If the picker left several grouped values, or its single key is not this
                    // field, they are joined into one display text. For example, two values A and
                    // B give "A - B", stored with "no_key" as the value. A single entry under this
                    // field's own name is kept as the picker stored it.
                    if (finalField != null && groupedParams != null && !groupedParams.isEmpty()) {
                        Set<String> keys = groupedParams.keySet();
                        String finalSelectedValue = "";
                        if (keys.size() != 1 || groupedParams.get(finalField) == null) {
                            for (String param : keys) {
                                finalSelectedValue += " - " + groupedParams.get(param);
                            }
                            // Removes the separator in front of the first part; " - " contains no
                            // regex characters, so replaceFirst matches it literally.
                            finalSelectedValue = finalSelectedValue.replaceFirst(" - ", "");
                            App.addField(finalField, "no_key", finalSelectedValue, data.getBooleanExtra("isExtra", false));
                        }
                        // The display text stored for the field, from this step or from the
                        // picker, is written back into its view.
                        String val = App.getField(finalField, true);
                        if (val != null) {
                            TextView b = (TextView)findViewById(viewId);
                            if (b != null)
                                b.setText(val);
                        }
                    }
                }
            }
            break;
            // daca a intors imagine din galerie sau capturata live
            case PICK_IMAGE:
            case TAKE_IMAGE:
            if (resultCode == RESULT_OK) {
                // avem img nou care trebuie adaugat
                HashMap<String, Object> map = new HashMap<String, Object>();
                Uri selectedImageUri = null;
                switch (requestCode) {
                case PICK_IMAGE:
                    if (data != null) {
                        // The gallery returns the chosen uri in data, while the camera result
                        // relies on lastUriSet, the target uri created before the capture started.
                        selectedImageUri = data.getData();
                        map.put("uri", selectedImageUri);
                    }
                    break;

                case TAKE_IMAGE:
                    selectedImageUri = lastUriSet;
                    map.put("uri", selectedImageUri);
                    break;

                default:
                    break;
                }
                try {
                    // generam un obiect de tip bitmap din imaginea selectata
                    PictureFromGallery pictureObject = new PictureFromGallery(selectedImageUri, App.getAppContext().getContentResolver());
                    Bitmap b = pictureObject.getBitmap((int)getResources().getDimension(R.dimen.gallery_item),
                            (int)getResources().getDimension(R.dimen.gallery_item));
                    if (b != null) {
                        map.put("bitmap", b);
                        // adaugam elementul la poziatia sa, acesta fiind mereu pe pozitia nr_imagini - 1
                        if (modifyPosition == -1) {
                            imageAdapterItems.add(imageAdapterItems.size() - 1, map);
                        } else {
                            imageAdapterItems.remove(modifyPosition);
                            imageAdapterItems.add(modifyPosition, map);
                        }
                        // actualizam butonul de adaugare din grid-ul de imagini
                        replaceAdImageButton();
                        imgA.notifyDataSetChanged();
                        // The image is uploaded straight away, with the version, version list and
                        // position as they are before this change. The result comes back to
                        // onUploadCompleted with callback 5.
                        server.uploadImages(map, this, 5, adId + "", imgVersion + "", nrImg, modifyPosition + "", false);
                        // The version list is updated only after the upload call has read the old
                        // values.
                        changeNrImg(imgVersion + "", modifyPosition);
                    } else {
                        App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
                    }
                } catch (Exception e) {
                    App.createAlertDialog(this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
                }
            }
            break;
        }
    }

    /**
     * Intoarce valoarea campului de tip select
     * @param map - map-ul campului select
     */
    public String getSelectValues(HashMap<String, String> map) {
        // The values text is a JSON array of objects with "value" and "label". The method returns
        // the label of the first entry whose value equals the field's value. For example, an entry
        // with value "2" and label "Two" gives "Two" when the value is "2". Bad JSON or no match
        // gives "".
        JSONArray jsValues = new JSONArray();
        String name = "";
        if (map.get("values") != null && map.get("values").length() > 0) {
            try {
                jsValues = new JSONArray(map.get("values"));
            } catch (JSONException e) {
            }
            for (int i = 0; i < jsValues.length(); i++) {
                JSONObject jsObValue;
                try {
                    jsObValue = jsValues.getJSONObject(i);
                    if (jsObValue.getString("value").equals(map.get("value"))) {
                        name = jsObValue.getString("label");
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return name;
    }

    /**
     * Creaza caseta de dialog pentru adaugarea imginii
     */
    public void createAddImageDialog() {
        // The first option opens the gallery and the second the camera. The dialog proceeds only
        // while the adapter holds fewer than gridImagesNo + 1 items. For example, 9 images plus
        // the tile make 10, which is allowed. The same check applies when a replacement is
        // started.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Adauga imagine");
        builder.setItems(R.array.pickAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (imgA.getCount() < (gridImagesNo + 1)) {
                    switch (which) {
                    case 0: // pick from gallery
                        try {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PICK_IMAGE);
                        } catch (Exception e) {
                            Toast.makeText(ModifyAd.this, getResources().getString(R.string.errorGallery), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 1: // from camera
                        try {
                            // lastUriSet is cleared first, so a failure before the new entry
                            // exists does not leave an older uri behind. The camera then writes
                            // its photo into the new MediaStore entry through EXTRA_OUTPUT.
                            lastUriSet = null;
                            // The title is a timestamp; Locale.US keeps the digits ASCII whatever
                            // the device language.
                            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, fileName);
                            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            lastUriSet = imageUri;
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, TAKE_IMAGE);
                        } catch (Exception e) {
                            Toast.makeText(ModifyAd.this, getResources().getString(R.string.errorCamera), Toast.LENGTH_LONG).show();
                        }
                        break;
                    } 
                } else {
                    Toast.makeText(ModifyAd.this, 
                            getResources().getString(R.string.errorSixPics), 
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Creaza grid-ul pentru afisarea imaginilor
     */
    @SuppressWarnings("deprecation")
	public View createImagesGrid() {
        // Lays the images out in three columns of the gallery item width, inside a grid view from
        // GridViewNoScroll, backed by the shared adapter imgA.
        gvPics = new GridViewNoScroll(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Utils.DipToPx(10), Utils.DipToPx(0), Utils.DipToPx(10), Utils.DipToPx(10));
        gvPics.setLayoutParams(lp);
        gvPics.setId(R.id.gvPicsId);
        gvPics.setGravity(Gravity.CENTER_HORIZONTAL);
        gvPics.setStretchMode(GridView.STRETCH_SPACING);
        gvPics.setNumColumns(3);
        gvPics.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.gallery_item));
        gvPics.setVerticalSpacing(Utils.DipToPx(
                getResources().getDimensionPixelSize(R.dimen.grid_margin)));
        gvPics.setHorizontalSpacing(Utils.DipToPx(
                getResources().getDimensionPixelSize(R.dimen.grid_margin)));

        gvPics.setAdapter(imgA);
        gvPics.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                // modifyPosition is reset on each tap, so a cancelled replace does not carry over
                // to a later add.
                changeFocus();
                modifyPosition = -1;
                // View type 0 is treated as the add tile and opens the add dialog directly. Any
                // other item offers the image options instead.
                if (imgA.getItemViewType(position) == 0) {
                    modifyPosition = -1;
                    createAddImageDialog();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ModifyAd.this);
                    builder.setTitle("")
                        .setCancelable(true)
                        .setItems(R.array.imgOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // Option 0 replaces the tapped image by recording its position before
                            // opening the add dialog. Option 1 deletes it after confirmation.
                            switch (which) {
                            case 0:
                                modifyPosition = position;
                                createAddImageDialog();
                                break;
                            case 1:
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ModifyAd.this);
                                builder.setMessage(getResources().getString(R.string.deletePic))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { 
                                        @Override
                                        public void onClick(final DialogInterface dialog, int id) {
                                            // A deletion changes only the local list and the
                                            // version list; changeNrImg with null drops that
                                            // position from nrImg, which is then sent with the
                                            // save.
                                            imageAdapterItems.remove(position);
                                            replaceAdImageButton();
                                            imgA.notifyDataSetChanged();
                                            changeNrImg(null, position);
                                        }
                                    })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                break;
                            default:
                                break;
                            }
                            }
                        });
                    builder.create();
                    builder.show();
                }
            }
        });

        return gvPics;
    }

    /**
     * Inizializeaza terms & conditions
     */
    public LinearLayout createTermsSwitcher() {
    	// Builds a synthetic checkbox field named "terms" with the values 1 and 0 and passes it
    	// through createField, so it is stored and registered like any server field. The CHECKBOX
    	// branch sets the llTerms field; the local variable here is a different reference to the
    	// same layout.
    	JSONObject js = new JSONObject();
		try {
			js.put("type", "checkbox");
	    	js.put("field", "terms");
	    	js.put("label", "");
	    	// The JSON parser accepts single-quoted strings, so this array holds the strings "1"
	    	// and "0".
	    	js.put("values", new JSONArray("['1','0']"));
	    	js.put("terms", true);
		} catch (JSONException e) {}
    	final LinearLayout llTerms = (LinearLayout)createField(js, false);
    	TextView tvTerms = (TextView)llTerms.findViewById(R.id.tvLabelSwitch);
    	tvTerms.setText(Html.fromHtml(
    			"Am citit si sunt de acord cu <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "terms#termeni'>Termenii si conditiile</a>" 
    			+ " si <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "terms#reguli'>Regulile de utilizare</a>" 
    			+ " ale site-ului care permit transferul datelor mele catre terte parti."
    			));
    	// LinkMovementMethod makes the links in the HTML label respond to taps.
    	tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
    	tvTerms.setLinkTextColor(getResources().getColor(R.color.filterHorizontalScroll));
		tvTerms.setId(R.id.tvTermsId);
    	return llTerms;
    }

    /**
     * Serviciu de livare
     * @param value - valoarea initiala din JSON
     */
    public LinearLayout createCarrierLayout(String value) {
    	// Builds the courier switch the same way as the terms switch, but seeded with the server
    	// value and a "carrier" flag. The layout starts hidden, and the COURIER branch of
    	// createField decides whether to show it.
    	JSONObject js = new JSONObject();
		try {
			js.put("type", "checkbox");
	    	js.put("field", "courier");
	    	js.put("label", "");
	    	js.put("values", new JSONArray("['1','0']"));
	    	js.put("carrier", true);
	    	js.put("value", value);
		} catch (JSONException e) {}
    	final LinearLayout llCarrier = (LinearLayout)createField(js, false);
    	llCarrier.setBackgroundResource(R.drawable.v2_border_message);
    	llCarrier.setPadding(Utils.DipToPx(10), Utils.DipToPx(5), Utils.DipToPx(10), Utils.DipToPx(5));
    	TextView tvCarrier = (TextView)llCarrier.findViewById(R.id.tvLabelSwitch);
    	tvCarrier.setText(Html.fromHtml("Doresc ca mimevan.ro sa livreze gratuit produsul. <a href='myscheme://" + server.getBaseUrl().replace("http://", "") + "/courier'> Vezi detalii</a>"));
    	tvCarrier.setMovementMethod(LinkMovementMethod.getInstance());
    	tvCarrier.setLinkTextColor(getResources().getColor(R.color.filterHorizontalScroll));
		tvCarrier.setId(R.id.tvCarrierId);
    	tvCarrier.setTextSize(13);
    	tvCarrier.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.delivery), null, null, null);
    	tvCarrier.setCompoundDrawablePadding(Utils.DipToPx(10));
    	llCarrier.setVisibility(View.GONE);
    	return llCarrier;
    }

    /**
     * Aciunea pe click pe un element
     * @param v - view-ul pe care se face click
     */
	@Override
    public void onClick(View v) {
        // Send first runs a validation round. It sets the ad id, version "0", an empty version
        // list and validate_ad, then posts a copy of every stored field with callback 2.
        // onTaskCompleted replaces those image values before the real save.
        switch (v.getId()) {
        case R.id.bSendId:
            App.addField("id", adId, adId, false);
            App.addField("img_version", "0", "0", false);
            App.addField("nr_img", "", "", false);
            App.addField("validate_ad", "1", "1", false);
            server.modifyAd(new LinkedHashMap<String, String>(App.getAllFields()), this, 2);
            break;
        case R.id.ibBackButton:
            // The back button closes this screen.
            super.onBackPressed();
            finish();
            break;
        default:
        	// A tap anywhere else, such as on the content container, only drops focus and hides
        	// the keyboard.
        	changeFocus();
            break;
        }
    }

    /**
     * Intoarcerea rezultatului dupa terminarea taskului
     */
    public void onTaskCompleted(int id, Object result) {
        // Handles the replies to the form load (1), the validation (2) and the final save (3).
        switch (id) {
        case 1:
            dismissDialog();

            JSONObject formResponse;
            try {
            	// A normal form reply is a JSON array, so this object parse fails and leaves an
            	// empty object with no "errors". An error reply is an object whose "errors" member
            	// is shown instead of the form.
            	formResponse = new JSONObject((String)result);
            } catch (Exception e) {
            	formResponse = new JSONObject();
            }

            if (formResponse.optString("errors").length() > 0) {
                if (formResponse.optString("errors").equals("incorrect access")) {
                    App.createAlertDialog(this, "Eroare", getString(R.string.incorrectAccessModify), null, true);
                } else {
                    App.createAlertDialog(this, "Eroare", getString(R.string.modifiedAlready), null, true);
                }
                break;
            }

            // Builds the form from the reply, then keeps the raw text for saving across
            // recreation.
            createFieldsFromJson((String)result, false);
            fieldsString = (String)result;

            // After the form is built, the stored exchange type decides the initial visibility by
            // the same rule as onActivityResult. Each view is checked for null because a given
            // form may not contain it.
            if (findViewById(R.id.changeWithId) != null && App.getField("real_estate_exchange_type", false) != null) {
                if (App.getField("real_estate_exchange_type", false).equals("1")) {
                	if (findViewById(R.id.changeRoomId) != null)
                		findViewById(R.id.changeRoomId).setVisibility(View.GONE);
            		if (findViewById(R.id.tvChangeRoomId) != null)
            			findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
	        		if (findViewById(R.id.exchangeSomethingElseId) != null)
	        			findViewById(R.id.exchangeSomethingElseId).setVisibility(View.GONE);
	        		if (findViewById(R.id.tvExchangeSomethingElseId) != null)
	        			findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.GONE);
	        	} else if (App.getField("real_estate_exchange_type", false).equals("4")) {
	        		if (findViewById(R.id.changeRoomId) != null)
	        			findViewById(R.id.changeRoomId).setVisibility(View.GONE);
	        		if (findViewById(R.id.tvChangeRoomId) != null)
	        			findViewById(R.id.tvChangeRoomId).setVisibility(View.GONE);
	        		if (findViewById(R.id.exchangeSomethingElseId) != null)
	        			findViewById(R.id.exchangeSomethingElseId).setVisibility(View.VISIBLE);
	        		if (findViewById(R.id.tvExchangeSomethingElseId) != null)
	        			findViewById(R.id.tvExchangeSomethingElseId).setVisibility(View.VISIBLE);
	        	} else {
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
            break;

        case 2:
            JSONObject jsValidate;

            try {
                jsValidate = new JSONObject((String)result);
            } catch (Exception e) {
                jsValidate = new JSONObject();
            }

            // The condition holds when "success" is missing or empty.
            if (!(jsValidate.optString("success").length() != 0)) {
                dismissDialog();
                // The field errors are shown in one dialog. The terms error is added only when
                // other field errors exist; with none, a generic failure message is shown.
                setErrorsOnFields(jsValidate.optString("errors"));
                // When the server reports no field errors, e.g. in a reply that is not JSON,
                // errorMessage stays empty and the dialog says the operation failed.
                if (errorMessage.length() > 0) {
                    if (msTerms != null && !msTerms.isChecked()) {
                        setErrorOnTerms();
                        errorMessage += "• " + getResources().getString(R.string.termsError) + "\n";
                    }
                    App.createAlertDialog(this, "Eroare", errorMessage, null, false);
                } else {
                    App.createAlertDialog(this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
                }
            } else {
                // A successful validation leads to the real save only if the terms switch is on.
                // The validation flag is removed and the current image version and version list
                // are sent. The waiting dialog from the validation round stays up until the save
                // reply arrives.
                if (msTerms != null && msTerms.isChecked()) {
                    App.clearField("validate_ad", false);
                    App.addField("img_version", imgVersion + "", imgVersion + "", false);
                    App.addField("nr_img", nrImg, nrImg, false);
                    server.modifyAd(new LinkedHashMap<String, String>(App.getAllFields()), this, 3);
                } else {
                    dismissDialog();
                    setErrorOnTerms();
                    App.createAlertDialog(this, "Eroare", getResources().getString(R.string.termsError), null, false);
                }
            }
            break;

        case 3:
            try {
                dismissDialog();
                JSONObject finalJs = new JSONObject((String)result);
                // A failed save shows the server's "error" text when present, otherwise a generic
                // message.
                if (!(finalJs.optString("success").length() != 0)) {
                    if (finalJs.optString("error").length() != 0) {
                        App.createAlertDialog(this, "Eroare", finalJs.optString("error"), null, false);
                    } else {
                        App.createAlertDialog(this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
                    }
                } else {
                    // On success, one page tag and one analytics screen view are sent before the
                    // success dialog appears.
                    attag = ATTag.init(this, App.getSubdomain(), App.getSiteId(), "");
                    ATParams atp = new ATParams();
                    atp.setPage("Add");
                    atp.setLevel2("4");
                    atp.xt_sendTag();
                    EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", "Add").build());
                    App.createAlertDialog(this, "Succes", getResources().getString(R.string.modifySuccess), null, true);
                }
            } catch (Exception e) {
                App.createAlertDialog(this, "Eroare", getResources().getString(R.string.notSuccessful), null, false);
            }
            break;
        }
    }

    /**
     * Outlines the terms layout in red; llTerms is set when createTermsSwitcher builds the switch.
     */
    private void setErrorOnTerms() {
        Utils.setErrorBorder(llTerms, R.drawable.v2_border_red_input);
        llTerms.setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
    }

    /**
     * Seteaza border-ul cu rosu pentru campul care are eroare, dar si eroarea corespunzatoare
     * @param s - obiectul json cu erorile, ca string
     */
    private void setErrorsOnFields(String s) {
    	// The errors text is a JSON object mapping field names to messages. Each message becomes a
    	// bullet line; for example, one phone error gives "• message" followed by a newline. The
    	// field's registered view is outlined in red, with "pret" mapped to the whole price group.
    	// For a switch, the outline goes on its parent layout, which also gets padding.
    	errorMessage = "";
        try {
            JSONObject object = new JSONObject(s);
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    String value = (String)object.get(key);
                    errorMessage += "• " + value + "\n";
                    Object idView = fieldsIds.get(key);
                    // speciall case pentru pret
                    if (key.equals("pret")) {
                        idView = fieldsIds.get("priceGroup");
                    }
                    if (idView != null) {
                        View v = findViewById(((Integer)idView).intValue());
                        if (v != null) {
                        	if (v instanceof MySwitch) {
	                            ((LinearLayout)v.getParent()).setPadding(Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10), Utils.DipToPx(10));
	                            Utils.setErrorBorder(((LinearLayout)v.getParent()), R.drawable.v2_border_red_input);
                        	} else {
                        		Utils.setErrorBorder(v, R.drawable.v2_border_red_input);
                        	}
                        }
                    }
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adauga toate campurile
     * @param json - string-ul json ce contine campurile
     */
    private void createFieldsFromJson(String json, boolean isExtra) {
        // Unparseable JSON is treated as an empty array. Each object becomes a field in order, and
        // an element that is not an object is skipped.
        JSONArray fields = new JSONArray();

        try {
            fields = new JSONArray(json);
        } catch (JSONException e) {
        }
        int len = fields.length();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject jo = fields.getJSONObject(i);
                    View view = createField(jo, isExtra);
                    if (view != null) {
                        if (isExtra) {
                            llExtra.addView(view);
                        } else {
                            llContent.addView(view);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        // Only the top-level call appends the closing view: the send button after a non-empty
        // form, or the no-connection text when no fields arrived. Nested EXTRA calls add neither.
        if (!isExtra)
            if (len > 0) {
                llContent.addView(bSend);
            } else {
                llContent.addView(tvNoInternet);
            }
    }

    /**
     * Inainte de trimiterea requestului
     */
    public void onPreExecuteTask(int callbackId) {
    	// Offline only triggers a warning, and the request still goes ahead. The load and
    	// validation rounds show the waiting dialog; the save round shows none because the
    	// validation dialog is still open.
    	switch (callbackId) {
    	case 2:
            if (!App.checkInternetConnection()) {
                Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
            }

            showDialog(null, R.string.modifyAddWait);
            break;
    	case 3:
            if (!App.checkInternetConnection()) {
                Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
            }

            break;
        case 1:
            if (!App.checkInternetConnection()) {
                Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
            }
                
            showDialog(null, R.string.modifyAddWait);
            break;
        }

    }

    /**
     * Cand poate scrolla
     */
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) { 
        // daca <, inseamna ca a derulat in sus
        if ((oldy - y) > 20) {
            // facem remove al error-ului daca a fost facut 
            if (findViewById(R.id.errorId) != null) {
                ((ViewGroup)findViewById(R.id.errorId).getParent()).removeView(findViewById(R.id.errorId));
            }
        }
    }

    /**
     * Uploads show no dialog, only the offline warning.
     */
    @Override
    public void onPreExecuteUpload(int callbackId) {
        switch (callbackId) {
        case 5:
            if (!App.checkInternetConnection()) {
                Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
            }
                
            break;
        }
    }

    /**
     * Any upload reply other than "uploaded" equal to "1", including one that cannot be parsed,
     * removes the image that was being uploaded.
     */
    @Override
    public void onUploadCompleted(int callbackId, String uri, Object result) {
        switch (callbackId) {
        case 5:
            try {
                JSONObject uploadRes = new JSONObject((String)result);
                String uploaded = uploadRes.optString("uploaded");
                if (!uploaded.equals("1")) { // daca nu s-a urcat cu succes
                    cancelUploading(uri);
                }
            } catch (Exception e) {
                cancelUploading(uri); 
                dismissDialog();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Stergerea imaginii pentru care a avut eroare
     * @param uri - uri-ul pentru care a avut eroare
     */
    private void cancelUploading(String uri) {
        // Finds the image by the string form of its uri. Server images carry only a "url", so only
        // newly picked images can match. The method returns right after the first removal, because
        // removing shifts the later indices.
        Toast.makeText(this, "Imaginea nu a putut fi incarcata pe server! Va rugam incercati din nou!", Toast.LENGTH_LONG).show();
        if (uri != null) {
            int size = imageAdapterItems.size();
            for (int i = 0; i < size; i++) {
                HashMap<String, Object> map = imageAdapterItems.get(i);
                if (map != null && map.get("uri") != null && map.get("uri").toString().equals(uri.toString())) {
                    imageAdapterItems.remove(i);
                    replaceAdImageButton();
                    imgA.notifyDataSetChanged();
                    changeNrImg(null, i);
                    return;
                }
            }
        }
    }

    /**
     * Actualizeaza lista de versiuni ale imaginilor (nr_img)
     * @param imgV - versiunea imaginii; null inseamna ca imaginea a fost stearsa
     * @param position - pozitia imaginii; -1 inseamna imagine noua
     */
    public void changeNrImg(String imgV, int position) {
        // Edits the version list in place. For example, with nrImg "3,5": adding with version "7"
        // gives "3,5,7"; replacing position 1 with "7" gives "3,7"; deleting position 0 gives "5".
        // An add or a replace also raises imgVersion by one. Version "0" is first turned into "1",
        // and imgVersion is set to 1.
        ArrayList<String> imgsList = new ArrayList<String>();
        if (imgV != null && imgV.equals("0")) {
            imgV = "1";
            imgVersion = 1;
        }
        // An empty nrImg starts an empty list, because splitting "" would produce one empty entry.
        if (nrImg.length() > 0) {
            imgsList = new ArrayList<String>(Arrays.asList(nrImg.split(",")));
        }
        if (position == -1) {
            imgsList.add(imgV);
            imgVersion++;
        } else {
            if (imgV == null) {
                // position is an int, so this removes by index and not by value.
                imgsList.remove(position);
            } else {
                // A position outside the list throws and is caught, leaving both the list and
                // imgVersion unchanged.
                try {
                    imgsList.set(position, imgV); 
                    imgVersion++;
                } catch (Exception e) {
                }
            }
        }
        nrImg = TextUtils.join(",", imgsList);
    }
}
