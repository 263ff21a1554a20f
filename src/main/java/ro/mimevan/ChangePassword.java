/*
 * Screen where a logged-in user sets a new password. One field carries a show or hide toggle,
 * tracked by a tag that reads "password" or "visible". Passwords shorter than six characters are
 * refused on the device, and longer ones go to server.changePassword with id 1. Whatever the
 * server replies, its message appears in a dialog, and the loading dialog is then dismissed.
 */
package ro.mimevan;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChangePassword extends BaseActivity implements View.OnClickListener, OnTaskCompleted{
	
	MyEditText etPassword;
	RelativeLayout rlWrapperPass;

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
		setContentView(R.layout.change_password);
		initTermsChanged();
		initialize();
	}
	
	private void initialize() {
		rlWrapperPass = (RelativeLayout) findViewById(R.id.rlWrapperPass);
		etPassword = (MyEditText) findViewById(R.id.etPassword);
		etPassword.setTypeface(Typeface.SANS_SERIF);
		etPassword.setTransformationMethod(new PasswordTransformationMethod());
		etPassword.setTag(R.id.error, "register_password");
		// This tag keeps track of whether the password is masked, and the eye button reads it and
		// flips it.
		etPassword.setTag(R.id.password, "password");
		etPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit turns the red error border back to gray; the padding is saved and
				// restored because setBackgroundResource can replace a view's padding with the
				// drawable's own.
				int pL = rlWrapperPass.getPaddingLeft();
				int pT = rlWrapperPass.getPaddingTop();
				int pR = rlWrapperPass.getPaddingRight();
				int pB = rlWrapperPass.getPaddingBottom();
				rlWrapperPass.setBackgroundResource(R.drawable.v2_border_gray_input);
				rlWrapperPass.setPadding(pL, pT, pR, pB);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		
		findViewById(R.id.ibBackButton).setOnClickListener(this);
		findViewById(R.id.bChange).setOnClickListener(this);
		findViewById(R.id.ivEye).setOnClickListener(this);
	}

	@Override
	public void onTaskCompleted(int id, Object result) {
		JSONObject json = new JSONObject();
		switch (id){
		case 1:
			try{
				json = new JSONObject((String) result);
				// Success and failure alike show the server's "message", and a reply that cannot
				// be read shows a generic error.
				if(json.getString("status").equals("success")) {
					App.createAlertDialog(this, "", json.getString("message"), null, false);
				} else {
					App.createAlertDialog(this, "", json.getString("message"), null, false);
				}
			} catch(Exception e) {
				App.createAlertDialog(this, "", getResources().getString(R.string.errorGallery), null, false);
			}
			dismissDialog();
		}
	}

	@Override
	public void onPreExecuteTask(int id) {
		switch(id) {
			case 1:
				// Being offline only brings up a toast; the dialog still appears and the request
				// still goes ahead.
				if(!App.checkInternetConnection()) { //if not connected to internet toast connection problem
					Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
				}
				showDialog(getResources().getString(R.string.loading), 0);
				break;
		}
		
		
	}

	@Override
	public void onClick(View v) {
		LinkedHashMap<String, String> params;
		String password;
		switch(v.getId()) {
			case R.id.ibBackButton:
				super.onBackPressed();
				finish();
				break;
			case R.id.ivEye:
				if(etPassword.getTag(R.id.password).equals("password")) {
					// The typeface is set again each time the input type changes, so the field
					// stays sans-serif in both modes.
					etPassword.setTypeface(Typeface.SANS_SERIF);
					etPassword.setTag(R.id.password, "visible");
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else {
					etPassword.setTypeface(Typeface.SANS_SERIF);
					etPassword.setTag(R.id.password, "password");
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				break;
			case R.id.bChange:
				password = etPassword.getText().toString();
				// For example, "abc12" has 5 characters, so the field gets a red border, an alert
				// appears and nothing is sent, while "abc123" is sent.
				if(password.length() < 6) {
					String errorMessage = "Parola trebuie sa contina minim 6 caractere.";
					Utils.setErrorBorder(rlWrapperPass, R.drawable.v2_border_red_input);
					App.createAlertDialog(this, "", errorMessage, null, false);
				}else {
					params = new LinkedHashMap<String, String>();
					params.put("settings_password", password);
					server.changePassword(params, this, 1);
				}
				break;
		}
	}
}
