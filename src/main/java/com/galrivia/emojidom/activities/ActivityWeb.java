package com.galrivia.emojidom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrivia.emojidom.R;

/**
 * Shows the web page of the extra {@link #URL_TO_OPEN_KEY} (the FAQ)
 */
public class ActivityWeb extends AppCompatActivity {

    public static final String URL_TO_OPEN_KEY = "urlToOpenKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = (WebView) findViewById(R.id.webView);
        // links of the page open in the same view
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL_TO_OPEN_KEY));
    }
}
