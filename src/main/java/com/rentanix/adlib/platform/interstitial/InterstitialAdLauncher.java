/*
 * Requests one interstitial through InterstitialAdLoader and, when the answer arrives, packs its
 * adMode and adData with this launcher's flags into an intent for AdlibDialogActivity. The
 * optional handler then gets 1 if the activity was started and -1 otherwise, with getSource() in
 * obj. show() puts a once-a-day gate in front of launch.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;

import org.json.JSONObject;

/**
 * Loads one interstitial and shows it in AdlibDialogActivity. The handler gets 1 when it shows
 * and -1 when it does not, with the source ("ADLIBr", or "HOUSE" for the house ads) in obj.
 */
public class InterstitialAdLauncher {

	public Context context;
	public AdlibManagerCore manager;
	public boolean isHouse;
	public boolean isStart;

	public InterstitialAdLauncher(Context context, AdlibManagerCore manager, boolean isHouse, boolean isStart) {
		this.context = context;
		this.manager = manager;
		this.isHouse = isHouse;
		this.isStart = isStart;
	}

	public String getSource() {
		return isHouse ? "HOUSE" : "ADLIBr";
	}

	public void launch(final Handler handler, final boolean isFull, boolean landScape) {
		launch(handler, isFull, landScape, null);
	}

	/**
	 * The start interstitial, shown once a day when the daily limit is on.
	 */
	public void show(String position) {
		AdlibManager am = (AdlibManager) manager;
		// When today's display is not allowed, the first ad is still marked as used, and nothing
		// is requested.
		if (!am.isDisplayAllowedToday()) {
			am.notifyFirstAdUsed();
			return;
		}
		// No handler is passed, so the outcome is reported nowhere; the ad is full-screen and
		// portrait.
		launch(null, true, false, position);
	}

	public void launch(final Handler handler, final boolean isFull, boolean landScape, final String position) {
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean shown = false;
				if (msg.what == 1) {
					try {
						JSONObject jo = (JSONObject) msg.obj;

						Bundle b = new Bundle();
						b.putString("type", "interstitial");
						b.putBoolean("isFull", isFull);
						b.putBoolean("isHouse", isHouse);
						b.putString("position", position);
						b.putString("amc", manager.toString());
						b.putBoolean("preload", false);
						b.putString("mediaKey", manager.getAdlibKey());
						// getInt and getJSONObject throw on a missing key, and the catch then
						// leaves shown false, so the handler gets -1 and no activity is started.
						b.putInt("adMode", jo.getInt("adMode"));
						b.putString("data", jo.getJSONObject("adData").toString());

						Intent intent = new Intent(context, AdlibDialogActivity.class);
						intent.putExtras(b);
						context.startActivity(intent);
						shown = true;
					} catch (Exception e) {
					}
				}
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, shown ? 1 : -1, getSource()));
				}
			}
		};
		// The loader is built with isView and isRefresh false and asks for width and height 0;
		// isStart plays no part in the request.
		new InterstitialAdLoader(context, manager, false, landScape, false).load(h);
	}
}
