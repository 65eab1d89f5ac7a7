/*
 * Shows a web page full screen with JavaScript on and a transparent background. It picks the TV or
 * phone theme by the same feature check as the main screen. Back steps through the page history
 * before it closes the activity.
 */
package com.zallaria.androidambiapp.common.views;

import app.ui.listeners.WebUrlClient;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zallaria.androidambiapp.R;

public class WebActivity extends Activity {

	public WebView webView;

	@Override
    public final void onBackPressed() {
        // Back walks the WebView history first. Only when no earlier page exists does it finish.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate, so the layout inflated next uses it.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || 
			getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            setTheme(R.style.AppTheme_NoActionBar_Leanback);
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
        }
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_view);

		webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A transparent background lets the themed window show behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("https://vendor.example");
		webView.setWebViewClient(new WebUrlClient());
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

}
