/*
 * Holds one ad configuration as public fields with plain getters, and has no logic of its own.
 * Most getters return the field of the same name, but four map onto the config's section fields:
 * getFullRate returns intersUse, the same value as getIntersRate, and getRefreshInterval,
 * getInterstitialInterval and getShowInterval return preloadInterval, preloadCheck and
 * preloadDisplay. AdlibAdBanner reads getRefreshRate and getMaxCount as cool-time values after a
 * successful exchange ad. Nothing is validated, so a field holds whatever its last writer set.
 */
package com.rentanix.adlib.platform;

import org.json.JSONObject;

public class AdConfig {
	public JSONObject response;
	public JSONObject adData;

	public String adUnitId;
	public String title;
	public String subtitle;
	
	public int requestInterval = 100;
	
	public boolean enabled;
	
	public int bannerWidth = 100;
	public int bannerHeight = 100;
	
	/**
	 * Default cache lifetimes in seconds: 10 * 60 = 600 (ten minutes), 120 * 60 = 7200 (two
	 * hours), 7 * 24 * 60 * 60 = 604800 (seven days).
	 */
	public int shortCacheSeconds = 10 * 60;
	public int mediumCacheSeconds = 120 * 60;
	public int longCacheSeconds = 7 * 24 * 60 * 60;
	
	public JSONObject metadata;
	
	/**
	 * Stays -1 until a writer sets it, so -1 can be told apart from any real time value.
	 */
	public long lastLoadedAt = -1;
	public String clickUrl;
	public String imageUrl;
	
	public int maxCount;
	public int refreshRate;
	
	/**
	 * The sections of the ad server's config (AdPlatform.parseConfig). Rates are percents, 100
	 * when the config has none; intervals are seconds.
	 */
	public JSONObject common;
	public String configUrl;
	public String adDate;
	
	public JSONObject smart;
	public String smartRequestUrl;
	public String smartDemoUrl;
	public int bannerTime;
	public int halfTime;
	
	/**
	 * Defaults to 10 * 60 = 600 seconds and is returned by getRefreshInterval.
	 */
	public int preloadInterval = 10 * 60;
	public int preloadCheck;
	public int preloadDisplay;
	
	public JSONObject schedule;
	public int intersUse = 100;
	public int bannerUse = 100;
	public boolean intersDailyFreq;
	
	public long updateTime;
	
	public String getRequestUrl()
	{
		return configUrl;
	}
	
	public int getIntersRate()
	{
		return intersUse;
	}
	
	public int getBannerRate()
	{
		return bannerUse;
	}
	
	public int getFullRate()
	{
		return intersUse;
	}
	
	public boolean isDailyLimitEnabled()
	{
		return intersDailyFreq;
	}
	
	public int getRefreshInterval()
	{
		return preloadInterval;
	}
	
	public int getInterstitialInterval()
	{
		return preloadCheck;
	}
	
	public int getShowInterval()
	{
		return preloadDisplay;
	}
	
	public String getAdUnitId()
	{
		return adUnitId;
	}
	
	public int getRequestInterval()
	{
		return requestInterval;
	}
	
	public int getBannerWidth()
	{
		return bannerWidth;
	}
	
	public int getBannerHeight()
	{
		return bannerHeight;
	}
	
	public boolean isEnabled() 
	{
		return enabled;
	}
	
	public int getShortCacheSeconds()
	{
		return shortCacheSeconds;
	}
	
	public int getMediumCacheSeconds()
	{
		return mediumCacheSeconds;
	}
	
	public int getLongCacheSeconds()
	{
		return longCacheSeconds;
	}
	
	public String getClickUrl()
	{
		return clickUrl;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public int getMaxCount()
	{
		return maxCount;
	}
	
	public int getRefreshRate()
	{
		return refreshRate;
	}
}
