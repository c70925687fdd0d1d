package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONObject;

/**
 * Fetches a dynamic (image) ad of a type (1 banner, 2 interstitial, 3 full) and size, and shows it
 * in an AdlibImageAdView.
 */
public class DynamicAdLoader {

	public Context context;
	public AdlibManagerCore manager;
	public int type;
	public int width;
	public int height;
	public boolean optimized;

	public DynamicAdLoader(Context context, AdlibManagerCore manager, int type, int width, int height, boolean optimized) {
		this.context = context;
		this.manager = manager;
		this.type = type;
		this.width = width;
		this.height = height;
		this.optimized = optimized;
	}

	/**
	 * The handler gets 1 with an AdlibImageAdView that shows the ad, or -1 with the reason.
	 */
	public void load(final Handler handler) {
		// Messages come back on the looper of the thread that calls load, and the view is built
		// there.
		request(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					JSONObject json = (JSONObject) msg.obj;
					AdlibImageAdView view = new AdlibImageAdView(context, manager.getAdlibKey());
					// The ad's bgcolor, or null when it has none, is set before the ad is bound.
					view.setBgColor(json.optJSONObject("ad").optString("bgcolor", null));
					view.bindAd(json);
					handler.sendMessage(Message.obtain(handler, 1, view));
				} else {
					// obj passes the request's failure reason on unchanged.
					handler.sendMessage(Message.obtain(handler, -1, msg.obj));
				}
			}
		});
	}

	/**
	 * Fills the view with the ad and tells the listener.
	 */
	public void load(final AdlibImageAdView view, final AdlibAdListener listener) {
		request(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					view.bindAd((JSONObject) msg.obj);
					// The listener is optional. The view is filled before the listener hears of
					// it.
					if (listener != null) listener.onReceiveAd();
				} else {
					if (listener != null) listener.onFailedToReceiveAd();
				}
			}
		});
	}

	/**
	 * Same parameters as the other ad requests, plus opt=1 when optimized and opt=0 otherwise.
	 */
	public void request(Handler handler) {
		AdPlatform.getInstance().requestAd(AdPlatform.getInstance().getConfig().smartRequestUrl,
				AdPlatform.getInstance().buildAdParams(context, manager.getAdlibKey(), type, width, height)
						.appendQueryParameter("opt", optimized ? "1" : "0"),
				handler);
	}
}
