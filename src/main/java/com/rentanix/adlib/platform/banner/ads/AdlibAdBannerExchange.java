/*
 * Shows one HTML ad in a WebView inside this frame and reports the outcome to the owning banner.
 * loadAd applies the ad's click URL and background color, adds a new WebView hidden and starts a
 * 4-second timeout before loading the HTML. When the page finishes, showAd cancels the timeout and
 * either reveals the WebView and notifies the banner or fails. Every failure path goes through
 * onAdFailed, which calls reset (shared with detachment) and asks the banner for its next ad.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.ads.AdlibAd;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.ref.WeakReference;

public class AdlibAdBannerExchange extends FrameLayout {
	public AdlibAdBanner banner = null;
	/**
	 * Lets the timeout and showAd find the current WebView; reset clears it, so a later check sees
	 * null and fails instead of touching a destroyed view.
	 */
	public WeakReference<NonLeakingWebView> webViewRef = null;
	public Handler handler = null;
	public Context context = null;
	public String zoneId = "";
	public boolean hasBgColor = false;
	/**
	 * Set on the first successful openUrl so banner.clicked() fires once; onResume clears it.
	 */
	public boolean clicked = false;
	public int width = 0;
	public int height = 0;
	public int adSize = 1;
	public class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			AdlibLogger.getInstance().logDebug(PageWebViewClient.class, "[onPageFinished] url:"+url);
			// A finished page is what ends the timeout and decides between showing the ad and
			// failing.
			showAd();
		}
		@Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdlibLogger.getInstance().logDebug(PageWebViewClient.class, "[shouldOverrideUrlLoading] url:"+url);
	    	// Returning true keeps the WebView from navigating, so the ad stays in place; if
	    	// stopLoading throws, the URL is not opened at all.
	    	try { if(view != null) { view.stopLoading(); } } catch (Exception ignore) { return true; } // stop loading

	        try {
	        	// Only a true result from openUrl counts as a click.
	        	if(AdPlatform.getInstance().openUrl(context, url, zoneId, 1, adSize, 1)) {
	        		if(!clicked) {
	        			clicked = true;
	        			banner.clicked();
	        		}
				}
	        } catch (Exception ignore) {}
	        return true;
	    }
	}
	/**
	 * Used by windows created through PopupChromeClient, so window.open targets get the same
	 * openUrl and click handling as in-page links.
	 */
	public class PopupWebViewClient extends WebViewClient {
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	AdlibLogger.getInstance().logDebug(PopupWebViewClient.class, "shouldOverrideUrlLoading - url:" + url);
        	try { if(view != null) { view.stopLoading(); } } catch (Exception ignore) { return true; } // stop loading
            try {
	        	if(AdPlatform.getInstance().openUrl(context, url, zoneId, 1, adSize, 1)) {
	        		if(!clicked) {
	        			clicked = true;
	        			banner.clicked();
	        		}
				}
	        } catch (Exception e) { }
            return true;
        }
	}
	public class PopupChromeClient extends WebChromeClient {
		@Override  
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// The new WebView is handed back through the transport but never added to the
				// layout; its client passes the popup URL to openUrl instead of showing it.
				WebView newWebView = new WebView(AdlibAdBannerExchange.this.getContext());
				newWebView.setWebViewClient(new PopupWebViewClient());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
		}  
	}
	/**
	 * Size-by-type constructor: width and height stay 0, so getWebView falls back to 320x50 dp
	 * unless adSize is HALF_INVENTORY. It also loads a tiled background image.
	 */
	public AdlibAdBannerExchange(AdlibAdBanner adView, Context context, String zoneId, int adSize) {
		super(context);
		this.context = context;
		this.banner = adView;
		this.zoneId = zoneId;
		this.width = 0;
		this.height = 0;
		this.adSize = adSize;
		final LayoutParams fpLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView bgImg = new ImageView(context);
		bgImg.setLayoutParams(fpLp);
		AdPlatform.getInstance().loadImageWithListener(AdlibUrl.BANNER_BG_IMG, bgImg, new ImageLoadingListener() {
			@Override public void onLoadingStarted(final String imageUri, final View view) {}
			@SuppressWarnings("deprecation")
			@Override public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
				// An ad color already applied by loadAd wins, even if the image arrives later.
				if(hasBgColor) return;
				// setBackground exists only from API 16 (JELLY_BEAN); older devices use the
				// deprecated setBackgroundDrawable. Both branches tile the bitmap.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					BitmapDrawable bgd = new BitmapDrawable(getResources(), loadedImage);  
					bgd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT); 
					AdlibAdBannerExchange.this.setBackgroundDrawable(bgd);
				} else {
					BitmapDrawable bgd = new BitmapDrawable(getResources(), loadedImage);  
					bgd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT); 
					AdlibAdBannerExchange.this.setBackground(bgd);
				}
			}
			@Override public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {}
			@Override public void onLoadingCancelled(final String imageUri, final View view) {}
		});
	}
	
	/**
	 * Explicit-size constructor: no background image, and adSize keeps its default of 1.
	 */
	public AdlibAdBannerExchange(AdlibAdBanner adView, Context context, String zoneId, int width, int height) {
		super(context);
		this.context = context;
		this.banner = adView;
		this.zoneId = zoneId;
		this.width = width;
		this.height = height;
	}
	
	private NonLeakingWebView getWebView() {
		NonLeakingWebView webView = new NonLeakingWebView(context);
		int webWidth = 320;
		int webHeight = 50;
		// Both sizes must be positive, e.g. 468 and 60 gives a 468x60 dp view; if either is 0 the
		// 320x50 default stays.
		if(this.width > 0 && this.height > 0) {
			webWidth = this.width;
			webHeight = this.height;
		}
		// Overrides any explicit size.
		if(	adSize == AdlibUrl.HALF_INVENTORY ) {
			webWidth = 300;	
			webHeight = 250;	
		} 
		
		LayoutParams params = new LayoutParams(AdPlatform.getInstance().dpToPx(context, webWidth), AdPlatform.getInstance().dpToPx(context, webHeight));
		params.gravity=Gravity.CENTER;
		webView.setLayoutParams(params);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Needed so window.open in the ad reaches PopupChromeClient.onCreateWindow.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);


		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new PopupChromeClient());
		return webView;
	}
    
	/**
	 * Used by the timeout, load errors and a failed readiness check alike.
	 */
	public final void onAdFailed() {
		reset();
		this.banner.loadNextAd();
	}
	
	public void loadAd(AdlibAd ad) {
		if(!AdPlatform.getInstance().isNetworkConnected(this.context)) {
			onAdFailed();
			return;
		}
		if(ad == null) {
			onAdFailed();
			return;
		}
		
		String clickUrl = ad.getClickUrl();
		if(clickUrl != null && !clickUrl.equals("")) {
			// Taps on the frame outside the page open clickUrl through the same once-only click
			// reporting.
			setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { 
			    	try {
			        	if(AdPlatform.getInstance().openUrl(context, clickUrl, zoneId, 1, adSize, 1)) {
			        		if(!clicked) {
			        			clicked = true;
			        			banner.clicked();
			        		}
						}
			        } catch (Exception ignore) {}

				}
			});
		}
		
		String bgColor = ad.getBackgroundColor();
		if(bgColor != null && !bgColor.equals("")) {
			try {
				// parseColor throws on an unrecognized string; the error is ignored and hasBgColor
				// stays false, so the background image can still apply.
				this.setBackgroundColor(Color.parseColor(bgColor));
				hasBgColor = true;
			} catch (Exception ignore) {}
		}

		String html = ad.getHtml();
		NonLeakingWebView webView = getWebView();
		webViewRef = new WeakReference<NonLeakingWebView>(webView);
		// A null HTML body fails immediately.
		if(webView != null && html != null) {
			this.addView(webView);
			// Stays hidden until showAd confirms the ad is ready; the timeout checks for this
			// visibility.
			webView.setVisibility(INVISIBLE);
			handler = new Handler();
			// give up on the ad if the page has not been shown within the timeout
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					// After 4000 ms the ad fails if the WebView was cleared by reset or is still
					// not visible.
					if(webViewRef == null || 
						webViewRef.get() == null || 
						webViewRef.get().getVisibility() != VISIBLE) {
						AdlibLogger.getInstance().logDebug(getClass(), "Webview loading time is delayed.");
						AdlibAdBannerExchange.this.onAdFailed();
					}
				}
			}, 4000L);
			try { 
				webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
			} catch (Exception e) {
				onAdFailed();
			}
		} else {
			onAdFailed();
		}
	}
	
	public void reset() {
		if(handler != null) {
			// Drops the pending timeout so it cannot fail an ad that was already reset or shown.
			handler.removeCallbacksAndMessages(null); 
			handler = null;
		}
		// Stops and destroys the WebView; errors are ignored so reset always goes on to clear
		// state.
		try { if(webViewRef != null && webViewRef.get() != null) { webViewRef.get().stopLoading(); AdPlatform.getInstance().destroyView(webViewRef.get()); } } catch (Exception ignore){}
		try { if(webViewRef != null) { webViewRef.clear(); webViewRef = null; } } catch (Exception ignore){}
		// Also removes the WebView that loadAd added.
		this.removeAllViews();
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Cancels the timeout and destroys the WebView whenever the view leaves the window.
		reset();
		super.onDetachedFromWindow();
	}
	
	public void onPause() {}
	public void onResume() {
		// Lets the next successful click be reported to the banner again.
		clicked = false;
	}
	
	public final void showAd() {
		// Cancelled first so the timeout cannot fire after this decision.
		if(handler != null) {
			handler.removeCallbacksAndMessages(null); 
			handler = null;
		}
		if(webViewRef == null || webViewRef.get() == null) {
			onAdFailed();
		} else if(AdPlatform.getInstance().checkAdReady(this, this.banner) ) {
			webViewRef.get().setVisibility(View.VISIBLE);
			this.banner.onExchangeResult(1);
			this.banner.onExchangeReady(this);
		} else {
			onAdFailed();
		}
	}

}
