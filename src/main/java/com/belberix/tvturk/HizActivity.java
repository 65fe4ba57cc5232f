/*
 * Loads a fixed web page into the layout's WebView when the activity opens, without changing any
 * of the view's settings.
 */
package com.belberix.tvturk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class HizActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hiz);

        final WebView web = (WebView) findViewById(R.id.webView);
        web.loadUrl("https://fast.com/");
    }
}
