package com.rentanix.adlib.dlg;

import org.json.JSONObject;

/**
 * One dialog of the dialog config, as AdlibManager.tryShowDialog checks it.
 */
public class AdlibDialogItem {

	public JSONObject data;

	public AdlibDialogItem(JSONObject data) {
		this.data = data;
	}

	public String getDialogId() {
		// A missing did gives "".
		return data.optString("did");
	}

	public String getEvent() {
		return data.optString("event");
	}

	/**
	 * "x" always, or "<=N", ">=N", "=N" against AdlibConfig.configValue.
	 */
	public String getCondition() {
		return data.optString("condition", "x");
	}

	public int getMaxCount() {
		// A missing max or prob gives 0.
		return data.optInt("max");
	}

	/**
	 * Percent.
	 */
	public int getProbability() {
		return data.optInt("prob");
	}
}
