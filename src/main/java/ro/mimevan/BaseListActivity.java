/*
 * Base for list screens: it makes the window background transparent, keeps a Server for requests,
 * and manages one progress dialog shared by showDialog and dismissDialog. initTermsChanged makes
 * the terms link open the web view screen.
 */
package ro.mimevan;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class BaseListActivity extends ListActivity{
	public Server server = new Server();
	protected ProgressDialog pDialog;

	
	protected void dismissDialog() {
		try {
			// If pDialog is null or already gone, the exception is swallowed; setting pDialog to
			// null makes the next showDialog build a new dialog.
			pDialog.dismiss();
			pDialog = null;
		} catch (Exception e) {}
	}
	
	protected void showDialog(String message, int messageId) {
		if (!isFinishing()) {
			if(pDialog == null) {
				// A non-zero messageId wins over message, and the text is fixed when the dialog is
				// first created; later calls reuse that dialog as it is.
				pDialog = App.createDialog(this, (messageId != 0 ? getResources().getString(messageId) : message));
			}
			if (pDialog.isShowing() == false) pDialog.show();	
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(colorDrawable);
	}
	
	/**
	 * Call this only after setContentView, because the layout must contain tvTermsChangedLink or
	 * setting the listener fails.
	 */
	protected void initTermsChanged() {
		Log.d("links","intra aici");
		TextView tvTermsChangedLink = (TextView) findViewById(R.id.tvTermsChangedLink);
		tvTermsChangedLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	
}
