/*
 * Shows the account's email and two yes/no switches loaded from the server, and saves the switches
 * back through the same Server object. onResume requests the settings with callback id 1.
 * onTaskCompleted merges that reply into the shared settings map, fills the screen and drops the
 * loading dialog a second later. Toggling a switch writes "1" or "0" into the map and sends it
 * with id 2, and a successful reply then replaces the map with the fields it returns.
 * onPreExecuteTask shows the loading dialog only for the load.
 */
package ro.mimevan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettings extends BaseActivity implements View.OnClickListener, OnTaskCompleted {
	
	/**
	 * Keys are the field names the server returns. Case 1 adds to this map without clearing it,
	 * and case 2 replaces it after a successful save.
	 */
	LinkedHashMap<String,String> settings;
	LinearLayout llSwitchNewsletter,llSwitchNotifications;
	MySwitch msNewsletter, msNotifications;	
	
	@Override
	public void onStart() {
	   super.onStart();
	   // Paired with activityStop in onStop, so the tracker sees each visible period of this
	   // screen.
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
		setContentView(R.layout.account_settings);
		
		// Must follow setContentView, because it looks up the terms link in this layout.
		initTermsChanged();
		
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched each time the screen comes to the front, so the switches send what UserInfo
		// saved meanwhile.
		server.getAccountSettings(this, 1);
	}
	
	private void initialize() {

		// Created in onCreate, which runs before onResume, so the map exists by the time the first
		// load reply arrives.
		settings = new LinkedHashMap<String, String>();
		
		llSwitchNewsletter	=  (LinearLayout) findViewById(R.id.llSwitchNewsletter);
		llSwitchNotifications  = (LinearLayout) findViewById(R.id.llSwitchNotifications);
		
		msNewsletter = (MySwitch) findViewById(R.id.msNewsletter);
		msNotifications = (MySwitch) findViewById(R.id.msNotifications);
		
		msNewsletter.setTextOff("NU");
		msNewsletter.setTextOn("DA");
		msNotifications.setTextOff("NU");
		msNotifications.setTextOn("DA");
		
		//setup first layout values
		msNewsletter.setChecked(true);
		msNotifications.setChecked(true);
		
		// The listeners are attached after the initial setChecked calls, so those calls send
		// nothing. Each listener sends the whole settings map, including every key last received
		// from the server (fetched again in onResume), not just the switch that changed.
		msNewsletter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					settings.put("settings_newsletter","1");
				} else {
					settings.put("settings_newsletter","0");
				}
			
				server.setAccountSettings(settings, AccountSettings.this,2);
			}
		});
		
		msNotifications.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					settings.put("settings_notifications","1");
				} else {
					settings.put("settings_notifications","0");
				}
				
				server.setAccountSettings(settings, AccountSettings.this,2);
				
			}

		});
		
		findViewById(R.id.ibBackButton).setOnClickListener(this);
		findViewById(R.id.tvChangePassword).setOnClickListener(this);
		findViewById(R.id.tvUserInfoChange).setOnClickListener(this);
	}
	
	/**
	 * Callback id 1 is the settings load started in onResume, and id 2 is a save sent by a switch
	 * listener; other ids do nothing.
	 */
	public void onTaskCompleted(int callBackId, Object result) {
		
		JSONObject json = new JSONObject(); 
		switch (callBackId) {
		case 1:		
			try {
				
				// A reply that is not valid JSON, or an empty object whose names() is null, ends
				// in the empty catch and leaves the map as it was.
				json = new JSONObject((String)result);
	    		
	    		JSONArray jsonNames = json.names();
	    		int len = jsonNames.length();
	    		
	    		
	    		for (int i=0;i<len;i++) {
	    			settings.put(jsonNames.getString(i),json.getString(jsonNames.getString(i)));
		    	} 
	    		
			} catch(Exception e) {}
			
    		// settings_email acts as the sign of a usable load. A map that still holds it from an
    		// earlier reply passes too, since this case never clears the map.
    		if (settings.containsKey("settings_email")) {
    			
    			((EditText)findViewById(R.id.etEmail)).setText(settings.get("settings_email"));
    			
    			// A missing value or anything other than "1" leaves the switch off.
    			msNewsletter.setChecked((settings.get("settings_newsletter")!=null && settings.get("settings_newsletter").equals("1")));
    			msNotifications.setChecked((settings.get("settings_notifications")!=null && settings.get("settings_notifications").equals("1")));
    		} else {
    			//error
    			App.createAlertDialog(AccountSettings.this, "", getResources().getString(R.string.errorGallery), null ,false);
    		}
    		
    		
    				
			// hide the 'loading' dialog after 1 sec		
			Handler handler = new Handler();
			// The dismissal is posted even when the error alert was shown, so the loading dialog
			// always goes away after one second.
			handler.postDelayed(new Runnable() {
			  public void run() {
				  dismissDialog();
			  }
			}, 1000);
			break;
			
		case 2:
			// on a successful update, set back all settings received
			
			try {
				json = new JSONObject((String)result);
				// A failed save or an unparsable reply leaves settings holding the local change, and
				// an error alert tells of it.
				if (json.getString("status").equals("success")) {
					// status and message are stripped so they don't end up in the map that the
					// next switch change sends.
					json.remove("status");
					json.remove("message");
					
					// Keys the reply does not return are dropped from the map, not kept from the
					// earlier load.
					settings.clear();
					
					JSONArray jsonNames = json.names();
		    		int len = jsonNames.length();
		    		
		    		for (int i=0;i<len;i++) {
		    			settings.put(jsonNames.getString(i),json.getString(jsonNames.getString(i)));
			    	} 

				} else App.createAlertDialog(AccountSettings.this, "", getResources().getString(R.string.errorGallery), null ,false);
			} catch (JSONException e) {
				App.createAlertDialog(AccountSettings.this, "", getResources().getString(R.string.errorGallery), null ,false);
			} catch (Exception e) {}
			
			break;
			
		}
		
	}

	/**
	 * Only the load (id 1) gets a toast or dialog; saves run without either. When there is no
	 * connection, the toast appears and the loading dialog is still shown.
	 */
	public void onPreExecuteTask(int callBackId) {
		switch (callBackId) {
		case 1:
			if (App.checkInternetConnection()==false) {
				Toast.makeText(this, getResources().getString(R.string.connection), Toast.LENGTH_LONG).show();
			}
			// With messageId 0, showDialog uses the given text as the message.
			showDialog(getResources().getString(R.string.loading), 0);
			
			break;
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibBackButton:
				// Runs the default back handling, then finishes the activity explicitly.
				super.onBackPressed();
				finish();
				break;
			case R.id.tvChangePassword:
				startActivity(new Intent(getApplicationContext(), ChangePassword.class));
				break;
			case R.id.tvUserInfoChange:
				startActivity(new Intent(getApplicationContext(), UserInfo.class));
				break;
		}
	}
	
}
