package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.AdlibUrl;

/**
 * Base of the views that show one platform's ad in the ads container. Whoever placed the view
 * hears it on adHandler, with the view as obj: AdlibUrl.AD_SDK_LOADING when it asks for an ad, 1
 * when one arrived, -1 when none did and 2 on a click.
 */
public abstract class SubAdlibAdViewCore extends FrameLayout {

	public Handler adHandler = null;

	public SubAdlibAdViewCore(Context context) {
		super(context);
	}

	public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called by loadScheduleItem once the view is in the container and adHandler is set.
	 */
	public abstract void query();

	public void queryAd() {
		report(AdlibUrl.AD_SDK_LOADING);
	}

	public void clearAdView() {
		removeAllViews();
	}

	public void failed() {
		report(-1);
	}

	public void gotAd() {
		report(1);
	}

	public void clicked() {
		report(2);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/**
	 * Final, so every message carries the view as obj, which the placing code uses to tell views
	 * apart. Reports made before adHandler is set are dropped.
	 */
	public final void report(int what) {
		if (adHandler != null) {
			adHandler.sendMessage(Message.obtain(adHandler, what, this));
		}
	}
}
