/*
 * Handles pop-up windows opened by the ad's HTML: SmartChromeClient.onCreateWindow gives each new
 * WebView this client, and chromeClient leads back to the owning ad view.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentanix.adlib.util.AdlibLogger;

public class PopupWebViewClient extends WebViewClient {
	
	public final SmartChromeClient chromeClient;
	
	public PopupWebViewClient(SmartChromeClient chromeClient) {
		super();
		this.chromeClient = chromeClient;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdlibLogger.getInstance().logDebug(PopupWebViewClient.class,
				"shouldOverrideUrlLoading - url:" + url);

		// The pop-up never loads anything itself; each URL is stopped and passed to the owner's
		// openUrl, and returning true tells WebView the load is handled.
		try {
			if( view != null ) {
				view.stopLoading();
			}
			chromeClient.owner.openUrl(url);
		} catch (Exception e) {

		}

		return true;
	}
}
