/*
 * Drives one interstitial ad's lifecycle on top of AdlibManagerCore state such as context,
 * adViewContainer and preloadThread. load hands config loading to AdPlatform; onResume resets
 * preload state, stores the context and starts one preload thread once a container exists, while
 * onPause releases resources and pauses it. requestInterstitial fetches ad JSON through
 * InterstitialAdLoader into interstitialData and reports to the caller's handler; showInterstitial
 * uses that cached ad once and launches AdlibDialogActivity. Both need a context set by onResume
 * first, and cached ads expire 600000 ms (ten minutes) after their "adDate".
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

import org.json.JSONObject;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLoader;
import com.rentanix.adlib.util.AdlibLogger;

/**
 * 전면 광고 매니저 클래스.
 */
public class AdlibInterstitialManager extends AdlibManagerCore {

	/**
	 * The last fetched ad, with "adDate" in epoch milliseconds and "adMode"; a missing "adDate"
	 * counts as 0, so such data is always treated as expired.
	 */
	public JSONObject interstitialData = null;
	/**
	 * Makes reset() run only once per instance; later calls return without touching the schedule.
	 */
	public boolean initialized = false;
	
	/**
     * 생성자.
     *
     */
    public AdlibInterstitialManager() {}
	
    /**
     * 생성자.
     *
     * @param adlibKey 애드립 키
     */
    public AdlibInterstitialManager(String adlibKey) {
    	this.adlibKey = adlibKey;
    }

    /**
     * 애드립 키를 설정한다.
     *
     * @param adlibKey 애드립 키
     */
    @Override
    public void setAdlibKey(String adlibKey) {
    	this.adlibKey = adlibKey;
    }

    @Override
    public void stop() {}

    @Override
    public int getInventoryType() {
    	return AdlibUrl.INTERSTITIAL_INVENTORY;
    }

    /**
     * 후면 광고를 로딩한다.
	 *
     * @param context the context
     */
    @Override
    public void load(Context context) {
		// No ad request is made here; only the platform's cached config is loaded for this
		// manager.
		AdPlatform.getInstance().loadCachedConfig(context, adlibKey, this);
    }	
    
    /**
     * 일시중지 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onPause(Context context) {
    	synchronized (this) {
			try {
				// Resources are released before the preload thread is paused, all under the same
				// lock that onResume takes.
				releaseResources();
				pausePreloadThread();
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
    } 
    
    /**
     * 시작 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onResume(Context context) {
    	synchronized (this) {
			try {
				// The shown ad resumes before the context is set. The context must be set before
				// startPreload, which depends on adViewContainer being available.
				resetPreloadState();
				this.context = context;
				startPreload();
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
    }
    
    /**
     * 시작 이벤트를 처리한다.
	 *
     * @param context the context
     * @param handler 이벤트 핸들러
     */
	@Override
	public void onResume(Context context, Handler handler) {
		synchronized (this) {
			try {
				statusHandler = handler;
				resetPreloadState();
				this.context = context;
				startPreload();
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
	}
    
    /**
     * 종료 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onDestroy(Context context) {
    	synchronized (this) {
			try {
				destroyAdsContainer();
				
				this.context = null;
				AdPlatform.getInstance().detach(this);
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
    }
    
    @Override
    public void reset() {
    	synchronized (this) {
			// Once initialized, failCount, lastLoadTime and the schedule are kept as they are on
			// repeated calls.
			if ( initialized ) return;
			
			failCount = 0;
			lastLoadTime = 0;
			
			scheduleItems.clear();
			// The schedule is replaced by exactly one item, so items added earlier are dropped.
			scheduleItems.add(new ScheduleItem("7", 20));
			initialized = true;
    	}
    }
    
    @Override
    public void startPreload() {
    	// Without a container no thread starts; the next onResume calls this again.
    	if ( adViewContainer == null) {
    		return;
    	}
    	
    	// At most one preload thread exists at a time; lastLoadTime is zeroed only when a new one
    	// is created.
    	if (preloadThread == null) {
    		lastLoadTime = 0;
    		preloadThread = new PreloadThread();
    		preloadThread.start();
    	}
    }
    
	/**
     * 전면 광고를 사전 요청한다.
     *
     * @param handler the handler
     */
	public void requestInterstitial( Handler handler ) {
		preloadHandler = handler;
		// The key is built from this.toString(), the same string showInterstitial puts into the
		// Bundle as "amc".
		AdPlatform.getInstance().registerHandler(this.toString()+"_preload", preloadHandler);
		// A fresh cached ad ends the call early with no new request, though the handler was still
		// registered above; e.g. an adDate five minutes old gives 300000 ≤ 600000, so it returns.
		if ( interstitialData != null ) {
			long adDate = 0;
			try {
				adDate = interstitialData.getLong("adDate");
			} catch (Exception e) {}
			if( new Date().getTime() - adDate > 600000 ) {
				interstitialData = null;
			} else {
				return;
			}
		}
		
	    // The no-argument Handler binds to the calling thread's Looper, so this method must be
	    // called on a thread that has one.
	    Handler interstitialHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch ( msg.what ) {
				case 1 :
					interstitialData = (JSONObject)msg.obj;
					// A what-1 result is stored as the cached ad before the caller is told; the
					// caller receives a fixed string, not the JSON.
					if ( preloadHandler != null ) preloadHandler.sendMessage(Message.obtain(preloadHandler, 1, "ADLIBr"));
					break;
				case -1 :
					if ( preloadHandler != null ) preloadHandler.sendEmptyMessage(-1);
					break;
				}
			}
		};
	    InterstitialAdLoader loader = new InterstitialAdLoader(context, this, false, false, false);
		loader.load(interstitialHandler);
    }
    
    /**
     * 전면 광고가 로딩되었는지 확인한다.
     *
     * @return true, if is loaded interstitial
     */
    public boolean isLoadedInterstitial() {
    	// Returns false with no context, no network, no cached ad, or a stale one; a stale ad is
    	// also cleared here.
    	if (context == null) return false;
    	
    	if(!AdPlatform.getInstance().isNetworkConnected(context))
    		return false;
    	
		if ( interstitialData == null ) return false;
		
		long adDate = 0;
		try {
			adDate = interstitialData.getLong("adDate");
		} catch (Exception e) {}
		if( new Date().getTime() - adDate > 600000 ) {
			interstitialData = null;
			return false;
		}
		
    	return true;
    }
    
    /**
     * 전면 광고를 보여준다.
     *
     */
	public void showInterstitial() {
		if ( !isLoadedInterstitial() ) return;
		
		// adMode stays 0 and data stays null if parsing fails; data is only filled for the
		// exchange mode.
		int adMode = 0;
		String data = null;
		try {
			adMode = interstitialData.getInt("adMode");
			if (adMode == AdlibUrl.REQ_INTERSTITIAL_EXCHANGE_AD) {
				data = interstitialData.getJSONObject("adData").toString();
			}
		} catch (Exception e) {}
		
    	try {
			// With a non-Activity context nothing is shown and the cached ad is kept.
			if ( !(context instanceof Activity) ) return;
			
			// The cache is cleared before launching, so each fetched ad is shown at most once.
			interstitialData = null;
			Bundle b = new Bundle();
			b.putString("type", "interstitial");
			b.putBoolean("isFull", true);
			b.putString("amc", this.toString());
			b.putBoolean("preload", true);
			b.putString("mediaKey", getAdlibKey());
			b.putInt("adMode", adMode);
			b.putString("data", data);
			
			Intent in = new Intent(context, AdlibDialogActivity.class);
			in.putExtras(b);		
			((Activity)context).startActivity(in);
		} catch (Exception e) {}
   	}
}
