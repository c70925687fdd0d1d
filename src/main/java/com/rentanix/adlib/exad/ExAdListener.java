package com.rentanix.adlib.exad;

import org.json.JSONObject;

/**
 * Hears an ExAdController: the exchange ad, or an AdlibUrl error code.
 */
public interface ExAdListener {

	/**
	 * Called with the exchange ad's JSON when the request succeeds.
	 */
	public void onAdsLoaded(JSONObject result);

	/**
	 * error is one of the AdlibUrl error codes.
	 */
	public void onError(int error);
}
