package ro.mimevan;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class WebViewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_terms);
		ImageButton ibBackButton = (ImageButton)findViewById(R.id.ibBackButton);
		ibBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebViewActivity.super.onBackPressed();
				finish();
			}
		});
		if (savedInstanceState == null) {
			String url = "";
			if(getIntent().getDataString() != null)
				url = getIntent().getDataString().replace("myscheme://", "http://");
			else
				url = server.getBaseUrl()+"terms";
			// "terms" is tested first, so an address that contains both words gets the terms
			// title.
			if(url.contains("terms"))
				((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.termsTitle));
			else if(url.contains("courier"))
				((TextView)findViewById(R.id.title)).setText("");
			WebView webView = (WebView) findViewById(R.id.wvTerms);
			showDialog(null, R.string.loading);
			webView.setWebViewClient(new WebViewClient() {
				// Returning true after loading the address here keeps each link inside this
				// WebView rather than passing it to another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
				public void onPageFinished(WebView view, String url) {
					dismissDialog();
				}
			});
			webView.loadUrl(url);
		}
	}
}
