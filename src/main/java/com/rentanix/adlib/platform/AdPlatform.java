/*
 * Keeps one shared object that holds the device and app identity (udid, user agent, carrier,
 * language code, package name), builds the query parameters for config and ad requests, and
 * fetches, caches and applies a config for each media key. A manager calls attach, which runs
 * initServices, and initServices runs start once; start fills udid on a background thread.
 * loadCachedConfig and fetchConfig first apply the config cached in SharedPreferences, then call
 * requestConfig when it is stale; requestConfig posts through HttpRequest and hands the answer to
 * parseConfig on the main looper. Stored keys have the form "group|key" in one preference file,
 * and the show methods use the attached manager for start and exit ads and dialogs.
 */
package com.rentanix.adlib.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.AdvertisingIdProvider;
import com.rentanix.adlib.UuidManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.exad.ExadManager;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.platform.interstitial.InterstitialAdLauncher;
import com.rentanix.adlib.util.AdlibLogger;
import com.rentanix.adlib.util.HttpRequest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public fields are read and written from many places, including udid, which the background
 * task in start writes.
 */
@SuppressLint("NewApi")
public class AdPlatform {
	
	/**
	 * Created on first getInstance and set to null by release, so the next getInstance builds a
	 * fresh object with started false and default fields.
	 */
	public static AdPlatform instance;
	
	/**
	 * Set by attach from the stored "gaid" value, then by start to the advertising ID or the UUID.
	 * It stays null until one of them runs: buildBaseParams then leaves it out and requestConfig
	 * sends a fixed value instead.
	 */
	public String udid = null;
	/**
	 * Filled once by initServices and reused by every request after that.
	 */
	public String userAgent = null;
	public String carrierName = null;
	/**
	 * Holds the locale's language code, such as "en", not a country code, and buildBaseParams
	 * refreshes it on every call that has a context.
	 */
	public String countryCode = null;
	public String packageName = null;
	
	/**
	 * Set at the start of start, and checked by initServices so that settings, UUID and
	 * advertising ID are loaded once for each instance.
	 */
	public boolean started = false;
	public HashMap<String, Handler> handlers = new HashMap<String, Handler>();	
	/**
	 * The single attached manager. Only an attach made while this is null sets it, and isAttached
	 * compares by identity.
	 */
	public AdlibManagerCore manager = null;
	/**
	 * Cleared when the start interstitial launches, so it shows at most once for each instance;
	 * attach resets it only while no manager is attached.
	 */
	public boolean enabled = true;
	/**
	 * Replaced as a whole by parseConfig. A null common field means no config has been parsed yet,
	 * which openUrl and makeLandingUrl check.
	 */
	public AdConfig config = new AdConfig();
    public String customUrl = null;
	
	public static AdPlatform getInstance(){
		if(instance == null){
			instance = new AdPlatform();
		}
		return instance;
	}

	/**
	 * The stored "gaid" is read before anything else, so udid is already set on later launches
	 * before the background task in start finishes.
	 */
	public void attach(AdlibManagerCore manager, Context context){		
		
		String udid = loadString(context, "gaid");
		if(udid != null && !udid.equals(""))
			this.udid = udid;
		
		// An attach made while another manager is attached keeps the first manager and does not
		// run initServices again; it only refreshes udid.
		if(this.manager == null){
			this.manager = manager;
			this.enabled = true;
			initServices(context);
		}
	}
	
	/**
	 * Ignored unless the same manager is attached. Once cleared, the next attach runs initServices
	 * again, which skips the steps start has already done.
	 */
	public void detach(AdlibManagerCore manager){
		if(this.manager != null && this.manager == manager){
			this.manager = null;
		}
	}
	
	public String getUdid(){
		return this.udid;
	}
	
	/**
	 * parseConfig sets this flag for the key even when parsing fails, so it means a parse was
	 * attempted, not that it succeeded.
	 */
	public boolean isConfigInitialized(Context context, String mediaKey){
		return loadBoolean(context, "config_initialized", mediaKey);
	}
	
	public boolean isStarted(){
		return this.started;
	}
	
	/**
	 * Returns a new builder on each call and leaves out any optional value that is null, for
	 * example "udid=U&ver=V&cc=en&ty=A&mo=M&br=B&os=O&bn=P&tm=T". It also caches the language code
	 * and package name from context; with a null context the cached values are used.
	 */
	public Uri.Builder buildBaseParams(Context context){
		
		Uri.Builder builder = new Uri.Builder();
		if(udid != null)
			builder.appendQueryParameter("udid", udid);
		
		builder.appendQueryParameter("ver", AdlibConfig.getInstance().getAdlibSDKVersion());
		
		if(userAgent != null)
			builder.appendQueryParameter("agent", userAgent);
		
		if(context != null){
			try {
				// Any failure here is swallowed, and the values from earlier calls remain in
				// place.
				countryCode = context.getResources().getConfiguration().locale.getLanguage();
				
				if(packageName == null)
					packageName = context.getPackageName();				
			} catch (Exception e) {
			}
		}
		
		if(countryCode != null)
			builder.appendQueryParameter("cc", countryCode);
		
		builder.appendQueryParameter("ty", "A");
		builder.appendQueryParameter("mo", Build.MODEL);		
		builder.appendQueryParameter("br", Build.BRAND);
		builder.appendQueryParameter("os", Build.VERSION.RELEASE);
		
		if(packageName != null)
			builder.appendQueryParameter("bn", packageName);
		
		if(carrierName != null)
			builder.appendQueryParameter("tm", carrierName);
		
		return builder;
	}
	
	/**
	 * Returns the lowercase hex MD5 of s encoded with the platform default charset, or null when
	 * MD5 is not available; a null s throws.
	 */
	public String md5(String s) {
	    String result = null;
	    try {
	    	MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
	            result = hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
	public int dpToPx(Context context, int dp){
		// Adding .5 before truncating rounds to the nearest pixel; 3 dp at density 1.5 gives
		// 4.5+.5=5.0, so 5 px, where plain truncation would give 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + .5f);
	}
	
	public int pxToDp(Context context, int px){
		// Truncates without rounding; 5 px at density 1.5 is 3.33, so 3 dp.
		return (int)(px / context.getResources().getDisplayMetrics().density);
	}
	
	public String getCachePath(Context context){
		// A folder under the app's private files dir; initServices keeps the image disk cache in
		// its "/image" subfolder.
		return context.getFilesDir().getAbsolutePath() + "/com.adlibr";
	}
	
	/**
	 * Destroys every child of parentView except keepView and returns whether keepView was a child;
	 * if it was not, all children are still removed.
	 */
	public boolean removeOtherViews(View keepView, ViewGroup parentView){
		boolean keepFound = false;
		
	  	ArrayList<View> removeList = new ArrayList<View>();
        int viewCount = parentView.getChildCount();   
	        for(int i=0;i<viewCount;i++){  
	            View child = parentView.getChildAt(i);
	            if(child != null){
	                if( child != keepView) {   
		            	removeList.add(child);
	                }else{
	                	keepFound = true;
	                }
	            }
	        }
	        
        // Children are gathered first and destroyed afterwards because destroyView removes each
        // one from the parent, which would shift indexes and skip children inside the counting
        // loop.
        for(int i=0;i<removeList.size();i++){
            destroyView(removeList.get(i));
        }
        
        removeList.clear();
        
        if(keepFound){
        	keepView.setVisibility(View.VISIBLE);
        }
        
        return keepFound;
	}
	
	/**
	 * Hides v, detaches it from its parent and then calls its public no-argument destroy() by
	 * reflection when it has one, such as WebView.destroy. Views without that method throw
	 * NoSuchMethodException, which is swallowed, and a null v only gets logged.
	 */
	public void destroyView(View v){
		AdlibLogger.getInstance().logInfo(AdPlatform.class, "destroyView:"+v);
		
		if(v != null){
			try {
				v.setVisibility(View.GONE);
				
				ViewParent p = v.getParent();
				if(p != null){
					ViewGroup pg = (ViewGroup) p;
					pg.removeView(v);
				}
				
				v.getClass().getMethod("destroy").invoke(v);
				
			} catch (IllegalArgumentException e) {	            			
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
			}	
		}
	}
	
	/**
	 * Before the link is opened, the cached config for mediaKey is parsed if none is loaded yet.
	 * The result is false when any step throws, for example when no app handles the URI, or when
	 * mediaKey is null while no config is loaded.
	 */
	public boolean openUrl(Context context, String clickUrl, String mediaKey, int type, int prod, int svc){
		
		boolean isSuccess = false;
		try{
			
			if(config.common == null){
				String adlibAdContent = "";
				
				if(!mediaKey.equals("")){
					adlibAdContent = loadStoredString(context, "config_data", mediaKey);
				}
				
				if(!adlibAdContent.equals("")){
					try {
						JSONObject json = new JSONObject(adlibAdContent);
						AdPlatform.getInstance().parseConfig(context, json, mediaKey, null);
					} catch (JSONException e) {
					}
				}
			}
			
			Uri uri = Uri.parse(clickUrl);
			Intent intent = new Intent();
			{
				// NEW_TASK is needed because context may be an application context rather than an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(uri);
			}
	
			context.startActivity(intent);
			
			isSuccess = true;
		}catch(Exception e){}
		
		return isSuccess;
	}
	
	/**
	 * Wraps defUrl in the click-tracking URL when the config has a clickUrl, such as
	 * "C?key=K&udid=U&...&type=1&prod=2&svc=3&landing=<encoded defUrl>". Without a clickUrl, or if
	 * any step throws, defUrl is returned unchanged, since url is assigned only at the end.
	 */
	public String makeLandingUrl(Context context, String defUrl, String mediaKey, int type, int prod, int svc){
		
		String url = defUrl;
    	try{
    		
			if(config.common == null){
				String adlibAdContent = "";
				
				if(!mediaKey.equals("")){
					adlibAdContent = loadStoredString(context, "config_data", mediaKey);
				}
				
				if(!adlibAdContent.equals("")){
					try {
						JSONObject json = new JSONObject(adlibAdContent);
						AdPlatform.getInstance().parseConfig(context, json, mediaKey, null);
					} catch (JSONException e) {
					}
				}
			}
			
			if(config.clickUrl != null && !config.clickUrl.equals("") && mediaKey != null){
				
				String fullUrl = config.clickUrl + "?";
				
				fullUrl += "key=" + mediaKey;
				fullUrl += "&udid=" + udid;				
				fullUrl += "&ver="+AdlibConfig.getInstance().getAdlibSDKVersion();
				// Only agent, tm and landing are URL-encoded; the other values are appended as
				// they are.
				if(userAgent != null)
					fullUrl += "&agent=" + URLEncoder.encode(userAgent, "utf-8");
				
				// This local variable hides the countryCode field and reads the language code
				// fresh, without updating the field.
				String countryCode = context.getResources().getConfiguration().locale.getLanguage();
				fullUrl += "&cc=" + countryCode;
				
				fullUrl += "&ty=A";				
				fullUrl += "&mo="+Build.MODEL;
				fullUrl += "&os="+Build.VERSION.RELEASE;
				fullUrl += "&bn="+context.getPackageName();
				if(carrierName != null)
					fullUrl += "&tm="+URLEncoder.encode(carrierName, "utf-8");
				
				fullUrl += "&type="+type;
				fullUrl += "&prod="+prod;
				fullUrl += "&svc="+svc;
				fullUrl += "&landing="+URLEncoder.encode(defUrl, "utf-8");
				
				url = fullUrl;

				AdlibLogger.getInstance().logDebug(getClass(), "paringUrl : "+url);
			}
			
    	}catch(Exception e){}
    	
    	return url;
	}
	
	public int getScreenWidth(Context context){
		try {
			// context must be an Activity; any other context causes a ClassCastException, and the
			// method returns 0.
			return ((Activity) context).getResources().getDisplayMetrics().widthPixels;
		} catch (Exception e) {
		}
		return 0;
	}
	
	public int getScreenHeight(Context context){
		try {
			return ((Activity) context).getResources().getDisplayMetrics().heightPixels;
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * True only when an active network exists and is connected; a null context or a missing
	 * service gives false.
	 */
	public boolean isNetworkConnected(Context context){
		try {
	        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

	        NetworkInfo info = manager.getActiveNetworkInfo();
	        if(info == null)
	        	return false;
	        
	        return info.isConnected();
		}catch(Exception e){ 
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
		return false;
	}
	
	/**
	 * Unlike isNetworkConnected, this is true whenever an active network entry exists, even while
	 * it is still connecting.
	 */
	public boolean hasNetworkInfo(Context context){
		try {
			
	        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

	        NetworkInfo info = manager.getActiveNetworkInfo();
	        if(info != null){
	        	return true;
	        }
			
		}catch(Exception e){ 
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
		return false;
	}
	
	/**
	 * The dialog manager is initialized on every call, and the settings, config and start run once
	 * per instance. After that the user agent is filled once, the image loader is set up once for
	 * the process, and the carrier name is read. Each later step has its own catch, so a failure
	 * in one does not skip the rest.
	 */
	public void initServices(Context context){
		
		AdlibDialogManager.getInstance().initialize();
		
		if(!getInstance().isStarted()){
	        AdlibConfig.getInstance().loadSettings(context);
	        AdlibConfig.getInstance().init(context);
			
			// The settings come first: start() keeps the UUID under their storage path.
			getInstance().start(context);		
		}
		
		try {		
			if(context != null){
				if(this.userAgent == null){
					// From API 17 the default user agent comes from a static call; older releases
					// need a temporary WebView, which is destroyed straight after.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
						userAgent = WebSettings.getDefaultUserAgent(context);
					}else{
				        WebView w = new WebView(context);
				        userAgent = w.getSettings().getUserAgentString();
						w.destroy();
					}
				}
			}
		}catch(Exception e){
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
		
		try {
			if(context != null){
						
				boolean imageLoaderInit = ImageLoader.getInstance().isInited();
				if(!imageLoaderInit){
							
					File path = null;
					try {					
						path = new File(getCachePath(context) + "/image");
						if (!path.exists())
							path.mkdirs();
						
						// mkdirs can fail without throwing, so existence is checked again before
						// falling back to the library's cache directory.
						if (!path.exists())
							path = StorageUtils.getCacheDirectory(context);
										
					} catch (Exception e) {
						path = StorageUtils.getCacheDirectory(context);
					}		
	
					DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
					    .build();
		
					// This local config is the image loader setup and hides the ad config field;
					// the disk cache has no size limit.
					ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
						.defaultDisplayImageOptions(defaultOptions)
						.diskCache(new UnlimitedDiskCache(path))
						.build();
					
					ImageLoader.getInstance().init(config);
				}
			}
		}catch(Exception e){
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}	
		
		try {
			// A null context throws here, the exception is swallowed, and carrierName stays as it
			// was. The two ISO values are only logged.
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getNetworkOperatorName();
			
			AdlibLogger.getInstance().logDebug(getClass(), "getNETWORKCountryIso:"+manager.getNetworkCountryIso());
			AdlibLogger.getInstance().logDebug(getClass(), "getSimCountryIso:"+manager.getSimCountryIso());
			
		}catch(Exception e){}
	}
	
	/**
	 * Releases the config, dialog and exad singletons and drops the shared instance. Code that
	 * still holds this object keeps its fields, but getInstance will build a new one.
	 */
	public void release() {
		
        AdlibConfig.getInstance().release();
        AdlibDialogManager.getInstance().release();
        ExadManager.getInstance().release();
        
		instance = null;
	}

	/**
	 * Builds a fresh AdConfig and fills only the keys that are present, so absent ones keep
	 * AdConfig's defaults. The field and the manager are updated only if the whole parse succeeds;
	 * a bad value, such as a non-numeric banner_time, keeps the old config. updateTime is the
	 * parse time in milliseconds, which requestConfig later stores.
	 */
	public void parseConfig(Context context, JSONObject json, String mediaKey, AdlibManagerCore am){
		
		AdConfig config = new AdConfig();
  		
		try {
			
			config.updateTime = new Date().getTime();
		
			JSONObject xcommon = null;
			if(!json.isNull("xcommon")){    				
				// The raw xcommon object is kept. Its being non-null is what openUrl and
				// makeLandingUrl treat as a loaded config.
				config.common = (xcommon = json.getJSONObject("xcommon"));
				if(!xcommon.isNull("config_url")) config.configUrl = xcommon.getString("config_url");
				if(!xcommon.isNull("click_url")) config.clickUrl = xcommon.getString("click_url");
				if(!xcommon.isNull("pkg_url")) xcommon.getString("pkg_url");
				if(!xcommon.isNull("xad_date")) config.adDate = xcommon.getString("xad_date");
			}
	
			JSONObject xsmart = null;
			if(!json.isNull("xsmart")){
				config.smart = (xsmart = json.getJSONObject("xsmart"));
				if(!xsmart.isNull("request_url")) config.smartRequestUrl = xsmart.getString("request_url");
				if(!xsmart.isNull("demo_url")) config.smartDemoUrl = xsmart.getString("demo_url");
	
				if(!xsmart.isNull("banner_time")) config.bannerTime = xsmart.getInt("banner_time");
				if(!xsmart.isNull("half_time")) config.halfTime = xsmart.getInt("half_time");
			}
			
			JSONObject xpreload = null;
			if(!json.isNull("xpreload")){
				xpreload = json.getJSONObject("xpreload");
				if(!xpreload.isNull("interval")) config.preloadInterval = xpreload.getInt("interval");
				if(!xpreload.isNull("check")) config.preloadCheck = xpreload.getInt("check");
				if(!xpreload.isNull("display")) config.preloadDisplay = xpreload.getInt("display");
			}			
			
			JSONObject xschedule = null;
			if(!json.isNull("xschedule")){
				config.schedule = (xschedule = json.getJSONObject("xschedule"));
				
				if(!xschedule.isNull("inters_use")){
					config.intersUse = xschedule.getInt("inters_use");
				}
				
				if(!xschedule.isNull("banner_use")){
					config.bannerUse = xschedule.getInt("banner_use");
				}	
				
				// half_use overrides banner_use
				if(!xschedule.isNull("half_use")){
					config.bannerUse = xschedule.getInt("half_use");
				}	
				
				if(!xschedule.isNull("inters_daily_freq")){
					// Only the exact string "Y" gives true; "y", "N" or any other value gives
					// false.
					config.intersDailyFreq = xschedule.getString("inters_daily_freq").equals("Y");												
				}
			} 
			
			this.config = config;
			if(am != null){
				am.setConfig(config);
			}
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
		
		// Runs after the try block, so the flag is saved even when parsing threw.
		saveBoolean(context, "config_initialized", mediaKey, true);
	}
	
	/**
	 * Sends the base parameters plus key (and date when known) by POST, and answers on callback
	 * through the main looper: 1 with a text on error, 2 with the data JSON string on success, and
	 * 3 when non-immediate data is null or unparsable. A null or empty mediaKey, or a null
	 * context, sends nothing and reports nothing.
	 */
	public void requestConfig(final Context context, 
							  final String mediaKey,
							  final AdlibManagerCore am,
							  final Handler callback, 
							  final boolean isImmediateRequest ){
		
		AdlibLogger.getInstance().logDebug(AdPlatform.class, "===========requestConfig : " + mediaKey + ", udid : " + udid + ", isRetry : " + isImmediateRequest + "=============");
		
		try{
			if(mediaKey != null && !mediaKey.equals("")){
				if(context != null){		
					
					Uri.Builder builder = getInstance().buildBaseParams(context);
					
					if(udid == null){
						// Without a udid a fixed value is sent, so the parameter is always present
						// on config requests.
						builder.appendQueryParameter("udid", "xxxxxxxxxx");
					}
					
					builder.appendQueryParameter("key", mediaKey);
					
					// Sends the xad_date of the current config only when an earlier parse filled
					// it.
					if(config != null && config.adDate != null){
						builder.appendQueryParameter("date", config.adDate);
					}
					
					if(builder.build().getEncodedQuery() != null && !builder.build().getEncodedQuery().equals("")){
						
						// The handler runs on the main looper, so parseConfig and the callback
						// messages run on the UI thread whatever thread called this method.
						Handler tempHandler = new Handler(Looper.getMainLooper()){
					    	@Override
					    	public void handleMessage(Message message){
					    		
					    		switch(message.what){
					    		case 1: // error
					    			
					    			AdlibLogger.getInstance().logDebug(getClass(), "HTTP Connection : Error - "+((message.obj != null)?message.obj.toString():""));
					    			
					    			if(callback != null){
					    				callback.sendMessage(Message.obtain(callback, 1, "HTTP Connection : Error - "+((message.obj != null)?message.obj.toString():"")));
					    			}
					    			
					    			break;
					    		case 2: // success
					    			
					    			AdlibLogger.getInstance().logDebug(getClass(), "HTTP Connection : Success");
					    			
					    			String responseBody = (String)message.obj;
					    			try {
						    			JSONObject json = new JSONObject(responseBody);		
										// A result other than "0" falls through to message 1
										// "[Receive Data Error]".
										if(json.getString("result").equals("0")){    				

											JSONObject data = null;
											
							    			if(json.isNull("data")){
							    				// Without data, a normal request reports 3 and an
							    				// immediate request reports 1; the same split is
							    				// used for parse errors below.
							    				if(callback != null && !isImmediateRequest){						    					
						    						callback.sendEmptyMessage(3);
							    				}
							    				else if(callback != null && isImmediateRequest){
							    					callback.sendMessage(Message.obtain(callback, 1, "[Receive Data Null]"));
							    				}
							    				
							    				return;
											}
											
											data = json.getJSONObject("data");
							    			
							    			// Must run before the saves below, because the stored
							    			// time is read from this.config.updateTime. If the
							    			// parse fails, the time of the previous config is
							    			// stored instead.
							    			AdPlatform.this.parseConfig(context, data, mediaKey, am);
							    			
											// Seconds; it stays 600 when data has no integer
											// "interval". The cache check later limits the stored
											// value to 1..3600.
											int interval = 600;
											try{
												interval = data.getInt("interval");
											}catch(Exception e){}
											
							    			AdlibLogger.getInstance().logDebug(getClass(), "adConfig.updateDate : " + AdPlatform.this.config.updateTime);
							    			
							    			// The raw data string is stored, not the parsed
							    			// object, so every cached load parses it again.
							    			AdPlatform.this.saveStoredString(context, "config_data", mediaKey, json.getString("data"));
							    			AdPlatform.this.saveLong(context, "config_data_utime", mediaKey, AdPlatform.this.config.updateTime);
							    			AdPlatform.this.saveLong(context, "config_data_interval", mediaKey, interval);
							    			
							    			// Success is reported only when both am and callback
							    			// are given; the schedule is set on am before message
							    			// 2 is sent.
							    			if(am != null && callback != null){
							    				
							    				if(!data.isNull("xschedule")){
							    					am.setSchedule(data.getString("xschedule"));
							    				}
							    				
						    					callback.sendMessage(Message.obtain(callback, 2, json.getString("data")));
							    			}
							    			
							    			return;
										}
										
										if(callback != null){
											callback.sendMessage(Message.obtain(callback, 1, "[Receive Data Error]"));
										}
					    			}catch(Exception e){
							    		AdlibLogger.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:"+e.toString()+", msg:"+e.getMessage());
									
						    			if(callback != null && !isImmediateRequest){						    					
	    									callback.sendEmptyMessage(3);
						    			}
						    			else if(callback != null && isImmediateRequest){
						    				callback.sendMessage(Message.obtain(callback, 1, "[Receive Data Parsing Error] e:"+e.toString()+", msg:"+e.getMessage()));
						    			}
					    			}
					    			break;
					    	    }    	
					    	}
					    };
					    
					    String requestUrl = null; 
					    if(config != null){
						    requestUrl = config.getRequestUrl();
					    }
					    
					    // With requestUrl set to null, the endpoint becomes customUrl when it is
					    // an http or https URL, and AdlibUrl.CONFIG_URL otherwise.
					    if(isImmediateRequest){
					    	requestUrl = null;
					    }
					    	
			    		if(requestUrl != null && !requestUrl.equals("")){
					    	HttpRequest request = new HttpRequest(tempHandler);
					    	request.execute(requestUrl, builder, HttpRequest.HttpMethod.POST);
			    		}else if(this.customUrl != null && (this.customUrl.startsWith("http://") || this.customUrl.startsWith("https://") )){
			    			new HttpRequest(tempHandler).execute(
			    					this.customUrl,
			    					builder, HttpRequest.HttpMethod.POST);
			    		}else{			    		
					    	new HttpRequest(tempHandler).execute(
					    			AdlibUrl.CONFIG_URL,
					    			builder, HttpRequest.HttpMethod.POST);
			    		}
					}else{
	    				AdlibLogger.getInstance().logError(AdPlatform.class, "The config parameter is empty.");
    					if(callback != null){
    						callback.sendMessage(Message.obtain(callback, 1, "The config parameter is empty."));
    					}
					}
				}
			}
		}catch(Exception e){
			// An exception thrown while building the request is reported as a bare message 1, with
			// no obj.
			if(callback != null){
				callback.sendEmptyMessage(1);
			}
			AdlibLogger.getInstance().logError(AdPlatform.class, "[AdlibAdPlatform] e:"+e.toString()+", msg:"+e.getMessage());
		}
	}
	
	/**
	 * The parameters of an ad request: the base ones, the key, the ad type and its size.
	 */
	public Uri.Builder buildAdParams(Context context, String key, int type, int width, int height){
		return buildBaseParams(context)
				.appendQueryParameter("key", key)
				.appendQueryParameter("type", "" + type)
				.appendQueryParameter("w", "" + width)
				.appendQueryParameter("h", "" + height);
	}
	
	/**
	 * Asks the ad server at url for an ad. The handler gets 1 with the answer when its result is
	 * "0", else -1 with an AdlibUrl error code in arg1 and the reason in obj.
	 */
	public void requestAd(String url, Uri.Builder params, final Handler handler){
		// handler is used without a null check, so callers must pass one. Any HttpRequest message
		// other than 1 or 2 is ignored.
		Handler tempHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message message){
				switch(message.what){
				case 1:
					handler.sendMessage(Message.obtain(handler, -1, AdlibUrl.NETWORK_ERROR, 0, "HTTP Connection : Error - " + message.obj));
					break;
				case 2:
					try {
						JSONObject json = new JSONObject((String) message.obj);
						if(json.getString("result").equals("0")){
							handler.sendMessage(Message.obtain(handler, 1, json));
						}else{
							handler.sendMessage(Message.obtain(handler, -1, AdlibUrl.NO_AD, 0, "[No Ad] result : " + json.getString("result")));
						}
					}catch(Exception e){
						handler.sendMessage(Message.obtain(handler, -1, AdlibUrl.DATA_ERROR, 0, "[Receive Data Parsing Error] e:" + e));
					}
					break;
				}
			}
		};
		new HttpRequest(tempHandler).execute(url, params, HttpRequest.HttpMethod.POST);
	}
	
	/**
	 * Returns the live object; parseConfig replaces the field, so a reference taken earlier does
	 * not see later configs.
	 */
	public AdConfig getConfig(){
		return config;
	}

	/**
	 * started is set first, so initServices does not run start again. The UUID loads on the
	 * calling thread, and the advertising ID is fetched in an AsyncTask; until that finishes, udid
	 * keeps the stored gaid or null.
	 */
	public void start(final Context context) {
		this.started = true;
		
		UuidManager.getInstance().loadUuid(context);		
		String uuid = UuidManager.getInstance().getUuid();
		AdlibLogger.getInstance().logDebug(getClass(), uuid);
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			public String doInBackground(Void... voids) {	
				
				String adId = AdvertisingIdProvider.getInstance().fetchAdvertisingId(context);	
				AdlibLogger.getInstance().logDebug(getClass(), adId);
				
				if(adId != null && !adId.equals(""))
			        udid = adId;
				else
					udid = UuidManager.getInstance().getUuid();
				
				// Only a non-empty advertising ID is saved, so when the ID is missing the earlier
				// stored gaid stays for attach to read.
				if(adId != null && !adId.equals(""))
					savePreference(context, "gaid", adId);
				
				return adId;
			}			
		};		
			
		task.execute();
	}
	
	/**
	 * Each save helper does nothing when context, group or key is null, writes "group|key", such
	 * as "config_data|K", to the one preference file, and commits with apply, which writes to disk
	 * in the background.
	 */
	public void saveBoolean(Context context, String group, String key, boolean value){
		
		if(context == null || group == null || key == null) return;
		
		try {
			SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = s.edit();
			ed.putBoolean(group + "|" + key, value);
			ed.apply();
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}	
	
	public void saveLong(Context context, String group, String key, long value){
		
		if(context == null || group == null || key == null) return;
		
		try {
			SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = s.edit();
			ed.putLong(group + "|" + key, value);
			ed.apply();
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}	
	
	public void saveStoredString(Context context, String group, String key, String value){
		if(context == null || group == null || key == null) return;
		
		try {
			SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = s.edit();
			ed.putString(group + "|" + key, value);
			ed.apply();
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * Writes key with no group prefix, as start does for "gaid", which loadString reads back.
	 */
	public void savePreference(Context context, String key, String value){
		if(context == null || key == null) return;
		
		try {
			SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = s.edit();
			ed.putString(key, value);
			ed.apply();
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	/**
	 * The loaders are synchronized on this object and return "", 0 or false when the entry is
	 * missing or an argument is null, so a missing value looks the same as a stored default.
	 */
	public synchronized String loadStoredString(Context context, String group, String key){
		if(context == null || group == null || key == null) return "";
		
		try {
	        SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			return s.getString(group + "|" + key, "");
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(getClass(), e);
		}
		
		return "";
	}
	
	public synchronized long loadLong(Context context, String group, String key){
		if(context == null || group == null || key == null) return 0;
		
		try {
	        SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			return s.getLong(group + "|" + key, 0);
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(getClass(), e);
		}
		
		return 0;
	}
	
	public synchronized boolean loadBoolean(Context context, String group, String key){
		if(context == null || group == null || key == null) return false;
		
		try {
	        SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			return s.getBoolean(group + "|" + key, false);
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(getClass(), e);
		}
		
		return false;
	}
	
	public synchronized String loadString(Context context, String key){
		if(context == null || key == null) return "";
		
		try {
	        SharedPreferences s = context.getSharedPreferences(AdlibUrl.PREFERENCE_NAME, Context.MODE_PRIVATE);
			return s.getString(key, "");
		} catch (Exception e) {
			AdlibLogger.getInstance().logException(getClass(), e);
		}
		
		return "";
	}
	
	/**
	 * Applies the cached config at once, then requests a new one unless the cache is fresh. With
	 * interval 600 and a config saved at time T, a call at T+300 s returns early, and a call at
	 * T+700 s sends a request.
	 */
	public void loadCachedConfig(final Context context, 
								 final String mediaKey, 
								 final AdlibManagerCore core){
		
		try {			
		
			if(mediaKey != null && !mediaKey.equals("")){
				
				String data = "";				
					
				if(!mediaKey.equals("")){
					data = loadStoredString(context, "config_data", mediaKey);
				}
				
				AdlibLogger.getInstance().logDebug(getClass(), mediaKey + " - saved config data : " + data);
				
				if(!data.equals("")){
					
					try {
						JSONObject json = new JSONObject(data);
						AdPlatform.getInstance().parseConfig(context, json, mediaKey, core);
					} catch (JSONException e) {
					}
					
					try {
		    			JSONObject json = new JSONObject(data);
		    			if(!json.isNull("xschedule")){
		    				// The schedule is passed as a raw JSON string; a null core throws, and
		    				// the empty catch swallows it.
		    				core.setSchedule(json.getString("xschedule"));
		    			}
					}catch(Exception e){
					}
				}
				
				long lastTime = getInstance().loadLong(context, "config_data_utime", mediaKey);
				long interval = getInstance().loadLong(context, "config_data_interval", mediaKey);
				// A missing or out-of-range interval falls back to 600 seconds; 0 and 7200 both
				// become 600, while 3600 is kept.
				if(interval <= 0 || interval > 3600){
					interval = 600;
				}

				// With no cached data or no stored time the freshness check is skipped and a
				// request is always sent.
				if(!data.equals("") && lastTime > 0){
					if(lastTime > new Date().getTime() - interval * 1000){
						AdlibLogger.getInstance().logDebug(getClass(), "Already you got config information.");
						return;
					}
					
					AdlibLogger.getInstance().logDebug(getClass(), "You need to get config information.");
				}
					
				// Message 1 (an error) triggers a second request with isImmediateRequest set. That
				// request skips the configured request URL.
				Handler requestHandler = new Handler(){
			    	@Override
			    	public void handleMessage(Message message){
					    switch(message.what){
					    case 1: 
					    	// The retry passes a null callback, so its outcome is not reported. A
					    	// message 3 (no data) triggers no retry.
					    	getInstance().requestConfig(context, mediaKey, core, null, true);
					    	break; 
					    }
			    	}
			    };
				
				getInstance().requestConfig(context, mediaKey, core, requestHandler, false);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Works like loadCachedConfig but reports to callback: an empty 2 when the cache is fresh, 1
	 * when mediaKey is empty or something throws. Otherwise callback goes straight to
	 * requestConfig, with no retry on error.
	 */
	public void fetchConfig(final Context context, 
			 final String mediaKey, 
			 final AdlibManagerCore core,
			 final Handler callback){
		
		try {						
			if(mediaKey != null && !mediaKey.equals("")){
				
				String data = "";				
					
				if(!mediaKey.equals("")){
					data = loadStoredString(context, "config_data", mediaKey);
				}
				
				AdlibLogger.getInstance().logDebug(getClass(), mediaKey + " - saved config data : " + data);
				
				if(!data.equals("")){
					
					try {
						JSONObject json = new JSONObject(data);
						AdPlatform.getInstance().parseConfig(context, json, mediaKey, core);
					} catch (JSONException e) {
					}
					
					try {
		    			JSONObject json = new JSONObject(data);
		    			if(!json.isNull("xschedule")){
		    				core.setSchedule(json.getString("xschedule"));
		    			}
					}catch(Exception e){
					}
				}
				
				long lastTime = getInstance().loadLong(context, "config_data_utime", mediaKey);
				long interval = getInstance().loadLong(context, "config_data_interval", mediaKey);
				if(interval <= 0 || interval > 3600){
					interval = 600;
				}

				if(!data.equals("") && lastTime > 0){
					if(lastTime > new Date().getTime() - interval * 1000){
						AdlibLogger.getInstance().logDebug(getClass(), "Already you got config information.");
						if(callback != null)
							callback.sendEmptyMessage(2);
						return;
					}
					
					AdlibLogger.getInstance().logDebug(getClass(), "You need to get config information.");
				}
					
				getInstance().requestConfig(context, mediaKey, core, callback, false);
			}else{
				if(callback != null)
					callback.sendMessage(Message.obtain(callback, 1, "The mediaKey is empty."));
			}
		} catch (Exception e) {
			if(callback != null){
				callback.sendEmptyMessage(1);
			}
		}
	}
	
	public boolean isAttached(AdlibManagerCore am){
		return this.manager != null && this.manager == am;
	}
	
	public void showStartDialog(final AdlibManagerCore core, final Context context){
		if (isAttached(core)) {
			AdlibDialogManager.getInstance().load(new Handler(){
		    	@Override
		    	public void handleMessage(Message message){
		    		if(message.what == 10){
						boolean result = ((AdlibManager) core).tryShowDialog(context, "@start");
		    			AdlibLogger.getInstance().logDebug(getClass(), "showStartDialog : " + result);
		    		}
		    	}
		    });
		}
	}
	
	public void showEndDialog(final AdlibManagerCore core, final Context context){
		try {			
			
			// Acts only while the Activity is finishing; a context that is not an Activity throws,
			// and the exception is swallowed.
			if (isAttached(core) && ((Activity)context).isFinishing()) {
				boolean result = ((AdlibManager) core).tryShowDialog(context, "@exit");
				AdlibLogger.getInstance().logDebug(getClass(), "showEndDialog : " + result);
			}
			
		} catch (Exception e) {
		}
	}
	
	public void showStartInterstitial(final AdlibManagerCore core, final Context context){
		try {
			// Needs the attached manager and the enabled flag. When the manager is not ready, it
			// is told so; when it is ready but "@start" is disabled, nothing happens.
			if(isAttached(core) && enabled){
				
				if(((AdlibManager) core).isStartReady()){ 
					
					if(AdlibDialogManager.getInstance().isEnabled("@start")){
						
						// The delay is posted to the calling thread's Looper, and enabled is
						// cleared only when the runnable runs, not when it is scheduled.
						new Handler().postDelayed(new Runnable(){
              				@Override
			    			public void run(){
			    				
								enabled = false; // once
				    			InterstitialAdLauncher launcher = new InterstitialAdLauncher(context, core, false, true);
				        		launcher.show("@start");
				        		
				        		AdlibLogger.getInstance().logDebug(getClass(), "showStartIntersitialAd");
			    			}
						}, 500); // 0.5 second
					}
			    	
				}else{
					((AdlibManager) core).onStartNotReady(); 
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void showEndInterstitial(final AdlibManagerCore core, final Context context){
		try {		
			if (isAttached(core)) {
				
		        if (((Activity)context).isFinishing()) {

					boolean shown = false;
					
					if(AdlibDialogManager.getInstance().isEnabled("@exit")){						
						shown = ((AdlibManager) core).showInterstitial("@exit");
		        		AdlibLogger.getInstance().logDebug(getClass(), "showEndInterstitialAd : " + shown);
					}
					
					// When no exit interstitial was shown, either because "@exit" is disabled or
					// because showInterstitial returned false, the shared state is released here
					// at once; after a shown interstitial this method releases nothing.
					if(!shown){
						release();
					}
		        }
			}
			
		} catch (Exception e) {}
	}

	/**
	 * An exchange ad may show only while it is still a child of its banner.
	 */
	public boolean checkAdReady(AdlibAdBannerExchange view, AdlibAdBanner banner){
		return view != null && banner != null && view.getParent() == banner;
	}

	public void registerHandler(String key, Handler handler) {
		try {
			// A second registration under the same key replaces the first.
			this.handlers.put(key, handler);
		}catch(Exception e){}
	}
	
	public Handler getHandler(String key){
		try {
			Handler h = null;
			// Returns null when nothing is registered under key.
			if(this.handlers.containsKey(key)){
				h = this.handlers.get(key);
			}
			return h;
		}catch(Exception e){}

		return null;
	}
	
	public void loadImage(String url, ImageView view){
		try {
			// ImageLoader must have been initialized by initServices first; otherwise it throws,
			// and the exception is logged here.
			ImageLoader.getInstance().displayImage(url, view);
		}catch(Exception e){
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}
	
	public void loadImageWithListener(String url, ImageView view, ImageLoadingListener loadListener){
		try {
			// Same as loadImage with a listener, but failures are swallowed without logging.
			ImageLoader.getInstance().displayImage(url, view, loadListener);
		}catch(Exception e){
		}
	}
	
	public void cancelImage(ImageView view){
		try {
			ImageLoader.getInstance().cancelDisplayTask(view);
		}catch(Exception e){
			AdlibLogger.getInstance().logException(AdPlatform.class, e);
		}
	}

    public void setCustomUrl(String url){
        this.customUrl = url;
    }
}
