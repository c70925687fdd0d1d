package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The app's place for the rotating ads: it puts this view in its layout and hands it to its
 * manager with setAdsContainer.
 */
public class AdlibAdViewContainer extends FrameLayout {

	/**
	 * How many items the manager's schedule rotates here.
	 */
	public int adsCount = 0;

	/**
	 * The AttributeSet constructor lets the container be inflated from a layout file.
	 */
	public AdlibAdViewContainer(Context context) {
		super(context);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only stores the count; nothing here checks it against the children.
	 */
	public void setAdsCount(int count) {
		this.adsCount = count;
	}
}
