/*
 * Shows the bundled SystemHelp.html asset in a WebView with JavaScript turned on; links on that
 * page go through HelpWebViewClient.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SystemHelp extends Activity {
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl("file:///android_asset/SystemHelp.html");
        setContentView(webView);
        // The client is set after loadUrl and handles navigation from the loaded page.
        webView.setWebViewClient(new HelpWebViewClient(this));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Passes every key to the default Activity handling.
        return super.onKeyDown(keyCode, event);
    } 
}
