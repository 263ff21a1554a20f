/*
 * Loads, edits and saves the signed-in user's account settings. onCreate requests the settings as
 * task 1; onTaskCompleted copies every returned key into the settings map and fills the inputs.
 * The person/company switch (tvPerson, tvCompany) sets user_type and swaps which identity pair the
 * two identity inputs show. The location is picked in RegionsListAccount, and its ids come back
 * through onActivityResult. Save copies the inputs into the same map and posts the whole map as
 * task 2. The reply either replaces the map or marks the fields named in the errors, matched
 * through each input's R.id.error tag.
 */
package ro.mimevan;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements View.OnClickListener, OnTaskCompleted {
  String errorMessage;
  /**
   * Insertion-ordered cache of server keys to values. It also holds keys that have no input, such
   * as user_type, settings_city and settings_county, and it is sent as a whole on save.
   */
  LinkedHashMap<String, String> settings;
  MyEditText etName, etPhone, etAddress, etIdentityCode, etIdentityNumber;
  EditText etCityCounty;
  TextView tvIdentityCode, tvIdentityNumber, tvCompany, tvPerson;
  
  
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		initTermsChanged();
		initialize();
		server.getAccountSettings(this,1);
	}

	/**
	 * The R.id.error tags hold server key names for setErrorEditTexts. The two identity inputs get
	 * their tags only in the save handler, because their keys depend on user_type.
	 */
	private void initialize(){
		settings = new LinkedHashMap<String, String>();
		etName = (MyEditText)findViewById(R.id.etName);
		etName.setTag(R.id.error, "settings_name");
		etName.addTextChangedListener(new addListenerOnTextChanged(etName));
		etPhone = (MyEditText)findViewById(R.id.etPhone);
		etPhone.setTag(R.id.error, "settings_phone");
		etPhone.addTextChangedListener(new addListenerOnTextChanged(etPhone));
		etPhone.setRawInputType(Configuration.KEYBOARD_12KEY);
		etAddress = (MyEditText)findViewById(R.id.etAddress);
		etAddress.setTag(R.id.error, "settings_street");
		etAddress.addTextChangedListener(new addListenerOnTextChanged(etAddress));
		tvCompany = (TextView)findViewById(R.id.tvCompany);
		tvPerson = (TextView)findViewById(R.id.tvPerson);
		tvIdentityCode = (TextView)findViewById(R.id.tvIdentityCode);
		tvIdentityNumber = (TextView)findViewById(R.id.tvIdentityNumber);
		etIdentityCode = (MyEditText)findViewById(R.id.etIdentityCode);
		etIdentityCode.addTextChangedListener(new addListenerOnTextChanged(etIdentityCode));
		etIdentityNumber = (MyEditText)findViewById(R.id.etIdentityNumber);
		etIdentityNumber.addTextChangedListener(new addListenerOnTextChanged(etIdentityNumber));
		etIdentityNumber.setRawInputType(Configuration.KEYBOARD_12KEY);
		etCityCounty = (EditText)findViewById(R.id.etCityCounty);
		etCityCounty.setTag(R.id.error, "settings_location");
		etCityCounty.addTextChangedListener(new addListenerOnTextChanged(etCityCounty));
		// TYPE_NULL blocks typing; this field changes only through the region picker opened by its
		// click handler.
		etCityCounty.setInputType(InputType.TYPE_NULL);
		findViewById(R.id.ibBackButton).setOnClickListener(this);
		findViewById(R.id.bSave).setOnClickListener(this);
		etCityCounty.setOnClickListener(this);
		tvCompany.setOnClickListener(this);
		tvPerson.setOnClickListener(this);
	}
	@Override
	public void onPreExecuteTask(int taskID) {
		// Only the initial load (task 1) shows a progress dialog; the save request shows none.
		switch(taskID){
		case 1:
			if(!App.checkInternetConnection())
				Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
			showDialog(getResources().getString(R.string.loading), 0);
			break;
		}	
	}

	@Override
	public void onTaskCompleted(int taskID, Object result) {
		JSONObject json = new JSONObject();
		JSONArray names;
		switch(taskID){
		case 1:
			try {
				// Any exception, such as names() being null for an empty object, is swallowed and
				// leaves settings partly or fully empty, which leads to the error alert below.
				json = new JSONObject((String) result);
				names = json.names();
				int len = names.length();
				for(int i = 0; i < len; i++){
					settings.put(names.getString(i), json.getString(names.getString(i)));
				}
			} catch (Exception e) {
			}
			// The presence of settings_name is what marks a load as successful.
			if(settings.containsKey("settings_name")){
				etName.setText(settings.get("settings_name"));
				etPhone.setText(settings.get("settings_phone"));
				etCityCounty.setText(settings.get("settings_location"));
				((MyEditText)findViewById(R.id.etAddress)).setText(settings.get("settings_street"));
				// performClick runs this activity's onClick, which sets user_type and fills the
				// identity inputs from settings before the lines below set them again.
				if(settings.get("user_type").equals("0")){
					findViewById(R.id.tvPerson).performClick();
					etIdentityCode.setText(""+settings.get("settings_identity_serial"));
					// A number of "0" counts as none, so the input keeps what the tvPerson handler
					// set, which is blank for "0".
					if (settings.get("settings_identity_number") != null && !settings.get("settings_identity_number").equals("0")){
						Log.d("aaaa", "bbb");
						etIdentityNumber.setText(""+settings.get("settings_identity_number"));
					} else {
						Log.d("aaaa", "aaa");
					}
				} else {
					findViewById(R.id.tvCompany).performClick();
					etIdentityCode.setText(""+settings.get("settings_identity_cif"));
					etIdentityNumber.setText(""+settings.get("settings_identity_cui"));
				}
			} else {
				App.createAlertDialog(UserInfo.this, "", getResources().getString(R.string.errorGallery), null, false);
			}
			dismissDialog();
			break;
		case 2:
			try {
				json = new JSONObject((String) result);
				// On success, status and message are removed and the remaining keys replace the
				// whole cache, so later switch clicks show the values the server returned. The
				// alert is created before this copy, so it still appears if the copy throws.
				if(json.getString("status").equals("success")){
					App.createAlertDialog(UserInfo.this, "", json.optString("message"), null, true);
					json.remove("status");
					json.remove("message");
					settings.clear();
					names = json.names();
					int len = names.length();
					for(int i = 0; i < len; i++)
						settings.put(names.getString(i), json.getString(names.getString(i)));
				} else if (json.optString("status").equals("error")){
					// Here "message" holds a JSON object of field keys to error texts.
					setErrorsOnFields(json.optString("message"));
					App.createAlertDialog(UserInfo.this, "", errorMessage, null, false);
				} else
					App.createAlertDialog(UserInfo.this, "", getResources().getString(R.string.errorGallery), null, false);
			} catch (JSONException e) {
				// An unparsable reply or one without a status.
				App.createAlertDialog(UserInfo.this, "", getResources().getString(R.string.errorGallery), null, false);
			} catch (Exception e) {}
			break;
		}	
	}

	/**
	 * Builds one bullet line per error in key order, then restyles the whole form. Example:
	 * {"settings_phone":"Invalid"} gives "• Invalid\n", a red etPhone and every other input gray.
	 * An unparsable string clears errorMessage and turns all inputs gray.
	 */
	public void setErrorsOnFields(String errors){
	    JSONObject errorsJson= new JSONObject();
	    ArrayList<String> errorFieldsArray = new ArrayList<String>();
	    String fieldError ="";
	    errorMessage = "";
	    try {
	      errorsJson = new JSONObject(errors);
	      JSONArray names = errorsJson.names();
	      int len = names == null ? 0 : names.length();
	      for (int j = 0; j < len; j++) {
	        fieldError = errorsJson.getString(names.getString(j));
	        errorMessage+="• "+fieldError + "\n";
	        errorFieldsArray.add(names.getString(j));
	      }
	    } catch (JSONException e) {
	    }
	    setErrorEditTexts((ViewGroup)findViewById(R.id.llParent), errorFieldsArray);
	}
	
	/**
	 * Walks the view tree depth-first from the given group and sets a border on every EditText,
	 * red or gray, so red borders from an earlier attempt are cleared. An input without a tag
	 * never matches and stays gray.
	 */
	private void setErrorEditTexts(ViewGroup v, ArrayList<String> errorFields)
	{
	    for (int i = 0; i < v.getChildCount(); i++){
	        View child = v.getChildAt(i);
	
	        if(child instanceof EditText){
	           EditText editText=(EditText)child;
	           if (errorFields.contains(editText.getTag(R.id.error)))
	              Utils.setErrorBorder(editText, R.drawable.v2_border_red_input);
	           else
	              Utils.setErrorBorder(editText, R.drawable.v2_border_gray_input);
	        } else if (child instanceof ViewGroup){
	           setErrorEditTexts((ViewGroup)child, errorFields);
	        }
	   }
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibBackButton:
			super.onBackPressed();
			finish();
			break;
		case R.id.tvPerson:
			// The switch only changes local state and the labels; nothing reaches the server until
			// Save.
			settings.put("user_type", "0");
			tvPerson.setBackgroundResource(R.drawable.rounded_corners_left_darkgray);
			tvPerson.setPadding(Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5));
			tvPerson.setTextAppearance(UserInfo.this, R.style.buttonWhite);
			tvCompany.setBackgroundResource(R.drawable.rounded_corners_right_lightgray);
			tvCompany.setPadding(Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5));
			tvCompany.setTextAppearance(UserInfo.this, R.style.labelGrayStronger16);
			tvIdentityCode.setText(getResources().getString(R.string.serialNumber));
			tvIdentityNumber.setText(getResources().getString(R.string.identityNumber));
			etIdentityCode.setHint(getResources().getString(R.string.serial));
			etIdentityNumber.setHint(getResources().getString(R.string.identityNumber));
			// A missing key passes null, which a TextView shows as empty text.
			etIdentityCode.setText(settings.get("settings_identity_serial"));
			// "0" (none) or missing (removed by a company save) clears the field left from company mode.
			etIdentityNumber.setText("0".equals(settings.get("settings_identity_number")) ? "" : settings.get("settings_identity_number"));
			break;
		case R.id.tvCompany:
			settings.put("user_type", "1");
			tvCompany.setBackgroundResource(R.drawable.rounded_corners_right_darkgray);
			tvCompany.setPadding(Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5));
			tvCompany.setTextAppearance(UserInfo.this, R.style.buttonWhite);
			tvPerson.setBackgroundResource(R.drawable.rounded_corners_left_lightgray);
			tvPerson.setPadding(Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5), Utils.DipToPx(5));
			tvPerson.setTextAppearance(UserInfo.this, R.style.labelGrayStronger16);
			tvIdentityCode.setText(getResources().getString(R.string.cui));
			tvIdentityNumber.setText(getResources().getString(R.string.identityCui));
			etIdentityCode.setHint(getResources().getString(R.string.cui));
			etIdentityNumber.setHint(getResources().getString(R.string.identityCui));
			etIdentityCode.setText(settings.get("settings_identity_cif"));
			etIdentityNumber.setText(settings.get("settings_identity_cui"));
			break;
		case R.id.etCityCounty:
			// Request code 1 is the case handled in onActivityResult.
			startActivityForResult(new Intent(getApplicationContext(), RegionsListAccount.class), 1);
			break;
		case R.id.bSave:
			settings.put("settings_name", etName.getText().toString());
			settings.put("settings_phone", etPhone.getText().toString());
			settings.put("settings_street", etAddress.getText().toString());
			// The constant-first equals also covers a missing user_type, which falls to the
			// company branch. The other identity pair is removed so that only the keys for the
			// chosen type are sent.
			if ("0".equals(settings.get("user_type"))){
				settings.put("settings_identity_serial", etIdentityCode.getText().toString());
				settings.put("settings_identity_number", etIdentityNumber.getText().toString());
				settings.remove("settings_identity_cif");
				settings.remove("settings_identity_cui");
				etIdentityCode.setTag(R.id.error, "settings_identity_serial");
				etIdentityNumber.setTag(R.id.error, "settings_identity_number");
			} else {
				settings.put("settings_identity_cif", etIdentityCode.getText().toString());
				settings.put("settings_identity_cui", etIdentityNumber.getText().toString());
				settings.remove("settings_identity_serial");
				settings.remove("settings_identity_number");
				etIdentityCode.setTag(R.id.error, "settings_identity_cif");
				etIdentityNumber.setTag(R.id.error, "settings_identity_cui");
			}
			// Sends every key in settings, including ones carried over from the load, under task
			// id 2.
			server.setAccountSettings(settings, this, 2);
			break;	
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case 1:
			if (resultCode == RESULT_OK) {
				// Expects a "city" map with "value" and "label" and a "region" map with "id" and
				// "regiune". Example: label "Brasov" with regiune "Brasov" is stored and shown as
				// "Brasov, Brasov".
				if(data!=null && data.getSerializableExtra("city")!=null){
					HashMap<String, String> city = (HashMap<String, String>) data.getSerializableExtra("city");
					HashMap<String, String> region = (HashMap<String, String>) data.getSerializableExtra("region");
					settings.put("settings_city", city.get("value"));
					settings.put("settings_county", region.get("id"));
					settings.put("settings_location", city.get("label") + ", " + region.get("regiune"));
					etCityCounty.setText(city.get("label") + ", " + region.get("regiune"));
				}
			}
			break;
		}
	}
}
