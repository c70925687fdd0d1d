/*
 * Coordinates ad loading and display for one key on top of AdlibManagerCore. Settings JSON arrives
 * through applySettingsJson and is stored under "sch" and "isch". That stored data then drives
 * three flows: the banner schedule parsed into scheduleItems, the interstitial fallback walk in
 * loadNextInterstitial, and the dynamic-ad schedules walked by loadScheduledAd. Interstitials can
 * also be preloaded into preloadedAd, optionally refreshed by a Timer, and shown through
 * AdlibDialogActivity; cached ad JSON has a 600000 ms lifetime. Lifecycle calls (attachContext,
 * onPause, onResume, onDestroy) set and clear the shared context and start or stop the timers, and
 * results reach callers as Handler messages with what 1 for success and -1 for failure.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.dlg.AdlibDialogItem;
import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLauncher;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLoader;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * Adlib 광고를 관리하는 클래스
  * 스케줄링, 상태 관리등을 담당합니다. */
public class AdlibManager extends AdlibManagerCore
{
	/**
	 * Cached interstitial response; the code reads its "adMode", "adData" and "adDate" keys, where
	 * adDate is a millisecond timestamp compared against a 600000 ms lifetime.
	 */
	public JSONObject preloadedAd = null;
	/**
	 * Caller's handler for the walk started by loadFullInterstitialAd; it is set to null after the
	 * final failure or an 8527 message, so later results go nowhere until a new request sets it.
	 */
	public Handler interstitialHandler = null;
	/**
	 * True after requestInterstitial() and false after requestInterstitial(Handler); it decides
	 * whether preloaded ads expire and whether showInterstitial restarts the refresh timer.
	 */
	public boolean refreshEnabled = false;
	/**
	 * Set by onPause and consumed by onResume(Context) to restart the dynamic reload timer that
	 * onPause stopped.
	 */
	public boolean resumePending = false;
	public Timer interstitialTimer = null;
	public InterstitialTimerTask interstitialTimerTask = null;
	public long interstitialStartTime = 0;
	/**
	 * Refresh period in seconds from the platform config, multiplied by 1000 for the Timer.
	 */
	public int refreshInterval = 0;
	
	/**
	 * Position in scheduleIds or interScheduleIds; one index serves both lists, and scheduleAdLoad
	 * resets it to 0 before each walk.
	 */
	public int scheduleIndex = 0;
	/**
	 * Banner dynamic schedule, holding only aids "7" and "711" copied from the stored "sch"
	 * setting.
	 */
	public ArrayList<String> scheduleIds = new ArrayList<String>();
	public ArrayList<String> interScheduleIds = new ArrayList<String>();
	
	/**
	 * Interstitial fallback order read from "isch" with every aid kept, walked by
	 * loadNextInterstitial through loadIndex.
	 */
	public ArrayList<String> interstitialSchedule = new ArrayList<String>();
	public int loadIndex = 0;
	/**
	 * Set when the "isch" setting was missing, so applySettingsJson can replay the interstitial
	 * request through retryPendingSettings; fullRequested and landScapeRequested hold that
	 * request's arguments.
	 */
	public boolean scheduleRetryPending = false;
	public boolean fullRequested = false;
	public boolean landScapeRequested = false;
	
	/**
	 * Size and period for the repeating dynamic reload; a width or height of 0 makes
	 * startDynamicRefresh do nothing, which is how onDestroy turns it off.
	 */
	public int dynamicWidth = 0;
	public int dynamicHeight = 0;
	public int dynamicRefreshSeconds = 0;
	public Handler dynamicHandler = null;
	public Timer reloadTimer = null;
	public ReloadTimerTask reloadTimerTask = null;
	
	/**
	 * Created on the first showAdDialog and reused afterwards, so it stays bound to the context
	 * current at that time.
	 */
	public AdlibDialogAd dialogAd = null;
	/**
	 * Dialog ad response from requestAdDialog, consumed by showAdDialog and valid for 600000 ms
	 * after its adDate.
	 */
	public JSONObject dialogAdData = null;
	
	public AdlibManager(String adlibKey)
	{
		super();
		
		// settingsReady stays false until applySettingsJson runs, and scheduleAdLoad refuses to
		// load before then.
		this.settingsReady = false;
		this.adlibKey = adlibKey;
	}
	
	public AdlibManager()
	{
		super();
		
		this.settingsReady = false;
	}
	
	/**
	 * Static forwarders to the instance methods; the handler inside loadScheduledAd uses
	 * loadScheduledAdOn to recurse from its anonymous class.
	 */
	public static boolean wasInterstitialShownWithinOn(AdlibManager manager, long time)
	{
		return manager.wasInterstitialShownWithin(time);
	}
	
	public static void fetchInterstitialAdOn(AdlibManager manager)
	{
		manager.fetchInterstitialAd();
	}
	
	public static void loadScheduledAdOn(AdlibManager manager, int type, int width, int height, Handler handler)
	{
		manager.loadScheduledAd(type, width, height, handler);
	}
	
	public static void requestDynamicAdOn(AdlibManager manager, int type, int width, int height, Handler handler)
	{
		manager.requestDynamicAd(type, width, height, handler);
	}
	
	/**
	 * Checks a dialog condition string against the config value; "x" always matches.
	 */
	public final boolean matchesConfigCondition(String str)
	{
		// The first character picks the test against AdlibConfig's configValue: "<" passes while
		// configValue is at most the number, ">" while it is at least, "=" when equal, and any
		// other character fails. str needs at least one character, since substring(0, 1) throws on
		// an empty string.
		boolean result = false;
		
		String param = str.substring(0, 1);
		if (param.equals("x")) {
			
			// true
			result = true;
		} else if (param.equals("<")) {
			
			int val;
			
			try {
				// For "<" and ">" the number starts at the third character, so "<=30" parses 30;
				// with configValue 25 the test 25 > 30 is false and the condition passes. An
				// unparsable number becomes -1.
				val = Integer.parseInt(str.substring(2));
			} catch (Exception e) {
				val = -1;
			}
			
			if (AdlibConfig.getInstance().configValue > val)
				return result;
		} else if (param.equals(">")) {
			
			int val;
			
			try {
				val = Integer.parseInt(str.substring(2));
			} catch (Exception e) {
				val = -1;
			}

			if (AdlibConfig.getInstance().configValue < val)
				return result;
		} else if (param.equals("=")) {
			
			int val;
			
			try {
				// For "=" the number follows directly, so "=5" matches only configValue 5.
				val = Integer.parseInt(str.substring(1));
			} catch (Exception e) {
				val = -1;
			}
			
			if (AdlibConfig.getInstance().configValue != val)
				return result;
		} else {
			return result;
		}
		
		// true
		result = true;
		
		
		return result;
	}
	
	/**
	 * Returns a uniform value from min to max, both included, using a fresh Random each call; (1,
	 * 100) yields 1 to 100, which the rate and probability checks compare against percentages. max
	 * must be at least min, since nextInt rejects a bound of 0 or less.
	 */
	public final int randomInRange(int min, int max) {
		
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}
	
	/**
	  * interstitial 광고 보여주는 클래스의 메서드(loadInterstitial) 찾기.. <br >
	  * - 조건 : loadInterstitial(Context, Handler, String) */
	public final Method findInterstitialLoader(String aid)
	{
		Method intersMethod = null;
		
		// The aid is mapped to a class name by AdlibConfig; an empty name with a handler present
		// reports a -1 message and returns null without reflection.
		String className = AdlibConfig.getInstance().getClassName(aid);
		if(className.isEmpty() && interstitialHandler != null)
		{
			interstitialHandler.sendMessage(Message.obtain(interstitialHandler, -1, "[SubAdlibAdView BindPlatform Error] "+AdlibConfig.getInstance().getDescription(aid)));
			return intersMethod;
		}
		
		String methodName = "loadInterstitial";
		Class<?> loaderClass;
		try
		{
			loaderClass = Class.forName(className);
			// Only a public method with exactly the parameters (Context, Handler, String) is
			// found; loadNextInterstitial invokes it with the manager as receiver, the current
			// context, its result handler and the key.
			Class<?>[] parameterTypes = new Class[]{Context.class, Handler.class, String.class};
			try
			{
				intersMethod = loaderClass.getMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException nsme) 
			{
				AdlibLogger.getInstance().logErrorException(getClass(), nsme);
			}
		} catch (ClassNotFoundException cnfe)
		{
			AdlibLogger.getInstance().logErrorException(getClass(), cnfe);
		}
		
		// A lookup failure, logged above, also reaches the interstitial handler as a -1 message,
		// and the null return makes loadNextInterstitial skip this aid.
		if(intersMethod == null && interstitialHandler != null)
			interstitialHandler.sendMessage(Message.obtain(interstitialHandler, -1,
					"[SubAdlibAdView Empty] "+AdlibConfig.getInstance().getDescription(aid)));
		
		return intersMethod;
	}

	/** 의뢰 대상 광고를 로드 합니다. (Caching) <br >
	 * - 600초가 지나지 않은 광고데이터는 다시 호출하지 않습니다.  */
	public final void fetchInterstitialAd()
	{
		// A cached ad younger than 600000 ms is kept; a missing adDate reads as 0, so such an
		// entry counts as expired and is dropped.
		if(preloadedAd != null) {
			
			long adDate = 0;
			try {
				adDate = preloadedAd.getLong("adDate");
			} catch (Exception e) {}
			
			if (new Date().getTime() - adDate <= 600000) {
				return;
			}
			
			preloadedAd = null;
		}
		
		// A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one; only a what of 1 stores the result, and failures leave preloadedAd null.
		Handler handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 1:
					preloadedAd = (JSONObject) msg.obj;
					break;
				}
			}
		
		};
		
		if (context == null) return;
		// The last loader flag is true here, while requestInterstitial(Handler) passes false.
		new InterstitialAdLoader(context, this, false, false, true).load(handler);
	}

	public final void clearResumePending() {
		
		this.resumePending = false;
	}		

	public final void startInterstitialRefresh() {
		
		// cancelRefreshTimer sets interstitialTimer to null, so the branch below runs on every
		// call and the schedule restarts from now.
		cancelRefreshTimer();
		
		if (interstitialTimer == null) {
			
			interstitialStartTime = new Date().getTime();
			
			interstitialTimerTask = new InterstitialTimerTask(this);
			
			interstitialTimer = new Timer();
			this.refreshInterval = AdPlatform.getInstance().getConfig().getRefreshInterval();
			// Delay 0 fires the task at once, then every refreshInterval seconds; 30 gives a 30000
			// ms period. Timer.schedule throws on a period of 0 or less.
			interstitialTimer.schedule(interstitialTimerTask, 0, this.refreshInterval * 1000);
		}
	}
	
	/**
	 * 마지막 showInterstitial 이후 interval (ms) 이 지나지 않았는지 boolean 값을 리턴한다.<br>
	 */
	public final boolean wasInterstitialShownWithin(long interval) {
		boolean hasBeenShown = false;

		try {
			// The timestamp comes from showInterstitial(String), which saves it on every call.
			// With interval 60000 and the last call 20000 ms ago the result is true; no stored
			// value or any exception gives false.
			final long now = new Date().getTime();
			final long last = AdPlatform.getInstance().loadLong(context,
					"showInterstitial_date", getAdlibKey());

			if (last > 0 && (now - last) < interval) {
				hasBeenShown = true;
			}
		} catch (Exception e) {
		}
		return hasBeenShown;
	}
	
	public final void requestInterstitialAd(boolean isFull, final Handler handler, final int width, final int height) {
		
		// Only an exchange-mode response becomes a full-screen AdlibAdInterstitialExchange; any
		// other mode, a failed loadAd or an exception is reported as -1, so each load result
		// yields one message. handler must not be null because it is used without a check.
		Handler loadHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case 1:
					
					JSONObject jo = (JSONObject) msg.obj;
					
					AdlibAdInterstitialExchange adView = null;
					JSONObject data = null;
					
					boolean isAd = false;
					try {
						
						if (jo.getInt("adMode") == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) {
							
							data = jo.getJSONObject("adData");
							adView = new AdlibAdInterstitialExchange(context, getAdlibKey());
							adView.showFullScreen(true);
						}
						
						if (adView != null && adView.loadAd(data)) {
							
							adView.refreshContent();
							isAd = true;
						}
						
					} catch (Exception e) {
						AdlibLogger.getInstance().logErrorException(getClass(), e);
						isAd = false;
					}
					
					if (isAd) {
						
						Message hd = Message.obtain(handler, 1, adView);
						handler.sendMessage(hd);
					} else {
						
						Message hd = Message.obtain(handler, -1);
						handler.sendMessage(hd);
					}
					
					break;
				case -1:
					
					Message hd = Message.obtain(handler, -1);
					handler.sendMessage(hd);
					break;
				}
			}
		};
		
		if (context == null) return;
		new InterstitialAdLoader(context, this, true, isFull, false).load(loadHandler, width, height);
	}
	
	/** 
	 * Loads a dynamic ad following the stored schedule. */
	public final void scheduleAdLoad(final int type, final int width, final int height, final Handler handler) {
		
		// Settings must have been applied and a context attached; otherwise the caller gets -1
		// with "Error Schdule".
		if (!settingsReady || context == null) {

			if (handler != null) {
				
				Message msg = Message.obtain(handler, -1, "Error Schdule");
				handler.sendMessage(msg);
			}

			return;
		}
		
		// Each call restarts at the first entry and rereads the stored list, so settings saved by
		// applySettingsJson take effect on the next request.
		scheduleIndex = 0;
		loadScheduleSettings(type);
		loadScheduledAd(type, width, height, handler);
	}
	
	public final void loadScheduleSettings(int type) {
		
		AdPlatform platform 	= AdPlatform.getInstance();
		// Banner ids come from "sch", a JSON object whose "setting" array holds objects with an
		// "aid"; interstitial ids come from "isch", a plain array of strings. A null stored value
		// leaves the previous list untouched.
		String settings 		= platform.loadStoredString(context, type == AdlibUrl.BANNER_INVENTORY ? "sch" : "isch", adlibKey);
		
		if (settings == null) return;
		
		JSONArray jArray = null;
		
		try {
			
			if (type == AdlibUrl.BANNER_INVENTORY) {
				
				scheduleIds.clear();
				jArray = new JSONObject(settings).getJSONArray("setting");
				
			} else if (type == AdlibUrl.INTERSTITIAL_INVENTORY) {
				
				interScheduleIds.clear();
				jArray = new JSONArray(settings);
			}
			
			for (int i = 0; i < jArray.length(); i++) {
				
				if (type == AdlibUrl.BANNER_INVENTORY) {
					
					JSONObject jOb = jArray.getJSONObject(i);
					String aid = jOb.get("aid").toString();
					
					// Only aids "7" and "711" enter the dynamic schedule; a setting with aids 3, 7
					// and 711 yields [7, 711].
					if (aid != null && (aid.equals("7") || aid.equals("711"))) {
						
						scheduleIds.add(aid);
					}
					
				} else if (type == AdlibUrl.INTERSTITIAL_INVENTORY) {
					
					String aid = jArray.getString(i);
					
					if (aid != null && (aid.equals("7") || aid.equals("711"))) {
						
						interScheduleIds.add(aid);
					}
				}
			}
			
		} catch (JSONException je) {
			
			// A malformed entry empties the whole list instead of keeping the ids read so far.
			if (type == AdlibUrl.BANNER_INVENTORY) {
				
				scheduleIds.clear();
			} else if (type == AdlibUrl.INTERSTITIAL_INVENTORY) {
				
				interScheduleIds.clear();
			}
		}
	}
	
	public final void loadScheduledAd(final int type, final int width, final int height, final Handler handler) {
		
		boolean isInterstitial = type == AdlibUrl.INTERSTITIAL_INVENTORY;
		// count is fixed when this call starts and is reused by the failure callback below.
		int count = isInterstitial ? interScheduleIds.size() : scheduleIds.size();
		
		// Reaching the end of the list reports "Error Schdule"; the failure callback reports "Fail
		// Ad" instead when it finds the list exhausted.
		if (scheduleIndex < 0 || count <= scheduleIndex) {
			
			if (handler != null) {
				Message msg = Message.obtain(handler, -1, "Error Schdule");
				handler.sendMessage(msg);
			}
			
			return;
		}
		
		Handler loadHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case 1:
					
					if (handler != null) {
						
						// Message.obtain(msg) copies the loader's success message, including what
						// and obj, and passes it on unchanged.
						Message hd = Message.obtain(msg);
						handler.sendMessage(hd);
					}
					break;
				case -1:
					
					// On failure the walk moves on to the next entry; scheduleIndex was advanced
					// before loading, so this compares the next position with count.
					if (count <= scheduleIndex) {
						
						if (handler != null) {
							Message hd = Message.obtain(handler, -1, "Fail Ad");
							handler.sendMessage(hd);
						}
						
					} else {
						
						loadScheduledAdOn(AdlibManager.this, type, width, height, handler);
					}
					break;
				}
			}
		};
		
		String aid = isInterstitial ? interScheduleIds.get(scheduleIndex) : scheduleIds.get(scheduleIndex);
		
		if (count > 0 && aid != null) {
			
			// The index advances before loading, so both the rate skip and the failure callback
			// continue with the following entry.
			scheduleIndex++;
			
			if (aid.equals("7")) {
				
				// Aid "7" is loaded only at the configured percentage: with a rate of 30, a draw
				// of 45 skips it and recurses to the next entry, while a draw of 12 loads it.
				int rand = randomInRange(1, 100);
				int rate = isInterstitial ? 
						AdPlatform.getInstance().getConfig().getIntersRate() : AdPlatform.getInstance().getConfig().getBannerRate();
				
				if (rand > rate) {
					loadScheduledAd(type, width, height, handler);
					return;
				}
			}
			
			// The last loader flag is true for aid "711" and false for "7".
			new DynamicAdLoader(context, this, type, width, height, aid.equals("711")).load(loadHandler);
			
		} else {
			
			if (handler != null) {
				Message msg = Message.obtain(handler, -1, "Error Schdule");
				handler.sendMessage(msg);
			}
		}
	}
	
	// request Dynamic Ads
	public final void requestDynamicAd(final int type, final int width, final int height, final Handler handler) {
		
		if (context == null) return;
		
		// The rate depends on the type: intersRate for interstitial inventory, fullRate for type 3
		// and bannerRate otherwise. When isOptimized() is true the draw is ignored and the loader
		// runs.
		int rand = randomInRange(1, 100);
		int rate = AdPlatform.getInstance().getConfig().getBannerRate();

		if (type == AdlibUrl.INTERSTITIAL_INVENTORY) {
			
			rate = AdPlatform.getInstance().getConfig().getIntersRate();
		} else if (type == 3) {
			
			rate = AdPlatform.getInstance().getConfig().getFullRate();
		}
		
		if (isOptimized() == false && rand > rate) {
			
			if (handler != null) {
				Message msg = Message.obtain(handler, -1, "ADLIBr");
				handler.sendMessage(msg);
			}

			return;
		}
		
		new DynamicAdLoader(context, this, type, width, height, isOptimized()).load(handler);
	}
	
	public final void startDynamicRefresh()
	{
		// Both sizes must be set by refreshDynamicBannerView first; onDestroy zeroes them, so no
		// timer starts after destroy.
		if (dynamicWidth <= 0 || dynamicHeight <= 0) return;
		
		// Periods under 10 seconds are raised to 10, so secs 5 gives a 10000 ms period.
		if (dynamicRefreshSeconds < 10) {
			
			dynamicRefreshSeconds = 10;
		}
		
		// Stopping first keeps at most one reload timer; the new one fires at once and then every
		// period.
		stopDynamicRefresh();
		
		reloadTimerTask = new ReloadTimerTask(this);
		reloadTimer = new Timer();
		reloadTimer.schedule(reloadTimerTask, 0, dynamicRefreshSeconds * 1000);
	}

	public final void stopDynamicRefresh()
	{
		// Timer.cancel stops future runs and purge drops the cancelled task from the queue.
		if (reloadTimer != null) {
			
			reloadTimer.cancel();
			reloadTimer.purge();
			
			reloadTimer = null;
		}
		
		reloadTimerTask = null;
	}
	
	@Override
	public void setAdlibKey(String adlibKey) {
		
		// A null key is ignored, and an unchanged key does not repeat attachContext's dialogs and
		// config load.
		if (adlibKey == null) return;
		
		if (this.adlibKey == null || !this.adlibKey.equals(adlibKey)) {
			
			this.adlibKey = adlibKey;
			
			// Re-attaching with the existing context reloads the cached config for the new key.
			attachContext(context);
		}
	}
	
	@Override
	public void attachContext(Context context) {
		
		this.context = context;
		// Each attach shows the start dialog and start interstitial through AdPlatform and loads
		// the cached config for adlibKey.
		AdPlatform platform = AdPlatform.getInstance();
		platform.showStartDialog(this, context);
		platform.loadCachedConfig(context, adlibKey, this);
		platform.showStartInterstitial(this, context);
		
		// showInterval is in seconds, so 60 gives 60000 ms; if an interstitial was shown within
		// that window, the preload refresh timer starts right away.
		long time = AdPlatform.getInstance().getConfig().getShowInterval() * 1000;
		if (wasInterstitialShownWithin(time)) {
			
			startInterstitialRefresh();
		}
	}
	
	@Override
	public void onPause(Context context) {
		
		// Pause, resume and destroy lock on the manager, so their steps do not interleave.
		synchronized(this) {
			
			try {
				paused = true;
				
				// resumePending lets onResume(Context) restart the dynamic reload that is stopped
				// below.
				markResumePending();
				pausePreloadThread();
				
				if (context instanceof Activity) {

					Activity activity = (Activity) context;
					// The end dialog and end interstitial are requested only when the activity is
					// finishing, not on every pause.
					if (activity.isFinishing()) {

						AdPlatform.getInstance().showEndDialog(this, context);
						AdPlatform.getInstance().showEndInterstitial(this, context);
					}
				}
				
				releaseResources();
				stopDynamicRefresh();
				
			} catch (Exception e) {
				AdlibLogger.getInstance().logErrorException(getClass(), e);
			}
		}
	}
	
	@Override
	public void onResume(Context context) {
		
		synchronized(this) {
			
			try {
				paused = false;
				
				// startDynamicRefresh does nothing unless refreshDynamicBannerView set a size, so
				// this restarts reloads only for callers that used it.
				if (resumePending == true) {
					
					startDynamicRefresh();
				}
				
				clearResumePending();
				resetPreloadState();
				
				// The new context is stored before startPreloadThread, which needs adViewContainer
				// and starts only when no preload thread exists.
				this.context = context;
				
				startPreloadThread();
				
			} catch (OutOfMemoryError oome) {
				
				// After an out-of-memory error the refresh timer and the ad container are torn
				// down, and the error is not rethrown.
				oome.printStackTrace();
				
				try {
					cancelRefreshTimer();
					destroyAdsContainer();
				} catch (Exception e) {
					AdlibLogger.getInstance().logErrorException(getClass(), e);
				}
				
			} catch (Exception e) {
				AdlibLogger.getInstance().logErrorException(getClass(), e);
			}
		}
	}
	
	@Override
	public void onResume(Context context, Handler handler) {
		
		// Resumes with the given handler and stops the dynamic refresh timer
		synchronized(this) {
			
			try {
				paused = false;
				// statusHandler is set only by this overload.
				statusHandler = handler;
				
				// This overload neither reads nor clears resumePending, so a later
				// onResume(Context) may still restart the dynamic reload.
				resetPreloadState();
				
				this.context = context;
				
				startPreloadThread();
				stopDynamicRefresh();
				
			} catch (OutOfMemoryError oome) {
				
				oome.printStackTrace();

				try {
					cancelRefreshTimer();
					stopDynamicRefresh();
					destroyAdsContainer();
				} catch (Exception e) {
					AdlibLogger.getInstance().logErrorException(getClass(), e);
				}
				
			} catch (Exception e) {
				AdlibLogger.getInstance().logErrorException(getClass(), e);
			}
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		
		synchronized(this) {
			
			try {
				cancelRefreshTimer();
				destroyAdsContainer();
				// With context null, the loaders and request methods return early until
				// attachContext or onResume sets a new one.
				this.context = null;
				
				stopDynamicRefresh();
				// Zeroing the size keeps startDynamicRefresh from restarting reloads after
				// destroy.
				dynamicWidth = 0;
				dynamicHeight = 0;
				dynamicRefreshSeconds = 0;
				dynamicHandler = null;
				
				AdPlatform.getInstance().detach(this);
				
			} catch (Exception e) {
				AdlibLogger.getInstance().logErrorException(getClass(), e);
			}
		}		
	}
	
	/**
	 * Resumes any interstitial configuration that was postponed because the
	 * settings cache was not ready yet.
	 */
	public void retryPendingSettings() {
		
		// Called from applySettingsJson after settings are stored; it replays the last
		// loadFullInterstitialAd with its saved flags. loadIndex is not reset here, so the walk
		// resumes from where the deferred request left it.
		if (this.scheduleRetryPending) {
			
			this.scheduleRetryPending = false;
			
			loadInterstitialSchedule();
			loadNextInterstitial(fullRequested, landScapeRequested);
		}
	}
	
	/**
	* Loads the interstitial schedule stored under "isch" into interstitialSchedule.
	*
	* If the schedule is not available yet, sets scheduleRetryPending so it can be retried
	* once the settings arrive.
	*/
	public void loadInterstitialSchedule() {
		
		// read the stored isch setting
		String isetting = AdPlatform.getInstance().loadStoredString(context, "isch", this.adlibKey);
		// A missing or empty setting leaves interstitialSchedule as it was and flags the request
		// for a retry.
		if(isetting == null || isetting.equals("")) {
			
			this.scheduleRetryPending = true;
			return;
		}
		
		// The list is cleared before parsing, so a malformed array leaves only the entries read
		// before the error.
		interstitialSchedule.clear();
		
		// parsing isch setting
		try {
			
			JSONArray ja = new JSONArray(isetting);
			
			for(int i=0; i<ja.length(); i++) {
				interstitialSchedule.add(ja.getString(i));
			}
		} catch(JSONException je) {}
	}
	
	/**
	* Parses the stored "sch" setting ("hsetting" when the impression mode is 2) into scheduleItems.
	*
	* If the optimization option is "Y", item "7" is inserted at the front of the schedule.
	*/
	@Override
	public void parseSettings() {
		
		synchronized(this) {
			
			// applySettingsJson resets settingsParsed to false, so the next call reparses newly
			// stored settings; otherwise repeated calls return at once.
			if (settingsParsed) return;
			
			String string = AdPlatform.getInstance().loadStoredString(context, "sch", this.adlibKey);
			if(string == null) return;
			
			try {
				
				JSONObject jObj = new JSONObject(string);
				
				// Impression mode 2 reads the "hsetting" array and "hoptimization" flag instead of
				// "setting" and "optimization".
				JSONArray jArray = jObj.getJSONArray(getImpressionMode() == 2 ? "hsetting" : "setting");
				if(jArray != null) {
					
					// The load and fail counters and the last load time are reset along with the
					// list whenever a new schedule is parsed.
					loadCount = 0;
					lastLoadTime = 0;
					failCount = 0;
					scheduleItems.clear();
					
					if(jObj.getString(getImpressionMode() == 2 ? "hoptimization" : "optimization").equals("Y")) {
						
						// With optimization "Y", aid "7" with 20 seconds goes first: a setting of
						// one entry with aid "3" and sec "30" yields ("7", 20) then ("3", 30), and
						// the container is told 2 ads.
						scheduleItems.add(new ScheduleItem("7", 20));
					}
					
					for(int i=0; i<jArray.length(); i++) {
						
						JSONObject item  = jArray.getJSONObject(i);
						// sec may be stored as a number or a string, since both reach
						// Integer.parseInt through toString. A missing key or a non-numeric sec
						// returns early without setting settingsParsed, leaving the items read so
						// far.
						scheduleItems.add(new ScheduleItem(item.get("aid").toString(), Integer.parseInt(item.get("sec").toString())));
					}
				}
					
			} catch(Exception e) { return; }
			
			if(adViewContainer != null) {
				
				adViewContainer.setAdsCount(scheduleItems.size());
			}
			
			settingsParsed = true;
		}
	}

	/** 
	* Parses the stored "sch" setting into scheduleItems.
	*
	* It only keeps aid "7" and "711" and ignores all other aids.
	*/
	@Override
	public void parseSettingsArray() {
		
		synchronized(this) {
			
			// Unlike parseSettings, this ignores impression mode and the optimization flag and
			// keeps only aids "7" and "711"; a setting with aids 3 and 711 yields one item.
			if(settingsParsed) return;
			
			String string = AdPlatform.getInstance().loadStoredString(context, "sch", this.adlibKey);
			if(string == null) return;
			
			try {
				
				JSONObject jObj = new JSONObject(string);
				
				JSONArray jArray = jObj.getJSONArray("setting");
				if(jArray != null) {
					
					loadCount = 0;
					lastLoadTime = 0;
					failCount = 0;
					scheduleItems.clear();
					
					for(int i=0; i<jArray.length(); i++) {
						
						JSONObject item  = jArray.getJSONObject(i);
						
						String aid = item.getString("aid");
						if(aid.equals("7") || aid.equals("711"))
							scheduleItems.add(new ScheduleItem(aid, Integer.parseInt(item.get("sec").toString())));
					}
				}
					
			} catch(Exception e) { return; }
			
			if(adViewContainer != null) {
				
				adViewContainer.setAdsCount(scheduleItems.size());
			}
			
			settingsParsed = true;
		}
	}
	
	@Override
	public void startPreloadThread() {
		
		// Nothing preloads until an ad view container exists, and a second preload thread is not
		// started while one exists.
		if (adViewContainer == null) return;		

		if(preloadThread == null) {
			
			try {
				
				// lastLoadTime is kept for ad ids "-100", "7" and "711" and reset otherwise; a
				// null adId throws inside equals and is reset by the catch.
				if(!(adId.equals("-100") || adId.equals("7") || adId.equals("711"))) {
					
					lastLoadTime = 0;
				}
				
			} catch(Exception e) {
				lastLoadTime = 0;
			}
			
			preloadThread = new PreloadThread();
			preloadThread.start();
		}
	}		
	
	/**
	* Marks the dialog as shown and opens it in AdlibDialogActivity
	*/
	public void openDialogActivity(String did)
	{
		if(context == null) return;
		
		// Recording the display before starting the activity makes tryShowDialog's max-count check
		// include this showing.
		AdlibDialogManager.getInstance().markShown(context, did);
		
		Bundle b = new Bundle();
		b.putString("type", "dialog");
		b.putString("did", did);
		
		// The same activity receives "type" "dialog" here and "interstitial" from
		// showInterstitial, with "did" naming the dialog.
		Intent i = new Intent(context, AdlibDialogActivity.class);
		i.putExtras(b);
		
		context.startActivity(i);
	}
	
	/**
	* Try display in AdlibDialogManager / AdlibAdDialog
	*/
	public boolean tryShowDialog(Context context, String event)
	{
		// Items for the event are tried in list order and the first one passing all four checks is
		// opened, so one call shows at most one dialog; a null list or no passing item returns
		// false.
		AdlibDialogManager mgr = AdlibDialogManager.getInstance();
		ArrayList<AdlibDialogItem> items = mgr.getItems(event);
		if(items == null) return false;
		
		for(int i=0;i<items.size();i++)
		{
			AdlibDialogItem item = items.get(i);
			
			String did = item.getDialogId();
			
			// 1. check Config
			if(matchesConfigCondition(item.getCondition()) == false) continue;
			
			// 2. check Count
			int shownCount = mgr.getShownCount(context, did);
			// Show counts are read per dialog id through the passed context, while
			// openDialogActivity records the showing through the manager's context.
			if(shownCount >= item.getMaxCount()) continue;
			
			// 3. check Probability
			int rand = randomInRange(1, 100);
			if(rand > item.getProbability()) continue;
			
			// 4. check Disabled
			if(AdlibConfig.getInstance().isDialogEnabled(item.getDialogId()) == false) continue;
			
			//5. Show Dialog
			openDialogActivity(item.getDialogId());

			return true;
		}
		
		return false;
	}
	
	/**
	* Load interstitial ad
	*/
	public void loadFullInterstitialAd(Context context)
	{
		// Each overload restarts at the first schedule entry and records fullRequested and
		// landScapeRequested, so retryPendingSettings can replay the call.
		this.loadIndex = 0;
		
		this.fullRequested = true;
		this.landScapeRequested = false;
		
		loadInterstitialSchedule();
		loadNextInterstitial(true, false);
	}
	
	public void loadFullInterstitialAd(Context context, Handler interstitialHandler)
	{
		this.loadIndex = 0;
		this.interstitialHandler = interstitialHandler;
		
		this.fullRequested = true;
		this.landScapeRequested = false;
		
		AdPlatform.getInstance().registerHandler(this.toString(), this.interstitialHandler);
		loadInterstitialSchedule();
		loadNextInterstitial(true, false);
	}

	public void loadFullInterstitialAd(Context context, boolean landScape)
	{
		this.loadIndex = 0;
		
		this.fullRequested = true;
		this.landScapeRequested = landScape;
		
		loadInterstitialSchedule();
		loadNextInterstitial(true, landScape);
	}
	
	public void loadFullInterstitialAd(Context context, boolean landScape, Handler interstitialHandler)
	{
		this.loadIndex = 0;
		this.interstitialHandler = interstitialHandler;
		
		this.fullRequested = true;
		this.landScapeRequested = landScape;
		
		AdPlatform.getInstance().registerHandler(this.toString(), this.interstitialHandler);
		loadInterstitialSchedule();
		loadNextInterstitial(true, landScape);
	}
	
	public void loadNextInterstitial(boolean isFull, boolean landScape)
	{
		
		int size = interstitialSchedule.size();
		// An empty schedule or an index past the end returns without any callback; the end of the
		// walk is reported by the failure branch below instead.
		if(size <= 0) return;
		
		if(this.loadIndex >= size) return;
		
		// A schedule is present, so any pending retry set by loadInterstitialSchedule is dropped.
		this.scheduleRetryPending = false;
		
		String aid = interstitialSchedule.get(this.loadIndex);
		Method interstitialMethod = null;
		
		if(aid.equals("7")) 
		{
			// Example: with schedule ["7", "711"], intersRate 40 and a draw of 72, "7" is skipped;
			// loadIndex becomes 1, "711" is launched, and loadIndex then becomes 2.
			int rand = randomInRange(1, 100);
			int rate = AdPlatform.getInstance().getConfig().getIntersRate();
			
			if(rand > rate)
			{
				this.loadIndex = this.loadIndex + 1;
				loadNextInterstitial(isFull, landScape);
				return;
			}
		} else if(!aid.equals("711"))
		{
			// Other aids need a reflective loadInterstitial method; when none is found the aid is
			// skipped, and findInterstitialLoader has already sent a -1 message for it.
			interstitialMethod = findInterstitialLoader(aid);
			if(interstitialMethod == null)
			{
				this.loadIndex = this.loadIndex + 1;
				loadNextInterstitial(isFull, landScape);
				return;
			}
		}
		
		Handler resultHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message) 
			{
				// Results carry the aid in obj, so the caller can tell which source succeeded or
				// failed.
				String aid = (String)message.obj;
				switch(message.what)
				{
					case 1:
						
						if(interstitialHandler != null)
							interstitialHandler.sendMessage(Message.obtain(interstitialHandler, 1, aid));
						
					break;
					case -1:
						
						AdlibLogger.getInstance().logWarning(getClass(), "DID_ERROR : " + aid);
            			
            			if(interstitialHandler != null)
            			{
	            			interstitialHandler.sendMessage(Message.obtain(interstitialHandler, -1, aid));
	            			
	            			// After the last entry fails, 8526 is sent and the handler is dropped;
	            			// in the example above a failure of "711" sees loadIndex 2 equal to
	            			// size 2, and the recursive call then returns at the index check.
	            			if(loadIndex >= interstitialSchedule.size())
	            			{
	            				interstitialHandler.sendEmptyMessage(8526);
	            				interstitialHandler = null;
	            			}
            			}
            			
                		loadNextInterstitial(isFull, landScape);
                    break;

					case 8527:
						
						if(interstitialHandler != null)
						{
							// 8527 is forwarded with the aid and the handler is dropped, so later
							// callbacks are not forwarded.
							interstitialHandler.sendMessage(Message.obtain(interstitialHandler, 8527, aid));
							interstitialHandler = null;
						}
						
					break;
				}
			}
		};
		
		// With no context the method returns before launching and without advancing loadIndex.
		if (context == null) return;
		try
		{
			// Aids "7" and "711" share InterstitialAdLauncher and differ only in its first flag;
			// any other aid goes through the reflected method.
			if(aid.equals("7"))
			{
				InterstitialAdLauncher task = new InterstitialAdLauncher(context, this, false, false);
				task.launch(resultHandler, isFull, landScape);
			} else if(aid.equals("711"))
			{
				InterstitialAdLauncher task = new InterstitialAdLauncher(context, this, true, false);
				task.launch(resultHandler, isFull, landScape);
			} else
			{
				interstitialMethod.invoke(this, context, resultHandler, getAdlibKey());
			}
		} catch (Exception e) 
		{
			AdlibLogger.getInstance().logWarning(getClass(), "[mIntersTask] nextInterstitial : "+e);
			// A thrown launch is turned into the same -1 path, which continues the walk.
			resultHandler.sendMessage(Message.obtain(resultHandler, -1, aid));
		}
		
		// The index advances after the launch call returns, even if the launch threw, so the
		// failure callback, which a throwing launch gets too, continues from the following entry.
		this.loadIndex = this.loadIndex + 1;
	}
	
	public void requestInterstitial()
	{
		// Refresh mode starts the repeating InterstitialTimerTask and makes isLoadedInterstitial
		// expire preloaded ads after 600000 ms.
		this.refreshEnabled = true;
		startInterstitialRefresh();
	}
	
	public void requestInterstitial(Handler handler)
	{
		// One-shot mode: no timer is started, and isLoadedInterstitial does not expire the
		// preloaded ad.
		this.refreshEnabled = false;
		this.preloadHandler = handler;
		
		Handler loadHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message message) 
			{
				switch(message.what)
				{
					case 1:
					
						// Success reports "ADLIBr" to preloadHandler and keeps it for
						// showInterstitial; failure reports -1 and drops it.
						preloadedAd = (JSONObject)message.obj;
					
						if(preloadHandler != null)
						{
							preloadHandler.sendMessage(
									Message.obtain(preloadHandler, 1, "ADLIBr"));
						}
					
					break;
					case -1:
						
						preloadedAd = null;
						
						if(preloadHandler != null)
						{
							preloadHandler.sendMessage(
									Message.obtain(preloadHandler, -1, "ADLIBr"));
						}
						
						preloadHandler = null;
						
					break;
				}
			}
		};
		
		if (context == null) return;
		// The loader flags differ from fetchInterstitialAd's only in the last one.
		new InterstitialAdLoader(context, this, false, false, false).load(loadHandler);
	}	
	
	public void markResumePending()
	{
		resumePending = true;
	}
	
	public void cancelRefreshTimer()
	{
		// Callable when no timer exists; the task reference is cleared either way.
		if (interstitialTimer != null) {
			
			interstitialTimer.cancel();
			interstitialTimer.purge();
			
			interstitialTimer = null;
		}
		
		interstitialTimerTask = null;
	}
	
	public boolean isLoadedInterstitial()
	{
		// Checks run in order: context, network, cached ad, then age. In one-shot mode an ad never
		// expires here; in refresh mode an ad 660000 ms old exceeds 600000, is dropped, and false
		// is returned.
		if (context == null) return false;
		
		if (!AdPlatform.getInstance().isNetworkConnected(context)) return false;
		
		if (preloadedAd == null) return false;
		
		if (!refreshEnabled) return true;
		
		long adDate = 0;
		try {
			adDate = preloadedAd.getLong("adDate");
		} catch (Exception e) {}
		
		if (new Date().getTime() - adDate > 600000) {
			
			preloadedAd = null;
			return false;
		}
		
		return true;
	}
	
	public boolean showInterstitial()
	{
		// The preload handler is registered under this manager's string plus "_preload", a key
		// separate from the one loadFullInterstitialAd uses.
		if (preloadHandler != null)
			AdPlatform.getInstance().registerHandler(this.toString() + "_preload", preloadHandler);
		
		// An empty position bypasses the daily limit, which applies only to "@start" and "@exit".
		return showInterstitial("");
	}
	
	public void showInterstitial(Handler handler)
	{
		this.preloadHandler = handler;
		AdPlatform.getInstance().registerHandler(this.toString() + "_preload", preloadHandler);
		
		// A failed show is reported as an empty -1 message.
		if (!showInterstitial() && preloadHandler != null)
			preloadHandler.sendEmptyMessage(-1);
	}
	
	public boolean showInterstitial(String position)
	{
		// The timestamp is saved before any check, so even a call that shows nothing counts for
		// wasInterstitialShownWithin.
		AdPlatform.getInstance().saveLong(context, "showInterstitial_date", getAdlibKey(), new Date().getTime());
		
		boolean shown = false;
		
		// For "@start" and "@exit", showing is blocked when isDisplayAllowedToday returns false.
		if (position != null && (position.equals("@start") || position.equals("@exit")) && !isDisplayAllowedToday())
			return false;
		
		if (!isLoadedInterstitial()) {
			
			// With nothing cached, refresh mode restarts the timer unless the position is "@exit".
			if (preloadedAd == null && position != null && !position.equals("@exit") && refreshEnabled)
				startInterstitialRefresh();
			
			return false;
		}
		
		int adMode = 0;
		String data = null;
		try {
			// Only exchange mode carries adData; for other modes data stays null.
			adMode = preloadedAd.getInt("adMode");
			if (adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD)
				data = preloadedAd.getJSONObject("adData").toString();
		} catch (Exception e) {}
		
		try {
			
			if (refreshEnabled && preloadHandler != null)
				preloadHandler.sendMessage(Message.obtain(preloadHandler, 1, "ADLIBr"));
			
			// Only an Activity context launches the ad; with any other context the method returns
			// false and the cached ad is kept.
			if (context instanceof Activity) {
				
				// The cached ad is consumed before launching, so isLoadedInterstitial is false
				// until a new one is loaded.
				preloadedAd = null;
				
				if (position != null && !position.equals("@exit") && refreshEnabled)
					startInterstitialRefresh();
				
				Bundle b = new Bundle();
				b.putString("type", "interstitial");
				b.putBoolean("isFull", true);
				b.putString("position", position);
				// "amc" carries this manager's toString, the same string used as the key when its
				// handlers are registered with AdPlatform.
				b.putString("amc", this.toString());
				b.putBoolean("preload", true);
				b.putString("mediaKey", getAdlibKey());
				b.putInt("adMode", adMode);
				b.putString("data", data);
				
				Intent intent = new Intent(context, AdlibDialogActivity.class);
				intent.putExtras(b);
				
				((Activity) context).startActivity(intent);
				shown = true;
			}
		} catch (Exception e) {}
		
		return shown;
	}
	
	public void requestAdDialog(Handler handler)
	{
		Handler loadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				switch(message.what)
				{
					case 1:
						
						// The response waits in dialogAdData for showAdDialog; isAvailableAdDialog
						// tells whether it is still within its 600000 ms lifetime.
						dialogAdData = (JSONObject)message.obj;
						
						if(handler != null)
							handler.sendEmptyMessage(1);
						
					break;
					case -1:
						
						dialogAdData = null;
						
						if(handler != null)
							handler.sendEmptyMessage(-1);
						
					break;
				}
			}
		};
		
		if (context == null) return;
		// Unlike requestInterstitialAd, the raw JSON is kept here instead of building a view.
		new InterstitialAdLoader(context, this, true, false, false).load(loadHandler);
	}
	
	public void showAdDialog(String title, String message, String buttonText)
	{
		showAdDialog(title, message, buttonText, null, null);
	}
	
	public void showAdDialog(String title, String message, String buttonText, int[] styles, AdlibDialogAdListener listener)
	{
		boolean portrait;
		try {
			
			// The dialog is built on first use with the current context and reused afterwards.
			if (dialogAd == null)
				dialogAd = new AdlibDialogAd(context);
			
			dialogAd.setTexts(title, message);
			dialogAd.setButtonText(buttonText);
			dialogAd.setCancelable(false);
			dialogAd.setCanceledOnTouchOutside(false);
			
			// In landscape the dialog shows without an ad.
			portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (!portrait)
				dialogAd.setAd(0, null, null);
			
		} catch (Exception e) {
			return;
		}
		
		// the ad is only shown in portrait orientation
		if (portrait) {
			
			int adMode = 0;
			Object adData = null;
			long adDate = 0;
			try {
				// A null or incomplete dialogAdData throws here, leaving adDate 0, so the age
				// check below treats it as expired and shows no ad.
				adMode = dialogAdData.getInt("adMode");
				adData = dialogAdData.get("adData");
				adDate = dialogAdData.getLong("adDate");
			} catch (Exception e) {}
			
			try {
				// The data is consumed even when expired, so each response serves at most one
				// dialog.
				dialogAdData = null;
				
				if (new Date().getTime() - adDate > 600000)
					dialogAd.setAd(0, null, null);
				else
					dialogAd.setAd(adMode, adData, getAdlibKey());
				
			} catch (Exception e) {
				return;
			}
		}
		
		if (styles != null) {
			
			try {
				// styles needs at least five entries: a title pair, a message pair and the button;
				// an array of length 3 applies the title style and then throws at the message
				// pair.
				dialogAd.setTitleStyle(styles[0], styles[1]);
				dialogAd.setMessageStyle(styles[2], styles[3]);
				dialogAd.setButtonStyle(styles[4]);
			} catch (Exception e) {}
		}
		
		try {
			dialogAd.setListener(listener);
			dialogAd.show();
		} catch (Exception e) {}
	}
	
	public boolean isAvailableAdDialog()
	{
		// Unlike showAdDialog, this only checks the age and leaves the data in place; a missing
		// adDate returns false.
		if (dialogAdData != null) {
			
			long adDate;
			long now;
			try {
				adDate = dialogAdData.getLong("adDate");
				now = new Date().getTime();
			} catch (Exception e) {
				return false;
			}
			
			return now - adDate <= 600000;
		}
		
		return false;
	}
	
	/** 
	* Starts reloading a dynamic banner every secs seconds (at least 10).
	*/
	public void refreshDynamicBannerView(int width, int height, int secs, Handler handler)
	{
		if(context == null) return;
		
		// The values are kept on the manager, which ReloadTimerTask receives, and
		// onResume(Context) restarts the reload after a pause.
		dynamicWidth = width;
		dynamicHeight = height;
		dynamicRefreshSeconds = secs;
		dynamicHandler = handler;
		
		startDynamicRefresh();
	}
	
	/**
	* Stores the received settings JSON and applies its interstitial and dialog parts.
	*/
	@Override
	public void applySettingsJson(String result) {

		try {
			
			JSONObject response = new JSONObject(result);
			
			// A "now" field with the receive time is added to the copy stored under "sch".
			response.put("now", new Date().getTime());
			
			String aJson = response.toString();
			// getString returns the array's text even when "setting" is a JSON array; a missing or
			// unparsable value jumps to the outer catch, so nothing is stored.
			new JSONArray(response.getString("setting")); // throws if the setting array is invalid
			
			AdPlatform.getInstance().saveStoredString(context, "sch", adlibKey, aJson);
			
			String inters;
			
			try
			{
				// isetting is optional; when present it becomes the "isch" interstitial schedule.
				inters = response.getString("isetting");
				AdPlatform.getInstance().saveStoredString(context, "isch", adlibKey, inters);
			} catch(Exception e) {}
			
			try
			{
				inters = response.getString("inters");
				AdlibDialogManager.getInstance().setInters(inters);
			} catch(Exception e) {
				// Without an "inters" value the dialog manager receives an empty string.
				AdlibDialogManager.getInstance().setInters("");

			}
			
			try
            {
            	String campaign = response.getString("dlg");
            	if(campaign.equals("")==false)
            	{
            		AdlibConfig.getInstance().dialogUrl = response.getString("dlg_url");
            		
            		String oldCampaign = AdPlatform.getInstance().loadStoredString(context, "campaign", adlibKey);
	                // A first campaign or a changed one stores the new dialog config; the same
	                // campaign only refreshes the existing dialogs.
	                boolean isCampaignChanged = oldCampaign.equals("") || campaign.equals(oldCampaign) == false;
	            	
	                if(isCampaignChanged)
	                {
	                	AdlibConfig.getInstance().saveDialogConfig(adlibKey, campaign);
	                } else
	                {
	                	AdlibDialogManager.getInstance().refreshDialogs(context, adlibKey, false);
	                }
            	}
            } catch(Exception e) {
            	
            }
			
		} catch (Exception e) {
			// Even on failure the settings are marked ready and a deferred interstitial request is
			// replayed against whatever is already stored.
			settingsParsed = false;
			settingsReady = true;
			retryPendingSettings();
			return;
		} 
		
		// Clearing settingsParsed makes parseSettings and parseSettingsArray read the newly stored
		// setting on their next call.
		settingsParsed = false;
		
		settingsReady = true;
		
		retryPendingSettings();
	}
	
	/**
	* Check if displaying interstitial is allowed today (daily limit check)
	* Returns true if not yet displayed today OR if daily limit is disabled
	*/
	public boolean isDisplayAllowedToday()
	{
		if(!AdPlatform.getInstance().getConfig().isDailyLimitEnabled())
		{
			return true;
		}

		// The stored value is compared as yyyyMMdd text; a missing value, or one not 8 characters
		// long, allows display.
		String lastDate = AdPlatform.getInstance().loadStoredString(context, "inters_display_date", getAdlibKey());
		if(lastDate == null || lastDate.length() != 8)
		{
			return true;
		}

		// The current day uses the device's default time zone, and only a stored value equal to
		// today's text blocks display.
		String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return !lastDate.equals(currentDate);
	}
	
	/**
	 * Request interstitial ad in View format
	 * Returns AdlibAdInterstitialExchange via the handler
	 */
	public void requestInterstitialView(Handler handler)
	{
		// Width and height 0 are passed to the loader.
		requestInterstitialAd(false, handler, 0, 0);
	}
	
	public void requestInterstitialView(boolean landScape, Handler handler)
	{
		requestInterstitialAd(landScape, handler, 0, 0);
	}

	/**
	 * Request matchParent interstitial ad
	 * Returns AdlibIntersMatchParentSmart via the handler
	 */
	public void requestIntersMatchParent(boolean landScape, Handler handler, int flexWidth, int flexHeight)
	{
		// Same flow as requestInterstitialAd, but the result is an AdlibIntersMatchParentSmart
		// that also receives handler through setIntersHandler; handler must not be null.
		Handler loadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				switch(message.what)
				{
					case 1:

						JSONObject jo = (JSONObject)message.obj;

						AdlibIntersMatchParentSmart matchParentView = null;
						JSONObject data = null;

						boolean isAd = false;
						try
						{
							if(jo.getInt("adMode") == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD)
							{
								data = jo.getJSONObject("adData");
								matchParentView = new AdlibIntersMatchParentSmart(context, getAdlibKey());
							}

							if(matchParentView != null && matchParentView.loadAd(data))
							{
								matchParentView.setIntersHandler(handler);
								isAd = true;
							}
						}
						catch(Exception e)
						{
							AdlibLogger.getInstance().logErrorException(getClass(), e);
							isAd = false;
						}

						if(isAd)
						{
							Message hd = Message.obtain(handler, 1, matchParentView);
							handler.sendMessage(hd);
						}
						else
						{
							Message hd = Message.obtain(handler, -1);
							handler.sendMessage(hd);
						}

						break;
					case -1:

						Message hd = Message.obtain(handler, -1);
						handler.sendMessage(hd);

						break;
				}
			}
		};

		if(context == null) return;
		// landScape goes to the loader's second flag, and flexWidth and flexHeight to its size
		// arguments.
		new InterstitialAdLoader(context, this, false, landScape, false).load(loadHandler, flexWidth, flexHeight);
	}

	/**
	 * Load dynamic banner ad View following the stored "sch" schedule
	 */
	public void loadDynamicBannerView(int width, int height, Handler handler)
	{
		// Schedule-based loading walks the stored ids and falls back to the next entry on failure,
		// while requestDynamicBannerView makes a single rate-gated request.
		scheduleAdLoad(AdlibUrl.BANNER_INVENTORY, width, height, handler);
	}

	/**
	 * Load dynamic interstitial ad View following the stored "isch" schedule
	 */
	public void loadDynamicIntersView(int width, int height, Handler handler)
	{
		scheduleAdLoad(AdlibUrl.INTERSTITIAL_INVENTORY, width, height, handler);
	}
	
	/**
	 * Request a Dynamic Banner Ad View instance via Handler callback.
	 */
	public void requestDynamicBannerView(int width, int height, Handler handler) {
		if (context == null) return;
		// One request only; a failed rate draw reports -1 with "ADLIBr" instead of trying another
		// source.
		requestDynamicAd(AdlibUrl.BANNER_INVENTORY, width, height, handler);
	}
	
	/**
	 * Request a Dynamic Interstitial Ad View instance via Handler callback.
	 */
	public void requestDynamicIntersView(int width, int height, Handler handler) {
		if (context == null) return;
		requestDynamicAd(AdlibUrl.INTERSTITIAL_INVENTORY, width, height, handler);
	}

	/**
	 * Reports that the first interstitial ad of today was already used.
	 */
	public void notifyFirstAdUsed()
	{
		String msg = "The first interstitial ad of today was already used.";
		// The message goes out as -1 and the handler is kept, unlike the final failure in
		// loadNextInterstitial, which drops it.
		if(interstitialHandler != null)
		{
			interstitialHandler.sendMessage(
				Message.obtain(interstitialHandler, -1, msg));
		}

		AdlibLogger.getInstance().logWarning(getClass(), "DID_ERROR : " + msg);
	}
}
