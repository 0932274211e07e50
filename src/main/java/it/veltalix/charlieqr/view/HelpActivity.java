/*
 * Shows a web page whose URL comes from the "INTENT_EXTRA_WEB" extra; the WebViewClient keeps link
 * navigation inside this WebView.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.veltalix.charlieqr.R;

/**
 * The Help activity class.
 *
 */
public class HelpActivity extends Activity
{
	 @Override
    protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
		 	setContentView(R.layout.activity_help);
		 	WebView mWebView = findViewById(R.id.webview);
		 	Intent in = getIntent();
		 	String url = in.getStringExtra("INTENT_EXTRA_WEB");
		 	mWebView.setWebViewClient(new WebViewClient());
		 	mWebView.loadUrl(url);
	}
}
