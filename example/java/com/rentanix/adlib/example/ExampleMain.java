/*
 * Drives an ExampleActivity through creation, an interstitial, a banner and teardown, printing
 * each result with ExampleActivity.log. Each step waits with runUntil for what the step before it
 * set off, so the steps must run in this order. The server's per-path hit counts show which
 * requests reached it.
 */
package com.rentanix.adlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibImageAdView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServerStub;

/**
 * Runs ExampleActivity under Robolectric, its host here, against the stand-in ad server of stubs/,
 * and prints what each call got. Not a test: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub();
        Intent intent = new Intent().putExtra("adServer", server.configUrl());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity app = controller.get();
        // Waits for the manager's settingsReady flag, which applySettingsJson sets once the
        // settings arrive.
        runUntil(() -> app.manager.settingsReady);
        ExampleActivity.log("onCreate/onResume", "settings ready: " + app.manager.settingsReady
                + ", config requests: " + server.hits("/config"));

        app.showInterstitialWhenLoaded();
        // The interstitial shows by starting an activity, so the wait is on the started intent the
        // shadow records. Peeking leaves the intent in place, so the next line can still take it.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        // the system starts the activity the library asked for
        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, shown).setup().get();
        ExampleActivity.log("AdlibDialogActivity", "shows " + dialog.interstitialAd.html
                + " with its close button " + (dialog.closeButton.getParent() == dialog.interstitialAd ? "on top" : "missing"));

        app.showBanner();
        // The banner arrives in two steps: the handler adds the view, then its image loads. The
        // cast expects the first child to be an AdlibImageAdView.
        runUntil(() -> app.bannerSlot.getChildCount() > 0 && ((AdlibImageAdView) app.bannerSlot.getChildAt(0)).isImageLoaded());
        AdlibImageAdView banner = (AdlibImageAdView) app.bannerSlot.getChildAt(0);
        // The impression request can come after the image has loaded, so it gets its own wait.
        runUntil(() -> server.hits("/imp/banner") > 0);
        ExampleActivity.log("banner on screen", banner.imageUrl + ", impressions counted: " + server.hits("/imp/banner"));

        // Runs the rest of the lifecycle, so the manager's onPause and onDestroy happen before the
        // final /ad count is read.
        controller.pause().stop().destroy();
        ExampleActivity.log("onPause/onDestroy", "ad requests served: " + server.hits("/ad"));
        server.stop();
    }

    /**
     * Polls the condition for up to 10000 ms. Each round advances the main looper by 5 ms, so
     * posted and delayed messages run, and sleeps 5 ms of real time, so other threads can make
     * progress. It returns either when the condition holds or when time runs out, and does not say
     * which.
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }
}
