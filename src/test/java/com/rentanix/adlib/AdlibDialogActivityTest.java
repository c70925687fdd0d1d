/*
 * Starts AdlibDialogActivity with an exchange-interstitial intent (adMode 21 and HTML data) and
 * checks its layout and closing. The ad view fills the content with its web view as the first
 * child and the close button as the last, so the button is drawn above the ad.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdlibDialogActivityTest {

    @Test
    public void interstitialShowsExchangeWithCloseButtonOnTopAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdlibDialogActivity.class);
        intent.putExtra("type", "interstitial");
        intent.putExtra("isFull", true);
        intent.putExtra("adMode", 21);
        intent.putExtra("mediaKey", "key");
        // The ad JSON the activity reads from the data extra: HTML with a click URL and a
        // background color.
        intent.putExtra("data", "{\"type\":0,\"html\":\"<p>ad</p>\",\"clk\":\"http://127.0.0.1/clk\",\"bgcolor\":\"#000000\"}");

        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        AdlibDialogActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        AdlibAdInterstitialExchange ad = (AdlibAdInterstitialExchange) content.getChildAt(0);
        assertSame(activity.interstitialAd, ad);
        assertSame(ad.webView, ad.getChildAt(0));
        assertSame(activity.closeButton, ad.getChildAt(ad.getChildCount() - 1));

        long now = SystemClock.uptimeMillis();
        // A touch down on the close button does not finish the activity at once; only after 250 ms
        // of main-looper time is it finishing.
        activity.closeButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertTrue(activity.isFinishing());
    }
}
