/*
 * Shows a titled page from the EXTRA_WEBMSG_TITLE and EXTRA_WEBMSG_URL extras, with JavaScript
 * off, and keeps the view on that one address. The OK button and Back both finish with RESULT_OK,
 * so the caller cannot tell them apart.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.veltalix.charlieqr.R;

public class WebMessageActivity extends Activity {

    /**
     * Kept so the WebViewClient can compare each navigation against the first address.
     */
    private String url;

    public void actionOk(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webmessage);

        String title = getIntent().getStringExtra("EXTRA_WEBMSG_TITLE");
        url = getIntent().getStringExtra("EXTRA_WEBMSG_URL");
        TextView titleText = findViewById(R.id.txt_webmsg_title);
        WebView webView = findViewById(R.id.web_webmsg);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                String clearNewUrl = newUrl;
                // One trailing slash is dropped, so "…/page/" matches a url of "…/page".
                if (newUrl.endsWith("/")) {
                    clearNewUrl = newUrl.substring(0, newUrl.length() - 1);
                }
                // Returning false lets the WebView load only the original address; any other link
                // returns true and is not loaded here.
                return !clearNewUrl.equals(url);
            }
        });
        titleText.setText(title);
        webView.loadUrl(url);
    }

}
