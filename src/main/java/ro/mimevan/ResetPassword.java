/*
 * Screen for requesting a password reset by email. The email field is prefilled and tagged
 * "forgot_email", the same key used for the request param, so server field errors can be matched
 * back to it. The reset button sends the email as typed to server.resetPassword; the callback
 * contract has onPreExecuteTask show a loading dialog and onTaskCompleted branch on the reply's
 * "status". An "error" status is turned by setErrorsOnFields into a bulleted errorMessage and a
 * red border on the email field before the dialog shows it.
 */
package ro.mimevan;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends BaseActivity implements View.OnClickListener, OnTaskCompleted{

	EditText etEmail;
	String email;
	/**
	 * Replaced by a new map on every click, so only the current email is ever sent.
	 */
	LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	ImageButton ibBackButton;
	Button bRst;
	
	String errorMessage ;
	
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reset_password);
	
		initTermsChanged();
	
		initialize();
		
	}	
	
	
	private void initialize() {
		etEmail = (EditText)findViewById(R.id.etEmail);
		etEmail.addTextChangedListener( new addListenerOnTextChanged(etEmail) );
		etEmail.setText(App.getEmail());
		// The tag must equal the field name the server uses in its "errors" object for
		// setErrorsOnFields to mark this field.
		etEmail.setTag("forgot_email");
		
		bRst = (Button)findViewById(R.id.bRst);
		bRst.setOnClickListener(this);
		
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResetPassword.super.onBackPressed();
					ResetPassword.this.finish();
				}
		});
	}
	
	@Override
	public void onClick(View v) {
		params = new LinkedHashMap<String, String>();
		// The email is sent without any client-side check, so an empty field still produces a
		// request.
		email = etEmail.getText().toString();
		params.put("forgot_email", email);

		if (! App.isAuthenticated()) {
			App.setPrefEmail(email);
		}
	
		server.resetPassword(params, this, 1);
	}
	
	@Override
	public void onTaskCompleted(int id, Object result) {
		dismissDialog();
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject((String) result);
		} catch (JSONException e) {}
	
		// optString returns an empty string for a missing key, so an unparsable reply matches
		// neither status and gets the generic message.
		if(json.optString("status").equals("success")) {
			
			//GA
			EasyTracker easyTracker =  EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder
					.createAppView()
					.set("&cd", "Reset password")
					.build()
					);
			
			App.createAlertDialog(this, "Succes",json.optString("message_title"), null, true);
		}else if(json.optString("status").equals("error")) {
			// Must run before the dialog because it fills errorMessage.
			setErrorsOnFields(json.optString("errors"));
			App.createAlertDialog(this, "Eroare", errorMessage, null, false);
		}else{
			App.createAlertDialog(this, "Eroare", "Parola nu a putut fi resetata. Va rugam incercati din nou!", null, false);
		}
		
		
	}
	/**
	 * Expects errors as a JSON object mapping field names to messages. Each pair becomes a map
	 * with "error" and "field_id", and each entry adds a bullet line. For example,
	 * {"forgot_email":"Unknown"} gives "• Unknown\n" and a red email border. A parse failure stops
	 * the loop, keeping the entries already collected, so errorMessage can end up empty.
	 */
	public void setErrorsOnFields(String errors){
		HashMap<String, String> map;
		ArrayList<HashMap<String, String>> errorList = new ArrayList<HashMap<String,String>>();
		
		errorMessage = "";
		
		JSONArray fieldNames;
		try {
			JSONObject errorsJson = new JSONObject(errors);
			fieldNames = errorsJson.names();
			// names() returns null for an empty object, hence the zero length guard.
			int len = fieldNames == null ? 0 : fieldNames.length();
			for (int j = 0; j < len; j++) {
				map = new HashMap<String, String>();
				String fieldError = errorsJson.getString(fieldNames.getString(j));
				map.put("error",fieldError);
				map.put("field_id", fieldNames.getString(j));
				errorList.add(map);
			}
		} catch (JSONException e) {}
		
		boolean emailErr = false;
		
		if(!errorList.isEmpty()){
			
			for(HashMap<String, String> errorEntry: errorList){
				errorMessage+= "\u2022 "+errorEntry.get("error")+"\n";
				if(errorEntry.get("field_id").equals(etEmail.getTag().toString())) {
					emailErr = true;
					Utils.setErrorBorder(etEmail, R.drawable.v2_border_red_input);
				}
			}
		}
		// Resets the border to gray when the email has no error, clearing a red border left by an
		// earlier attempt.
		if (!emailErr) Utils.setErrorBorder(etEmail, R.drawable.v2_border_gray_input);
	}

	@Override
	public void onPreExecuteTask(int callbackId) {
		if (!App.checkInternetConnection()) {
			Toast.makeText(this, this.getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
		}
		// Unlike the offline toast, the loading dialog is always shown.
		showDialog(this.getResources().getString(R.string.loading), 0);
	}
}
