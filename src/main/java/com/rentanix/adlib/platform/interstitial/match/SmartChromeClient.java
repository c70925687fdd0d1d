/*
 * Chrome client for the ad's web view that keeps the owning ad view so it can hide that view's
 * progress bar and route pop-up windows back to its openUrl.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SmartChromeClient extends WebChromeClient {
	
	public final AdlibIntersMatchParentSmart owner;
	
	public SmartChromeClient(AdlibIntersMatchParentSmart owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Full progress counts as loaded, duplicating the hide in
		// SmartWebViewClient.onPageFinished.
		if(progress == 100){
			if(owner.progressBar != null)	
				owner.progressBar.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, progress);
	}
	
	
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		// The new WebView is added to no layout; it exists only so PopupWebViewClient can catch
		// its URL. Sending resultMsg hands it back to the requesting page.
		WebView newWebView = new WebView(owner.getContext());
		newWebView.setWebViewClient(new PopupWebViewClient(this));
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}
}
