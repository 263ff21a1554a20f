/*
 * Sends the typed email and password through Server.login and handles the reply in
 * onTaskCompleted. A reply with status "success" stores the token, username, email and phone in
 * App and flags the login panels for refresh. It then opens the screen named by returnUrl, if it
 * is one of the three known names, and finishes. Any other reply shows an error alert and keeps
 * the screen open.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with email and password. On success the account is stored and the screen named by the
 * "returnUrl" extra is opened ("messages", "savedAds", "accountSettings"); with "details" or none
 * it just closes. Backing out drops the action AdDetails left pending (App.returnAction).
 */
public class Login extends BaseActivity implements View.OnClickListener, OnTaskCompleted {

	EditText etEmail;
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initTermsChanged();
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setText(App.getEmail());
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.bLogin).setOnClickListener(this);
		findViewById(R.id.tvForgotPassword).setOnClickListener(this);
		findViewById(R.id.ibBackButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bLogin:
			// Request id 1 is passed back to both callbacks, but neither checks it.
			server.login(etEmail.getText().toString(), etPassword.getText().toString(), this, 1);
			break;
		case R.id.tvForgotPassword:
			startActivity(new Intent(getApplicationContext(), ResetPassword.class));
			break;
		case R.id.ibBackButton:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing it before the base call drops the action another screen set before sending a
		// guest here.
		App.returnAction = "";
		super.onBackPressed();
	}

	@Override
	public void onPreExecuteTask(int id) {
		// A missing connection only warns; the request is still sent, and its failure arrives as
		// an empty reply.
		if (!App.checkInternetConnection()) {
			Toast.makeText(this, getString(R.string.connection), Toast.LENGTH_LONG).show();
		}
		showDialog(null, R.string.loading);
	}

	@Override
	public void onTaskCompleted(int id, Object result) {
		dismissDialog();
		JSONObject json = new JSONObject();
		try {
			// An empty or non-JSON body leaves the empty object, whose blank status leads to the
			// error branch.
			json = new JSONObject((String) result);
		} catch (JSONException e) {}

		if (!json.optString("status").equals("success")) {
			String message = json.optString("message");
			App.createAlertDialog(this, "Eroare", message.length() > 0 ? message : getString(R.string.errorGallery), null, false);
			return;
		}
		App.setToken(json.optString("token"));
		App.setAccountUsername(json.optString("username"));
		App.setAccountEmail(json.optString("email"));
		App.setAccountPhone(json.optString("phone"));
		App.notifyLoginPanelList = App.notifyLoginPanelDetails = true;

		String returnUrl = getIntent().getStringExtra("returnUrl");
		Class<?> next = null;
		if ("messages".equals(returnUrl)) next = MessagesList.class;
		else if ("savedAds".equals(returnUrl)) next = SavedAdsList.class;
		else if ("accountSettings".equals(returnUrl)) next = AccountSettings.class;
		if (next != null) startActivity(new Intent(getApplicationContext(), next));
		finish();
	}
}
