/*
 * Screen for reporting abuse on the item whose id arrives in the launching intent's "id" extra.
 * The user fills in an email (prefilled from App.getEmail()) and details, and the report button
 * runs checkForm, then builds request params and calls server.reportAbuse with this activity as
 * callback. The callback contract has onPreExecuteTask show a progress dialog before the request
 * and onTaskCompleted parse the JSON reply into an error or success dialog. onStart and onStop
 * report the screen's lifetime to EasyTracker.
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAbuse extends BaseActivity implements View.OnClickListener, OnTaskCompleted {

	EditText etEmail, etMessage;
	Button bReport;
	HashMap<String, String> params; 
	String url;
	String id;
	ImageButton ibBackButton;
	String emailS, messageS;
	/**
	 * onClick reads these by index, so their order must stay id, email, message, ip.
	 */
	String[] fields = {
			"id", "email", "mesaj", "ip"
	};
	String errorMessage;
	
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
		
		setContentView(R.layout.report_abuse);
		
		initTermsChanged();

		// The launching intent must carry extras with an "id" string; it becomes the "id" request
		// param and part of the first reportAbuse argument.
		id = this.getIntent().getExtras().getString("id");
		
		initializeVars();
		
	}
	
	private void initializeVars() {
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setText(App.getEmail());
		etEmail.addTextChangedListener( new addListenerOnTextChanged(etEmail) );
		etMessage = (EditText) findViewById(R.id.etMessage);
		etMessage.addTextChangedListener( new addListenerOnTextChanged(etMessage) );
		bReport = (Button) findViewById(R.id.bReport);
		bReport.setOnClickListener(this);
		
		ibBackButton = (ImageButton) findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportAbuse.super.onBackPressed();
				ReportAbuse.this.finish();
			}
		});
		
		
	}
	
	/**
	 * Rebuilds errorMessage from scratch, adding one line per failing field and setting a red or
	 * gray border on each field. For example, an empty email and an empty message give two lines
	 * and return false.
	 */
	private boolean checkForm() {
		
		errorMessage = "";
		boolean valid = true;
		emailS = etEmail.getText().toString();
		
		// The three branches cover every case: non-empty and valid, empty, or non-empty and
		// invalid.
		if( ! (emailS.length() == 0) && Utils.isEmailValid(emailS) ){
			Utils.setErrorBorder(etEmail, R.drawable.v2_border_gray_input);
		}else if (emailS.length() == 0) {
			errorMessage += "Campul Emailul tau este obligatoriu\n";
			Utils.setErrorBorder(etEmail, R.drawable.v2_border_red_input);
			valid = false;
		}else if( ! Utils.isEmailValid(emailS) ){
			errorMessage += "Campul Emailul tau este invalid\n";
			Utils.setErrorBorder(etEmail, R.drawable.v2_border_red_input);
			valid = false;
		}
		
		messageS = etMessage.getText().toString();
		if (messageS.length()==0){
			valid = false;
			errorMessage += "Campul Detalii abuz este obligatoriu\n";
			Utils.setErrorBorder(etMessage, R.drawable.v2_border_red_input);
		}else{
			Utils.setErrorBorder(etMessage, R.drawable.v2_border_gray_input);
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		if (checkForm()) {
			
			params = new HashMap<String, String>();
			params.put(fields[0], id);
			params.put(fields[1], emailS);
			params.put(fields[2], messageS);
			params.put(fields[3], App.getMyIp());

			// Only guests get the typed email saved as their preferred email, so the field is
			// prefilled next time.
			if (! App.isAuthenticated()) {
				App.setPrefEmail(emailS);
			}
			
			// The first argument joins the item id and the email; 1 is the callback id passed back
			// to onPreExecuteTask and onTaskCompleted.
			server.reportAbuse(id+emailS, params, this, 1);
			
		}else {
			// errorMessage here holds the lines collected by checkForm.
			App.createAlertDialog(this, "Eroare", errorMessage, null, false);			
		}
	}
	

	@Override
	public void onTaskCompleted(int callbackId, Object result) {

		dismissDialog();
		// Starting from an empty object means an unparsable reply yields empty strings from
		// optString and falls through to the generic failure dialog.
		JSONObject js = new JSONObject();
		try {
			js = new JSONObject((String) result);
		} catch (JSONException e) {}

		//error
		if(js.optString("error").length() != 0) {
			// A non-empty "error" wins even if "success" is also present.
			App.createAlertDialog(this, "Eroare", js.optString("error"), null, false);
		} else {

			//SUCCESS
			if(js.optString("success").length() != 0) {
				
				//GA
				EasyTracker easyTracker =  EasyTracker.getInstance(this);
				// The screen view is sent only after a successful report.
				easyTracker.send(MapBuilder
						.createAppView()
						.set("&cd", "Report abuse")
						.build()
						);				
				
				
				App.createAlertDialog(this, "Succes", js.optString("success"), null, true);
			} else {
				// Reached when the reply has neither key, including when it could not be parsed.
				App.createAlertDialog(this, "Eroare", "Raportul nu a putut fi trimis. Va rugam mai incercati o data!", null, false);
			}
		}
		
	}
	
	@Override
	public void onPreExecuteTask(int callbackId) {
		// The progress dialog below is shown whether or not a connection is available; the toast
		// only warns.
		if (!App.checkInternetConnection()) {
			Toast.makeText(this, this.getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
		}
		showDialog("Raportare abuz. Va rugam asteptati", 0);
	}
	
}
