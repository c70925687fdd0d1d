package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that lets go of its clients and child views when it is destroyed, so that nothing it
 * held keeps its screen alive.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}

	@Override
	public void destroy() {
		// A plain client replaces the app's own, so the old client and what it references are let
		// go.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(null);
		removeAllViews();
		// Clients and children are dropped while the view can still take the calls.
		super.destroy();
	}
}
