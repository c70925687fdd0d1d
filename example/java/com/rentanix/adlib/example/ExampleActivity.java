package com.rentanix.adlib.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.platform.AdPlatform;

/**
 * An app's screen: its AdlibManager follows the activity's lifecycle, loads and shows an
 * interstitial, and puts a dynamic banner in the screen's banner slot. The ad server's URL comes
 * in the intent's "adServer" extra.
 */
public class ExampleActivity extends Activity {

    public AdlibManager manager;
    public FrameLayout bannerSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerSlot = new FrameLayout(this);
        setContentView(bannerSlot);

        // Set before manager.onCreate, which attaches the manager to the platform and starts its
        // services, so those services use the server given in the intent.
        AdPlatform.getInstance().setCustomUrl(getIntent().getStringExtra("adServer"));
        manager = new AdlibManager("TESTKEY");
        manager.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume(this);
    }

    @Override
    protected void onPause() {
        // The manager is paused and destroyed before the activity's own teardown. This is the
        // reverse of onCreate and onResume, where super runs first.
        manager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        manager.onDestroy(this);
        super.onDestroy();
    }

    /** Loads an interstitial and shows it once it is there. */
    public void showInterstitialWhenLoaded() {
        manager.requestInterstitial(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                log("requestInterstitial", msg);
                // Only what 1 (the interstitial is loaded) leads to showing it. Every other result
                // is just logged.
                if (msg.what == 1) {
                    log("showInterstitial", manager.showInterstitial());
                }
            }
        });
    }

    /** Puts a 320x50 dynamic banner in the banner slot. */
    public void showBanner() {
        manager.requestDynamicBannerView(320, 50, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                log("requestDynamicBannerView", msg);
                // On what 1, obj is the banner view. Each successful call adds one more view, and
                // the FrameLayout stacks them in the slot.
                if (msg.what == 1) {
                    bannerSlot.addView((View) msg.obj);
                }
            }
        });
    }

    /**
     * A Message is logged by its what and obj. Any other value is logged by its string form.
     */
    public static void log(String call, Object got) {
        if (got instanceof Message) {
            Message msg = (Message) got;
            got = "what=" + msg.what + ", obj=" + msg.obj;
        }
        System.out.println("[example] " + call + " -> " + got);
    }
}
