/*
 * Shows the bundled privacy policy HTML from the app's assets in a WebView with JavaScript
 * enabled.
 */
package com.telbevan.screenedgelighthemeapp;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_privacy);
        WebView webView = findViewById(R.id.webPrivacy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/ExampleStudio_Privacy_Policy.html");
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed, so the back icon behaves the same as the system back
                // key.
                PrivacyPage.this.onBackPressed();
            }
        });
    }
}
