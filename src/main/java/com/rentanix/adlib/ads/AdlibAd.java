package com.rentanix.adlib.ads;

import org.json.JSONObject;

/**
 * One ad of the ad server: {"type": 0 HTML or 1 image, "html", "img", "imp", "clk", "bgcolor"}.
 */
public class AdlibAd {

	public JSONObject data;

	public AdlibAd(JSONObject data) {
		this.data = data;
	}

	public int getType() {
		// A missing type counts as HTML (0).
		return data.optInt("type", 0);
	}

	public String getHtml() {
		// A missing key gives null here and in the getters below.
		return data.optString("html", null);
	}

	public String getImageUrl() {
		return data.optString("img", null);
	}

	public String getBackgroundColor() {
		return data.optString("bgcolor", null);
	}

	public String getClickUrl() {
		return data.optString("clk", null);
	}
}
