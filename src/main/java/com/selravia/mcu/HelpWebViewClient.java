/*
 * WebView client for the help screen that loads each clicked link inside the same view rather than
 * passing it to another app.
 */
package com.selravia.mcu;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {
	final SystemHelp helpActivity;
	
	HelpWebViewClient(SystemHelp helpActivity){
		this.helpActivity=helpActivity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

}
