/*
 * WebChromeClient for the HTML creative built in AdlibAdInterstitialExchange. It hides the shared
 * progress bar once loading reaches 100% and answers new-window requests with a fresh WebView.
 * That WebView's PopupWebViewClient forwards the popup's navigation to AdPlatform.openUrl.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ExchangeChromeClient extends WebChromeClient {
	public final AdlibAdInterstitialExchange exchange;

	public ExchangeChromeClient(AdlibAdInterstitialExchange exchange) {
		this.exchange = exchange;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {

		if (newProgress == 100) {
			if (AdlibAdInterstitialExchange.getProgressBar (exchange) != null)
				AdlibAdInterstitialExchange.getProgressBar (exchange).setVisibility(View.GONE);
		}

		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

		WebView newWebView = new WebView(exchange.getContext());
		newWebView.setWebViewClient(new PopupWebViewClient(this));
		// The transport hands the new WebView back to the requesting page, and sending the message
		// completes the window creation.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();

		return true;
	}
}
