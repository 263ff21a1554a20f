/*
 * Shared base for the screens: it gives each activity its own Server, manages one reusable loading
 * dialog and makes the window background transparent. showDialog creates the dialog lazily and
 * reuses it. dismissDialog drops the dialog, so the next showDialog creates a new one.
 * initTermsChanged links the terms text to WebViewActivity and works only after the subclass has
 * set a layout that contains that link.
 */
package ro.mimevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class BaseActivity extends Activity {
	
	public Server server = new Server();
	protected ProgressDialog pDialog;
	
    /** 
     * Will dismiss the 'Loading...' dialog on this activity
     */
    protected void dismissDialog() {
    	try {
    		// If this is called before any showDialog, pDialog is null and the exception is
    		// swallowed.
    		pDialog.dismiss();
    		pDialog = null;
    	} catch (Exception e) {}
    }
    
    /** 
     * Will show the 'Loading...' dialog on this activity
     * If the second parameter is not 0, the string resource with that id
     * is used instead of the message
     */
    protected void showDialog(String message, int messageId){
        if (!isFinishing()){
            if (pDialog == null){
            	// The message is read only when the dialog is created; an existing dialog keeps
            	// its first text.
            	if (messageId != 0)
            		message = getResources().getString(messageId);
                pDialog = App.createDialog(this, message);
            }
            if (!pDialog.isShowing()){
                pDialog.show();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
    	this.getWindow().setBackgroundDrawable(colorDrawable);
    	
    	

    }

	protected void initTermsChanged() {
		
		Log.d("links","intra aici");
		// findViewById returns null if the layout lacks this view, and the next line would then
		// throw.
		TextView tvTermsChangedLink = (TextView) findViewById(R.id.tvTermsChangedLink);
        tvTermsChangedLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this.getApplicationContext(), WebViewActivity.class);
				startActivity(intent);
			}
		});
		
	}
   
}
