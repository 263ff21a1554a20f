/*
 * Runs a contact form that sends a message about the item whose "id" arrives in the launching
 * intent. onCreate fills the name, email and phone fields from App. The send button runs
 * checkContentFromForm, which fills the nameS…messageS strings and errorMessage that onClick then
 * reads. onClick builds params and calls server.sendEmail with callback id 1, and the reply comes
 * back through onPreExecuteTask and onTaskCompleted. onTaskCompleted either marks the fields the
 * server rejected, records the contact in two analytics trackers, or shows a generic failure.
 */
package ro.mimevan;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.at.ATParams;
import com.at.ATTag;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendEmail extends BaseActivity implements View.OnClickListener, OnTaskCompleted{

	/**
	 * Static, so it is shared across instances; it is assigned only after a successful send.
	 */
	public static ATTag attag = null;
	Button bSendEmail;
	ImageButton ibBackButton;	
	EditText email;
	EditText name;
	EditText phone;
	EditText message;
	String emailS;
	String nameS;
	String phoneS;
	String messageS;
	String errorMessage="";
	/**
	 * Request body; onClick replaces it with a new map before each send, so no values carry over
	 * from an earlier attempt.
	 */
	HashMap<String, String> params = new HashMap<String,String>();
	String id;
	boolean checkCopy;
	/**
	 * Serves both as request keys and as the tags set on the EditTexts in initializeVars;
	 * setErrorsOnFields matches server error keys against those tags. Only indices 1 to 4 are used
	 * as tags.
	 */
	String[] fields = new String[]{"subject","nume","email","telefon","mesaj","copie","id", "ip"};
	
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
		setContentView(R.layout.send_email);
		initTermsChanged();
		initializeVars();
		// The activity needs to be started with extras holding an "id" string; it is stored for
		// use in onClick.
		id = getIntent().getExtras().getString("id");
		
	}
	/**
	 * Tags each input with its request key before the text is set, so the shared text listener and
	 * setErrorsOnFields can identify the field.
	 */
	private void initializeVars(){
		email = (EditText) findViewById(R.id.etEmail);
		email.setTag(fields[2]);
		email.addTextChangedListener(new addListenerOnTextChanged(email));
		email.setText(App.getEmail());
		name = (EditText) findViewById(R.id.etName);
		name.setTag(fields[1]);
		name.addTextChangedListener(new addListenerOnTextChanged(name));
		name.setText(App.getUsername());
		phone = (EditText) findViewById(R.id.etPhone);
		phone.addTextChangedListener(new addListenerOnTextChanged(phone));
		phone.setTag(fields[3]);
		phone.setRawInputType(Configuration.KEYBOARD_12KEY);
		phone.setText(App.getPhone());
		message = (EditText) findViewById(R.id.etMessage);
		message.addTextChangedListener(new addListenerOnTextChanged(message));
		message.setTag(fields[4]);
		bSendEmail = (Button) findViewById(R.id.bSendEmail);
		bSendEmail.setOnClickListener(this);
		ibBackButton = (ImageButton)findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the inherited back handling directly, then finishes this screen.
				SendEmail.super.onBackPressed();
				finish();
			}
		});
	}

	/**
	 * Checks all four fields without stopping at the first failure, so every problem is collected
	 * into errorMessage and each border is reset to gray or red. Example: an empty name and the
	 * phone "12345" add two bullet lines, turn both fields red and return false.
	 */
	private boolean checkContentFromForm(){
		errorMessage="";
		boolean valid = true;

		nameS = name.getText().toString();
		if(nameS.length() == 0){
			errorMessage += "• Campul nume este obligatoriu\n";
			Utils.setErrorBorder(name, R.drawable.v2_border_red_input);
			valid = false;
		} else
			Utils.setErrorBorder(name, R.drawable.v2_border_gray_input);

		emailS = email.getText().toString();
		if (emailS.length() ==0 || !Utils.isEmailValid(emailS)){
			valid = false;
			if (emailS.length() == 0)
				errorMessage +="• Campul email este obligatoriu\n";
			else
				errorMessage +="• Campul email este invalid\n";
			Utils.setErrorBorder(email, R.drawable.v2_border_red_input);
		} else
			Utils.setErrorBorder(email, R.drawable.v2_border_gray_input);
		phoneS = phone.getText().toString();
		// Only length is tested: "0712345678" (10 chars) passes, while "12345" gets the 10-to-15
		// message.
		if (phoneS.length() ==0 || !(phoneS.length() >= 10 && phoneS.length() <= 15)){
			if (phoneS.length() == 0)
				errorMessage += "• Campul telefon este obligatoriu\n";
			else
				errorMessage += "• Campul telefon trebuie sa contina intre 10 si 15 caractere\n";
			Utils.setErrorBorder(phone, R.drawable.v2_border_red_input);
			valid = false;
		} else
			Utils.setErrorBorder(phone, R.drawable.v2_border_gray_input);
		messageS = message.getText().toString();
		if(messageS.length() == 0){
			valid = false;
			errorMessage += "• Campul mesaj este obligatoriu\n";
			Utils.setErrorBorder(message, R.drawable.v2_border_red_input);
		} else
			Utils.setErrorBorder(message, R.drawable.v2_border_gray_input);
		
		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.bSendEmail:
			if (checkContentFromForm()){
			
				// "copie" is always sent empty; "ip" is added under a literal key that equals
				// fields[7].
				params = new HashMap<String, String>();
				params.put(fields[0], "Subiect");
				params.put(fields[1], nameS);
				params.put(fields[2], emailS);
				params.put(fields[3], phoneS);
				params.put(fields[4], messageS);
				params.put(fields[5], "");
				params.put(fields[6], id);
				params.put("ip", App.getMyIp());
				// For users who are not authenticated, the entered name, email and phone are
				// stored through App's setters.
				if(!App.isAuthenticated()){
					App.setPrefUsername(nameS);
					App.setPrefEmail(emailS);
					App.setPrefPhone(phoneS);
				}
				// The key passed first is the item id joined to the email address. Callback id 1
				// is passed, but onTaskCompleted ignores callbackId.
				server.sendEmail(id + emailS, params, this, 1);
			}
			else
				App.createAlertDialog(SendEmail.this, "Eroare", errorMessage, null, false);
			break;
	
		default:
			break;
		}
	}


	/**
	 * Expects a JSON object that maps field names to messages, e.g. {"email":"Invalid"}, which
	 * gives "• Invalid\n" and a red email border. Keys that match no tag, such as "subject", add
	 * nothing. Unparsable input leaves errorMessage empty.
	 */
	public void setErrorsOnFields(String error){
		JSONObject errors= new JSONObject();
		ArrayList<HashMap<String, String>> errorList= new ArrayList<HashMap<String, String>>();
		errorMessage = "";
		try {
			errors = new JSONObject(error);
			JSONArray names = errors.names();
			HashMap<String, String> fieldError = new HashMap<String, String>();
			String er = "";
			for (int j = 0; names != null && j < names.length(); j++) {
				fieldError = new HashMap<String, String>();
				er = errors.getString(names.getString(j));
				fieldError.put("error", er);
				fieldError.put("field_id", names.getString(j));
				errorList.add(fieldError);
			}
		} catch (JSONException e) {
		}

		if(!errorList.isEmpty()){
			for (HashMap<String, String> map : errorList) {
				// The form check before sending left every field gray; only the named ones turn red.
				if(name.getTag().toString().equals(map.get("field_id"))){
					errorMessage +="• "+map.get("error")+"\n";
					Utils.setErrorBorder(name, R.drawable.v2_border_red_input);
				}
				if (phone.getTag().toString().equals(map.get("field_id"))){
					errorMessage +="• "+ map.get("error")+"\n";
					Utils.setErrorBorder(phone, R.drawable.v2_border_red_input);
				}
				if (email.getTag().toString().equals(map.get("field_id"))){
					errorMessage +="• "+ map.get("error")+"\n";
					Utils.setErrorBorder(email, R.drawable.v2_border_red_input);
				}
				if (message.getTag().toString().equals(map.get("field_id"))){
					errorMessage+="• "+ map.get("error")+"\n";
					Utils.setErrorBorder(message, R.drawable.v2_border_red_input);
				}
			}
		}

	}
	
	@Override
	public void onTaskCompleted(int callbackId, Object result) {
		// Closes the progress dialog opened in onPreExecuteTask.
		dismissDialog();
		JSONObject js = new JSONObject();
		try {
			// If parsing fails, js stays an empty object, so both optString checks give "" and the
			// generic failure alert is shown.
			js = new JSONObject((String)result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// "error" is checked before "success", so a reply carrying both is treated as a failure.
		// optString returns the nested error object as JSON text, which setErrorsOnFields parses
		// again.
		if(js.optString("error").length() != 0){
			setErrorsOnFields(js.optString("error"));
			App.createAlertDialog(SendEmail.this, "Eroare", errorMessage, null, false);
		} else if (js.optString("success").length()!=0) {
			// On success, a page tag is sent through ATTag using App's subdomain and site id, and
			// an app view is sent to Google Analytics under the same screen name.
			attag = ATTag.init(this, App.getSubdomain(), App.getSiteId(), "");
			ATParams atp = new ATParams();
			atp.setPage("Contact by email");
			atp.setLevel2("5");
			atp.xt_sendTag();
			
			EasyTracker.getInstance(this).send(MapBuilder.createAppView()
			.set(Fields.SCREEN_NAME, "Contact by email").build());

			
			App.createAlertDialog(SendEmail.this, "Succes", js.optString("success"), null, true);
			
		} else {
		
			App.createAlertDialog(SendEmail.this, "Eroare", "Mesajul nu a putut fi trimis. Va rugam mai incercati o data!", null, false);
		}
	}
		
	
	@Override
	public void onPreExecuteTask(int callbackId) {
		// When offline this only warns; the progress dialog is still shown and the request
		// continues.
		if(!App.checkInternetConnection())
			Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
		showDialog("Trimitere mesaj. Va rugam asteptati", 0);
	}
}
