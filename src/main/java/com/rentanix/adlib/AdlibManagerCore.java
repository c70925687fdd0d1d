package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.AdlibLogger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Base of the managers: keeps the key, the context and the settings, and rotates the scheduled
 * ads through the ads container while the manager is resumed.
 */
public abstract class AdlibManagerCore {

	public enum AdlibAnimationType {
		NONE,
		SLIDE_LEFT_TO_RIGHT,
		SLIDE_RIGHT_TO_LEFT,
		ROTATE
	}

	/**
	 * One entry of the rotation: the platform id and how many seconds its ad stays.
	 */
	public static class ScheduleItem {
		/**
		 * sec is both the longest wait for the item's result and how long its ad stays once shown.
		 */
		public final String aid;
		public final int sec;

		public ScheduleItem(String aid, int sec) {
			this.aid = aid;
			this.sec = sec;
		}
	}

	public String adlibKey = null;
	public Context context = null;
	public boolean settingsReady = false;
	public boolean settingsParsed = false;
	public boolean paused = false;
	public boolean testMode = false;

	public Handler statusHandler = null;
	public Handler preloadHandler = null;
	public Thread preloadThread = null;

	public AdlibAdViewContainer adViewContainer = null;
	public ArrayList<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
	/**
	 * The aid of the ad the container shows ("-100" while none has shown), when it was loaded and
	 * for how many seconds it stays.
	 */
	public String adId = "-100";
	public long lastLoadTime = 0;
	public int shownSec = 0;
	public int loadCount = 0;
	public int failCount = 0;
	/**
	 * The result of the item being loaded: 0 while loading, 1 shown, -1 failed.
	 */
	public volatile int adResult = 0;

	public AdConfig config = new AdConfig();
	public int coolTime = 0;
	public int impressionMode = 1;
	public AdlibAnimationType animationType = AdlibAnimationType.NONE;

	public String getAdlibKey() {
		return adlibKey;
	}

	public void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	/**
	 * The manager's start: attaches it to the platform, which starts its services once.
	 */
	public void onCreate(Context context) {
		// The context is set before attach and load, which may read it.
		this.context = context;
		AdPlatform.getInstance().attach(this, context);
		attachContext(context);
	}

	public void attachContext(Context context) {
		load(context);
	}

	public void load(Context context) {
	}

	public abstract void onPause(Context context);

	public abstract void onResume(Context context);

	public abstract void onResume(Context context, Handler handler);

	public abstract void onDestroy(Context context);

	/**
	 * Hands the ads container that shows the rotation to this manager.
	 */
	public void setAdsContainer(AdlibAdViewContainer container) {
		this.adViewContainer = container;
	}

	/**
	 * Fills scheduleItems for the rotation; the managers with their own schedule override it.
	 */
	public void reset() {
		parseSettings();
	}

	/**
	 * The default does nothing, so scheduleItems stays as it is.
	 */
	public void parseSettings() {
	}

	public void parseSettingsArray() {
	}

	public void startPreload() {
	}

	public void startPreloadThread() {
		startPreload();
	}

	public void stop() {
		pausePreloadThread();
	}

	/**
	 * Takes the config's "xschedule" JSON.
	 */
	public void setSchedule(String schedule) {
		applySettingsJson(schedule);
	}

	public void applySettingsJson(String result) {
		// The base only marks the settings ready; it does not read the JSON.
		settingsReady = true;
	}

	public void setConfig(AdConfig config) {
		this.config = config;
	}

	public AdConfig getConfig() {
		return config;
	}

	public int getInventoryType() {
		return AdlibUrl.BANNER_INVENTORY;
	}

	public boolean isInterstitial() {
		return getInventoryType() == AdlibUrl.INTERSTITIAL_INVENTORY;
	}

	public AdlibAnimationType getAnimationType() {
		return animationType;
	}

	public void setCoolTime(int coolTime) {
		this.coolTime = coolTime;
	}

	public void setAdlibTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public int getImpressionMode() {
		return impressionMode;
	}

	/**
	 * True when the stored "sch" asks for optimization ("optimization": "Y").
	 */
	public boolean isOptimized() {
		// A missing or unparseable stored "sch", or a missing key, gives false. Impression mode 2
		// reads "hoptimization".
		try {
			JSONObject sch = new JSONObject(AdPlatform.getInstance().loadStoredString(context, "sch", adlibKey));
			return sch.getString(getImpressionMode() == 2 ? "hoptimization" : "optimization").equals("Y");
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isStartReady() {
		return settingsReady;
	}

	public void onStartNotReady() {
		AdlibLogger.getInstance().logWarning(getClass(), "The start interstitial is skipped: the settings are not ready.");
	}

	/**
	 * Stops the rotation; the ad on show stays in the container.
	 */
	public void pausePreloadThread() {
		// The field is cleared before the interrupt. A thread that is not sleeping or waiting then
		// also ends at its next while check, and onScheduleResult stops notifying it.
		Thread thread = preloadThread;
		preloadThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Pauses the ads in the container.
	 */
	public void releaseResources() {
		for (SubAdlibAdViewCore ad : getAds()) {
			ad.onPause();
		}
	}

	/**
	 * Resumes the ads in the container and gives every schedule item a new try.
	 */
	public void resetPreloadState() {
		// With failCount at 0, the next run of failures starts again from the first
		// NETWORK_INTERVAL step.
		failCount = 0;
		for (SubAdlibAdViewCore ad : getAds()) {
			ad.onResume();
		}
	}

	/**
	 * Ends the rotation and empties the ads container.
	 */
	public void destroyAdsContainer() {
		pausePreloadThread();
		for (SubAdlibAdViewCore ad : getAds()) {
			ad.onDestroy();
		}
		if (adViewContainer != null) {
			adViewContainer.removeAllViews();
		}
		// lastLoadTime 0 makes the next PreloadThread skip the wait for the rest of a kept ad.
		adId = "-100";
		lastLoadTime = 0;
	}

	/**
	 * The ad views in the ads container.
	 */
	public ArrayList<SubAdlibAdViewCore> getAds() {
		ArrayList<SubAdlibAdViewCore> ads = new ArrayList<SubAdlibAdViewCore>();
		// A null container gives an empty list, so the pause, resume and destroy loops do nothing.
		for (int i = 0; adViewContainer != null && i < adViewContainer.getChildCount(); i++) {
			View v = adViewContainer.getChildAt(i);
			if (v instanceof SubAdlibAdViewCore) {
				ads.add((SubAdlibAdViewCore) v);
			}
		}
		return ads;
	}

	/**
	 * Places the item's ad in the ads container (main thread): "7" and "711" are the library's
	 * own banner, any other aid the class that AdlibConfig binds to it.
	 */
	public void loadScheduleItem(final ScheduleItem item) {
		SubAdlibAdViewCore view = null;
		try {
			if (item.aid.equals("7") || item.aid.equals("711")) {
				view = new AdlibAdBanner(context, this, testMode);
			} else {
				String className = AdlibConfig.getInstance().getClassName(item.aid);
				if (!className.equals("")) {
					// The bound class must extend SubAdlibAdViewCore and have a public (Context)
					// constructor. Otherwise the exception is logged, view stays null and the item
					// counts as failed.
					view = (SubAdlibAdViewCore) Class.forName(className).getConstructor(Context.class).newInstance(context);
				}
			}
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(getClass(), e);
		}

		// Reported at once, so the preload thread stops waiting now instead of after item.sec.
		if (view == null || adViewContainer == null) {
			onScheduleResult(item, view, -1);
			return;
		}

		// Set before addView and query, so a result that query reports straight away is still
		// heard.
		view.adHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onScheduleResult(item, (View) msg.obj, msg.what);
			}
		};
		adViewContainer.addView(view);
		view.query();
	}

	/**
	 * An ad that arrived replaces the one on show; a failed one is dropped. The status handler
	 * hears each result with the item's aid.
	 */
	public void onScheduleResult(ScheduleItem item, View view, int what) {
		// Other values (AD_SDK_LOADING, 2 for a click) only reach statusHandler and do not wake
		// the preload thread.
		if (what == 1) {
			adId = item.aid;
			lastLoadTime = new Date().getTime();
			shownSec = item.sec;
			failCount = 0;
			for (SubAdlibAdViewCore ad : getAds()) {
				if (ad != view) {
					ad.onDestroy();
				}
			}
			if (adViewContainer != null) {
				AdPlatform.getInstance().removeOtherViews(view, adViewContainer);
			}
		} else if (what == -1) {
			failCount++;
			// view is null when the item had no view.
			if (view instanceof SubAdlibAdViewCore) {
				((SubAdlibAdViewCore) view).onDestroy();
			}
			AdPlatform.getInstance().destroyView(view);
		}

		if (statusHandler != null) {
			// obj is the item's aid, not the view.
			statusHandler.sendMessage(Message.obtain(statusHandler, what, item.aid));
		}

		// Read once, so the monitor taken here is the same thread object that is waiting, even if
		// pausePreloadThread clears the field meanwhile.
		Thread thread = preloadThread;
		if (thread != null && (what == 1 || what == -1)) {
			synchronized (thread) {
				adResult = what;
				thread.notifyAll();
			}
		}
	}

	/**
	 * Walks scheduleItems while the manager is resumed. Each item's ad is kept for its seconds;
	 * after a failure the next item is tried at once, and once every item failed in a row the
	 * rotation waits AdlibUrl.NETWORK_INTERVAL seconds.
	 */
	public class PreloadThread extends Thread {

		@Override
		public void run() {
			final Handler main = new Handler(Looper.getMainLooper());
			try {
				// An own ad kept over a pause stays for the rest of its seconds.
				long left = lastLoadTime + shownSec * 1000L - new Date().getTime();
				// Example: an ad loaded at 1000 ms with sec 30, resumed at 21000 ms, gives left =
				// 1000 + 30000 - 21000 = 10000 ms.
				if (lastLoadTime > 0 && left > 0) {
					sleep(left);
				}

				// Ends when pausePreloadThread clears the field or a newer thread replaces it.
				while (preloadThread == this) {
					// Settings are parsed again before each item, so schedule changes apply from
					// the next item.
					reset();

					final ScheduleItem item;
					synchronized (AdlibManagerCore.this) {
						if (scheduleItems.isEmpty()) {
							item = null;
						} else {
							// Example: with 3 items, loadCount 0, 1, 2, 3 picks items 0, 1, 2, 0.
							item = scheduleItems.get(loadCount % scheduleItems.size());
							loadCount++;
						}
					}
					if (item == null) {
						// no settings yet
						sleep(1000);
						continue;
					}

					// The post happens while this thread's monitor is held, and onScheduleResult
					// needs that monitor to notify. So a result can only arrive once wait has
					// released it, and none is lost.
					synchronized (this) {
						adResult = 0;
						main.post(new Runnable() {
							@Override
							public void run() {
								loadScheduleItem(item);
							}
						});
						// A timeout leaves adResult at 0. No extra wait follows unless failCount
						// already covers every item.
						wait(item.sec * 1000L);
					}

					if (adResult == 1) {
						// The ad stays sec seconds from its arrival. Example: a result after 2 s
						// with sec 30 makes a 32 s round.
						sleep(item.sec * 1000L);
					} else if (failCount >= scheduleItems.size()) {
						// Example: with 3 items, failCount 3 gives round 1 and
						// NETWORK_INTERVAL[0], and failCount 7 gives round 2. The round is capped
						// at the last entry and is at least 1 here.
						int round = Math.min(failCount / scheduleItems.size(), AdlibUrl.NETWORK_INTERVAL.length);
						sleep(AdlibUrl.NETWORK_INTERVAL[round - 1] * 1000L);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
