/*
 * Handles navigation inside the popup WebViews that ExchangeChromeClient.onCreateWindow creates.
 * Each URL is stopped, opened through AdPlatform.openUrl with the exchange's context and slot id,
 * and reported to its click listener, the same way ExchangeWebViewClient handles links in the main
 * creative.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

public class PopupWebViewClient extends WebViewClient {
	public final ExchangeChromeClient chromeClient;

    public PopupWebViewClient(ExchangeChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdlibLogger.getInstance().logInfo(PopupWebViewClient.class, "shouldOverrideUrlLoading - url:"+url);

        if (view != null) {
            try {
                view.stopLoading();
            } catch (Exception ignore) {
                return true;
            }
        }
        try {
			AdPlatform.getInstance ().openUrl (
				AdlibAdInterstitialExchange.getAppContext(chromeClient.exchange), url, AdlibAdInterstitialExchange
							.getSlotId(chromeClient.exchange),
					1, 2, 1);
            if (AdlibAdInterstitialExchange.getAdClickListener (chromeClient.exchange) != null) {
                AdlibAdInterstitialExchange.getAdClickListener (chromeClient.exchange).onClick(chromeClient.exchange);
            }
        } catch (Exception ignore) {}

        // Always returns true, so the popup WebView never loads the URL itself; if stopLoading or
        // openUrl throws, the click is simply dropped.
        return true;
    }

}
