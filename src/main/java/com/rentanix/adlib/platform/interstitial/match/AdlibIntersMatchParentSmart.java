/*
 * Shows one full-size interstitial ad inside a RelativeLayout. loadAd turns the JSON result into
 * an AdlibAd, adds either a web view for HTML or an image view, and layers a centred progress bar
 * over it. Every click, followed link or pop-up window from the ad ends in openUrl, which hands
 * the URL to AdPlatform and then posts message 2 to the handler given to setIntersHandler. The
 * progress bar is shown only for HTML, and the web and chrome clients hide it once loading ends.
 * releaseViews, shared by onDestroy and onDetachedFromWindow, stops and destroys whichever content
 * view exists and clears its field.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rentanix.adlib.ads.AdlibAd;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

import org.json.JSONObject;

public class AdlibIntersMatchParentSmart extends RelativeLayout{
	
	/**
	 * Passed to AdPlatform.openUrl with every click so the click is tied to this slot.
	 */
	public String slotId = null;
	public AdlibAd ad;
	public AdlibExIntersImageView imageView;
	public NonLeakingWebView webView;
	public ProgressBar progressBar = null;
	/**
	 * Receives message 2 after each openUrl; while it is null, clicks still open the URL but
	 * nothing is notified.
	 */
	public Handler handler = null;

	public AdlibIntersMatchParentSmart(Context context, String slotId){
		super(context);
		this.slotId = slotId;
	}
	
	private AdlibExIntersImageView getImageView() {
		// Reads ad, so it is only valid after loadAd has assigned it.
		AdlibExIntersImageView imageView = new AdlibExIntersImageView(getContext(), ad);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		
		// Black stays unless the ad carries a colour string; Color.parseColor throws on a
		// malformed one, and loadAd's catch then returns false.
		if(ad.getBackgroundColor() != null)
			imageView.setBackgroundColor(Color.parseColor(ad.getBackgroundColor()));
		
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String clickUrl = ad.getClickUrl();
				
				// A null or empty click URL leaves the image with no click effect.
				if(ad != null && clickUrl != null && !clickUrl.equals(""))
					openUrl(clickUrl);
			}
		});
		
		return imageView;
	}
	
	private NonLeakingWebView getWebView() {
		NonLeakingWebView wv = new NonLeakingWebView(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		wv.setLayoutParams(layoutParams);
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled( false );
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		// Lets the ad's page open windows; each request reaches SmartChromeClient.onCreateWindow,
		// which routes the pop-up's URL to openUrl.
		wv.getSettings().setSupportMultipleWindows(true);
		// The setter exists only from API 21, hence the version gate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		// These two setters exist from API 16; older devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
			wv.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		wv.setWebViewClient(new SmartWebViewClient());
		wv.setWebChromeClient(new SmartChromeClient(this));
		
		return wv;
	}
	
	public void onResume(){
	}

	public void onPause(){
	}

	/**
	 * Unlike detaching, which only hides the progress bar, destruction also passes the bar to
	 * AdPlatform.destroyView.
	 */
	public void onDestroy(){
		
		releaseViews();
		AdPlatform.getInstance().destroyView(progressBar);
		
	}
	
	@Override
	public void onDetachedFromWindow() {

		// Clears both content-view fields, so content is shown again only after another loadAd.
		releaseViews();
		
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Parses the JSON ad, adds its web view (type 0, HTML) or image view and a centred progress
	 * bar, and starts loading the content. Returns false if result is not a JSONObject or if
	 * parsing or view setup throws.
	 */
	public boolean loadAd(Object result)
	{
		try {
			ad = new AdlibAd((JSONObject)result);
			
			if(ad.getType() == 0) {
				webView = getWebView();
				addView(webView);
			} else {
				imageView = getImageView();
				addView(imageView);
			}
			
			progressBar = new ProgressBar(getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progressBar.setLayoutParams(lp);
			progressBar.setVisibility(View.INVISIBLE);
			
			addView(progressBar);
			
			// The progress bar shows while the HTML loads; the web view's clients hide it.
			if(webView != null) {
				progressBar.setVisibility(View.VISIBLE);
				webView.loadDataWithBaseURL("", ad.getHtml(), "text/html", "utf-8", null);
			} else {
				imageView.loadImage(new InterstitialImageListener());
			}
			
			// ad is non-null once its constructor returns, so reaching this line yields true;
			// whether the HTML or image actually loads is not reflected here.
			return ad != null;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	public void setDialog(boolean dialog){
	}

	public void setIntersHandler(Handler handler){
		this.handler = handler;
	}

	public final void releaseViews()
	{
		try{
			// Stopping first halts any pending page load before destroyView; nulling each field
			// makes a second call a no-op.
			if(webView!=null){
				webView.stopLoading();
				AdPlatform.getInstance().destroyView(webView);
				webView = null;
			}
			if(imageView!=null){
				AdPlatform.getInstance().cancelImage(imageView);
				AdPlatform.getInstance().destroyView(imageView);
				imageView = null;
			}
		}catch(Exception e){
		}
	}

	public final void openUrl(String clickUrl)
	{
		AdPlatform.getInstance().openUrl(getContext(), clickUrl, slotId, 1, 2, 1);
		
		if(handler != null){
			handler.sendEmptyMessage(2);
		}
	}

	
	public class SmartWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			
			AdlibLogger.getInstance().logDebug(SmartWebViewClient.class, "[onPageFinished] url:" + url);

			// One of two places that hide the bar; SmartChromeClient also hides it at progress
			// 100, whichever happens first.
			if(progressBar != null)		
				progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdlibLogger.getInstance().logInfo(SmartWebViewClient.class, "[shouldOverrideUrlLoading] url:" + url);

			// Returning true cancels the web view's own navigation, so every link leaves through
			// openUrl instead of replacing the ad; an exception from openUrl is swallowed and true
			// is still returned.
			try{
				if(view != null){
					view.stopLoading();
				}
				
				openUrl(url);
					
			}catch(Exception e){
				
			}
				
			return true;
		}

	}
	
	
}
