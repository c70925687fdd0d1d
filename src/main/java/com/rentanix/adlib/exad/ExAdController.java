/*
 * Fetches one exchange ad of a given size and reports it to the listener. Each controller adds
 * itself to ExadManager.controllers when built and removes itself in destroy. loadAd builds the
 * request parameters through AdPlatform and sends them with a main-looper handler. A reply with
 * what 1 hands its "ad" object to onAdsLoaded, and any other reply passes arg1 to onError. A reply
 * without an "ad" object gives DATA_ERROR.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;

/**
 * Fetches one exchange (HTML) ad of a size from the ad server and tells the listener. The test
 * mode asks the config's demo URL instead of its request URL.
 */
public class ExAdController {

	public Context context;
	/**
	 * 0 banner, 1 interstitial.
	 */
	public int adType = 0;
	public boolean testMode = false;
	public ExAdListener listener = null;
	public String adlibKey = null;
	public Handler handler = null;

	public ExAdController(Context context) {
		this.context = context;
		ExadManager.getInstance().controllers.add(this);
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setListener(ExAdListener listener) {
		this.listener = listener;
	}

	public void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	public void loadBannerAd() {
		loadAd(320, 50);
	}

	public void loadInterstitialAd() {
		loadAd(300, 250);
	}

	public void loadAd(int width, int height) {
		AdConfig config = AdPlatform.getInstance().getConfig();
		// adType 0 keeps REQ_BANNER_EXCHANGE_AD; adType 1 gives the code one above it.
		Uri.Builder params = AdPlatform.getInstance().buildAdParams(context, adlibKey, AdlibUrl.REQ_BANNER_EXCHANGE_AD + adType, width, height);

		// Each loadAd replaces this field, so destroy clears only the latest handler.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Checked when the reply is delivered, so a reply that comes after destroy reaches
				// no listener.
				if (listener == null) return;
				try {
					if (msg.what == 1) {
						listener.onAdsLoaded(((org.json.JSONObject) msg.obj).getJSONObject("ad"));
					} else {
						listener.onError(msg.arg1);
					}
				} catch (Exception e) {
					listener.onError(AdlibUrl.DATA_ERROR);
				}
			}
		};
		AdPlatform.getInstance().requestAd(testMode ? config.smartDemoUrl : config.smartRequestUrl, params, handler);
	}

	public void destroy() {
		listener = null;
		if (handler != null) {
			// Drops replies already queued on the main looper.
			handler.removeCallbacksAndMessages(null);
		}
		ExadManager.getInstance().controllers.remove(this);
	}
}
