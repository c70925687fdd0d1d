package com.rentanix.adlib;

/**
 * What an AdlibImageAdView tells the app about its loadAd.
 */
public interface AdlibAdListener {

	/**
	 * Called when loadAd got an ad; onFailedToReceiveAd is called when it got none.
	 */
	public void onReceiveAd();

	public void onFailedToReceiveAd();
}
