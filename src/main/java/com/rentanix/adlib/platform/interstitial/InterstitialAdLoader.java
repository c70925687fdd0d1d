package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;

import java.util.Date;

import org.json.JSONObject;

/**
 * Asks the ad server for an interstitial. Success sends 1 with
 * {"adMode": 21, "adData": the ad, "adDate": ms when received}; failure sends -1 with the reason.
 */
public class InterstitialAdLoader {

	public Context context;
	public AdlibManagerCore manager;
	/**
	 * The ad is shown as a view in the app (true) or in AdlibDialogActivity; landScape asks for a
	 * landscape ad; isRefresh marks the cache refresh of the interstitial timer.
	 */
	public boolean isView;
	public boolean landScape;
	public boolean isRefresh;

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean isView, boolean landScape, boolean isRefresh) {
		this.context = context;
		this.manager = manager;
		this.isView = isView;
		this.landScape = landScape;
		this.isRefresh = isRefresh;
	}

	public void load(Handler handler) {
		load(handler, 0, 0);
	}

	public void load(final Handler handler, int width, int height) {
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					try {
						JSONObject result = new JSONObject();
						result.put("adMode", AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD);
						// A response without "ad" throws and falls through to -1, with the raw
						// response as obj.
						result.put("adData", ((JSONObject) msg.obj).getJSONObject("ad"));
						// Wall-clock ms, so a later age check must compare it with the current
						// Date.
						result.put("adDate", new Date().getTime());
						handler.sendMessage(Message.obtain(handler, 1, result));
						// Without this return the failure message below would also be sent.
						return;
					} catch (Exception e) {
					}
				}
				handler.sendMessage(Message.obtain(handler, -1, msg.obj));
			}
		};

		// ls=1 asks for a landscape ad and ls=0 for portrait. isView and isRefresh are not sent.
		AdPlatform.getInstance().requestAd(AdPlatform.getInstance().getConfig().smartRequestUrl,
				AdPlatform.getInstance().buildAdParams(context, manager.getAdlibKey(), AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD, width, height)
						.appendQueryParameter("ls", landScape ? "1" : "0"),
				h);
	}
}
