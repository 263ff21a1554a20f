/*
 * Base screen for activities with a side account drawer, built on BaseActivity and its server
 * field. A subclass calls initLayoutData after setting its layout, which binds the drawer views,
 * routes their clicks to onClick and sets the login or logout labels. When the user is logged in,
 * onResume asks the server for the unread message count (id 100) and may ask whether to show a
 * rating prompt (id 101). onTaskCompleted handles those replies by id, and the prompt's positive
 * button starts a third request (id 102) whose success opens the store listing. The back key and
 * back press close an open drawer before doing anything else.
 */
package ro.mimevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class BaseDrawerActivity extends BaseActivity implements View.OnClickListener, OnTaskCompleted{
	
	RelativeLayout accountDrawer;
	DrawerLayout drawerLayout;
	ImageButton ibAccount;
	ImageButton ibAddAd;
	TextView tvLoginLogout;
	TextView tvUsername;
	TextView tvNoNewAccount;
 	

	
	@Override
	protected void onResume() {
		super.onResume();
		// When the activity resumes with the drawer still open, the drawer layout is given focus
		// again.
		if(drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
			drawerLayout.requestFocus();
		}
		// Both requests below are sent only for a logged-in user, so a guest never sees the unread
		// count or the rating prompt.
		if(App.isAuthenticated()) { 
			server.getNotification(BaseDrawerActivity.this, 100);
			if(App.successAdded) {
				// The flag is cleared before the request is sent, so one success triggers one
				// rating request, not one per resume.
				App.successAdded = false;
				LinkedHashMap<String, String> promptParams = new LinkedHashMap<String, String>();
				String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
				promptParams.put("phone_id", android_id);
				String manufacturer = Build.MANUFACTURER;
			    String model = Build.MODEL;
			    // This prefixes the manufacturer unless the model already starts with it, so
			    // manufacturer "Acme" with model "X1" gives "Acme X1", while model "Acme X1" stays
			    // as it is; the check is case-sensitive.
			    if (!model.startsWith(manufacturer)) {
			    	model = manufacturer + " " + model;
			    }
			  
			    promptParams.put("phone_model", model);
			    promptParams.put("system_version", Build.VERSION.RELEASE);
				server.promptRating(promptParams, BaseDrawerActivity.this, 101);
			}
		}
	}
	
	/**
	 * Chooses the label set from the current authentication state, using the same branch as the
	 * end of initLayoutData.
	 */
	void refreshLogin() {
		if(App.isAuthenticated()) prepareLogout();
		else prepareLogin();
	}
	
	void prepareLogout() {
		// Each view is null-checked, so these methods do nothing to views that initLayoutData has
		// not yet bound.
		if(tvLoginLogout != null) tvLoginLogout.setText(getResources().getString(R.string.logout));
		if(tvUsername != null) tvUsername.setText(App.getAccountUsername());
	}
	
	void prepareLogin() {
		if(tvLoginLogout != null) tvLoginLogout.setText(getResources().getString(R.string.login));
		if(tvUsername != null) tvUsername.setText(getResources().getString(R.string.myAccount));
		if(tvNoNewAccount != null) tvNoNewAccount.setVisibility(View.GONE);
		// The unread badge inside the drawer is looked up and hidden only while the drawer is
		// open.
		if(drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
			accountDrawer.findViewById(R.id.tvNoNew).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onTaskCompleted(int id, Object result) {
		JSONObject prompt;
		switch(id) {
		case 100:
			// The count defaults to "0", so a reply that cannot be parsed or has no "messages"
			// object behaves like a reply with no new messages.
			String totalMessages = "0";
			try {
				JSONObject json = new JSONObject((String)result);
				totalMessages = json.getJSONObject("messages").optString("total", "0");
			} catch(Exception e) {}
			// For example, a total of "3" puts 3 on the account button badge and, if the drawer is
			// open, on the drawer's own badge as well.
			if(!totalMessages.equals("0")) {
				tvNoNewAccount.setText(totalMessages);
				tvNoNewAccount.setVisibility(View.VISIBLE);
				if(drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
					((TextView)accountDrawer.findViewById(R.id.tvNoNew)).setText(totalMessages);
					accountDrawer.findViewById(R.id.tvNoNew).setVisibility(View.VISIBLE);
				}
			} else {
				tvNoNewAccount.setVisibility(View.GONE);
				if(drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
					accountDrawer.findViewById(R.id.tvNoNew).setVisibility(View.GONE);
				}
			}
			break;
		case 101:
			try {
				prompt = new JSONObject((String)result);
				// A positive "prompt_rating" both turns the dialog on and serves as the record id
				// sent back when the user accepts.
				if(prompt.optInt("prompt_rating",0)>0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this);
					builder.setMessage(prompt.getString("message"))
					.setTitle(prompt.getString("title"))
					.setPositiveButton(prompt.getString("ok_btn"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									LinkedHashMap<String, String> promptParams = new LinkedHashMap<String, String>();
									// optString gives the number as text, so a prompt_rating of 42
									// is sent as "42".
									promptParams.put("record_id", prompt.optString("prompt_rating"));
									server.sendExtraDelivery(promptParams, BaseDrawerActivity.this, 102);
									dialog.dismiss();
								}
							})
					.setNegativeButton(prompt.getString("cancel_btn"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.setCancelable(true);
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			} catch(Exception e) {
				return;
			}
			break;
		case 102:
			try {
				JSONObject json = new JSONObject((String)result);
				// Only a "success" status opens the store page for this package; any other status
				// shows a generic error dialog.
				if(json.getString("status").equals("success")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ro.mimevan"));
					startActivity(intent);
				} else {
					App.createAlertDialog(BaseDrawerActivity.this, "Eroare", getResources().getString(R.string.errorGallery), null, false);
				}  
			} catch(Exception e) {
				return;
			}
			
		}
	}
	
	@Override
	public void onPreExecuteTask(int id) {}
	
	@Override
	public void onClick(View v) {
		Intent loginIntent;
		switch(v.getId()) {
		case R.id.ibAccount:
			drawerLayout.openDrawer(accountDrawer);
			break;
		case R.id.tvUserAds:
			if (App.isAuthenticated()) {
				// The currently opened ad is reset to -1 before the user's ad list or message list
				// opens.
				App.currentOpenedAd = -1;
				startActivity(new Intent(getApplicationContext(), MyAdsList.class));
			} else {
				startActivity(new Intent(getApplicationContext(), Login.class));
			}
			break;
		case R.id.llMessages:
			if (App.isAuthenticated()) {
				App.currentOpenedAd = -1;
				startActivity(new Intent(getApplicationContext(), MessagesList.class));
			} else {
				// The returnUrl extra tells Login which screen the user was heading for, here
				// "messages"; the ads list and login entries open Login without it.
				loginIntent = new Intent(getApplicationContext(), Login.class);
				loginIntent.putExtra("returnUrl","messages");
				startActivity(loginIntent);
			}
			break;

		case R.id.tvSavedAds:
			if (App.isAuthenticated()) {
				startActivity(new Intent(getApplicationContext(), SavedAdsList.class));
			} else {
				loginIntent = new Intent(getApplicationContext(), Login.class);
				loginIntent.putExtra("returnUrl","savedAds");
				startActivity(loginIntent);
			}
			break;
		case R.id.tvAccountSettings:
			if (App.isAuthenticated()) {
				startActivity(new Intent(getApplicationContext(), AccountSettings.class));
			} else {
				loginIntent = new Intent(getApplicationContext(), Login.class);
				loginIntent.putExtra("returnUrl","accountSettings");
				startActivity(loginIntent);
			}
			break;
		case R.id.tvTerms:
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.tvLoginLogout:
			if (App.isAuthenticated()) {
				// The app session ends first, then any active Facebook session is closed and its
				// token cleared; exceptions there, such as having no active session, are swallowed
				// so the labels are still reset.
				App.logout();
				try {
					Session session = Session.getActiveSession();
					session.closeAndClearTokenInformation();
				} catch(Exception e) {}
				prepareLogin();
				// Which notify flag is raised depends on whether the current screen's class simple
				// name is exactly AdsList.
				if(getClass().getSimpleName().equals("AdsList")) App.notifyLoginPanelDetails = true;
				else App.notifyLoginPanelList = true;
				Toast t = Toast.makeText(getApplicationContext(), "Ai iesit din cont", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				startActivity(new Intent(getApplicationContext(), Login.class));
			}
			break;
		case R.id.ibAddAd:
			startActivity(new Intent(getApplicationContext(), AddAd.class));
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open drawer takes the back press, so the activity closes only when the drawer is
		// already shut.
		if(drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
			drawerLayout.closeDrawer(accountDrawer);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is consumed (true is returned) when it closes the drawer; every other key
		// goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout != null && accountDrawer != null && drawerLayout.isDrawerOpen(accountDrawer)) {
			drawerLayout.closeDrawer(accountDrawer);
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	/**
	 * This must run after setContentView, because each view is found by id and the listeners are
	 * set without null checks.
	 */
	void initLayoutData() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		accountDrawer = (RelativeLayout) findViewById(R.id.account_drawer);
		tvLoginLogout = (TextView) findViewById(R.id.tvLoginLogout);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvNoNewAccount = (TextView) findViewById(R.id.tvNoNewAccount);
		
		((TextView)findViewById(R.id.tvUserAds)).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTerms)).setOnClickListener(this);
		tvLoginLogout.setOnClickListener(this);
		tvUsername.setOnClickListener(this);
		((LinearLayout)findViewById(R.id.llMessages)).setOnClickListener(this);
		((TextView)findViewById(R.id.tvSavedAds)).setOnClickListener(this);
		((TextView)findViewById(R.id.tvAccountSettings)).setOnClickListener(this);
		
		ibAccount = (ImageButton) findViewById(R.id.ibAccount);
		ibAddAd = (ImageButton) findViewById(R.id.ibAddAd);
		ibAccount.setOnClickListener(this);
		ibAddAd.setOnClickListener(this);
		
		// The drawer's own back button only closes the drawer and does not leave the activity.
		findViewById(R.id.ibBackButtonAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(accountDrawer);
			}
		});
		
		if(App.isAuthenticated()) prepareLogout();
		else prepareLogin();
	}

	
}
