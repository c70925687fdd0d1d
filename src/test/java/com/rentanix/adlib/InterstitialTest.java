/*
 * Drives interstitial ads end to end through AdlibManager and AdlibInterstitialManager against the
 * stub server: the request, the load check, showing in AdlibDialogActivity, clicks, closing, and
 * the rules that keep, refetch or allow an ad. Each test starts a manager for a key whose stub
 * answer sets up the case, collects the manager's messages in a Recorder, and builds the dialog
 * activity from the intent the show started. Dates stored under "showInterstitial_date" and
 * "inters_display_date" are written directly to set up the timing and daily-limit cases.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.rentanix.adlib.platform.AdPlatform;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends StubServerTest {

    /** Starts the activity that the last startActivity asked for, as the system would. */
    ActivityController<AdlibDialogActivity> startedDialog() {
        // setup() runs create, start and resume, so the dialog is already showing when it is
        // returned.
        return Robolectric.buildActivity(AdlibDialogActivity.class, nextDialog()).setup();
    }

    @Test
    public void requestCheckAndShowAnInterstitial() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.requestInterstitial(recorder);
        waitFor(() -> recorder.got(1));
        assertEquals("ADLIBr", recorder.find(1).obj);
        // A successful request leaves an ad loaded, and showing it consumes it, as the next
        // assertion checks.
        assertTrue(manager.isLoadedInterstitial());

        manager.showInterstitial(recorder);
        assertFalse(manager.isLoadedInterstitial());
        ActivityController<AdlibDialogActivity> controller = startedDialog();
        AdlibDialogActivity dialog = controller.get();
        // The HTML holds a link to the stub's landing page, and the click below follows that link.
        assertEquals("<a href='" + server.base + "/land/inters'>Interstitial</a>", dialog.interstitialAd.html);
        settle(50);
        // Message 8528 is expected once the dialog is up.
        assertTrue(recorder.got(8528));

        // a link in the ad opens the landing page and is a click
        shadowOf(dialog.interstitialAd.webView).getWebViewClient()
                .shouldOverrideUrlLoading(dialog.interstitialAd.webView, server.base + "/land/inters");
        // The landing URL opens as a new activity rather than inside the ad's WebView, and message
        // 2 then reports the click.
        assertEquals(server.base + "/land/inters", shadowOf(dialog).getNextStartedActivity().getDataString());
        settle(50);
        assertTrue(recorder.got(2));

        // the back key closes it
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Closing takes a while before the activity is finishing, hence the longer wait.
        settle(300);
        assertTrue(dialog.isFinishing());
        controller.pause();
        settle(50);
        // Message 8527 is expected once the activity has been paused.
        assertTrue(recorder.got(8527));

        // shown once: nothing left to show
        assertFalse(manager.showInterstitial());
    }

    @Test
    public void interstitialManagerRequestsChecksAndShows() {
        startManager("TESTKEY");
        AdlibInterstitialManager manager = new AdlibInterstitialManager("TESTKEY");
        manager.onCreate(activity);
        manager.onResume(activity);
        Recorder recorder = new Recorder();
        manager.requestInterstitial(recorder);
        waitFor(() -> recorder.got(1));
        assertTrue(manager.isLoadedInterstitial());

        // The ad is shown without a handler here, yet message 8528 still reaches the recorder that
        // was given to the request.
        manager.showInterstitial();
        assertFalse(manager.isLoadedInterstitial());
        AdlibDialogActivity dialog = startedDialog().get();
        assertNotNull(dialog.interstitialAd);
        settle(50);
        assertTrue(recorder.got(8528));
    }

    @Test
    public void refreshTimerKeepsAnAdCachedWhileNotPaused() {
        AdlibManager manager = startManager("TESTKEY");
        manager.requestInterstitial();
        waitFor(() -> manager.preloadedAd != null);
        // One fetch serves the requested ad.
        assertEquals(1, server.hits("/ad"));
        assertTrue(manager.isLoadedInterstitial());
        assertTrue(manager.showInterstitial());
        assertNull(manager.preloadedAd);
        // showing restarted the timer, which fetches the next ad at once
        waitFor(() -> manager.preloadedAd != null);
        // The second hit is the fetch of the next ad that showing triggered.
        assertEquals(2, server.hits("/ad"));

        // paused: the check does not refresh
        manager.preloadedAd = null;
        manager.onPause(activity);
        // Runs a single timer check directly instead of waiting for the timer interval.
        new InterstitialCheckRunnable(new InterstitialTimerTask(manager)).run();
        settle(200);
        // After 200 ms the paused manager still has no ad, so the check made no fetch.
        assertNull(manager.preloadedAd);
        manager.onResume(activity);
        new InterstitialCheckRunnable(new InterstitialTimerTask(manager)).run();
        waitFor(() -> manager.preloadedAd != null);
        // Stops the refresh timer of the resumed manager before the test ends.
        manager.cancelRefreshTimer();
    }

    @Test
    public void anImageAdClickOpensTheLandingPageAndIsHeard() {
        AdlibManager manager = startManager("IMAGEKEY");
        Recorder recorder = new Recorder();
        manager.requestInterstitial(recorder);
        waitFor(() -> recorder.got(1));
        manager.showInterstitial(recorder);
        AdlibDialogActivity dialog = startedDialog().get();
        assertNotNull(dialog.interstitialAd.imageView);
        dialog.interstitialAd.imageView.performClick();
        assertEquals(server.base + "/land/inters-image", shadowOf(dialog).getNextStartedActivity().getDataString());
        settle(50);
        assertTrue(recorder.got(2));
    }

    @Test
    public void loadedAdExpiresAfterTenMinutesWithTheRefreshOn() throws Exception {
        AdlibManager manager = startManager("TESTKEY");
        // 599000 ms is 599 s, one second under the 600-second limit.
        manager.preloadedAd = new JSONObject().put("adMode", 21).put("adDate", new Date().getTime() - 599000);
        manager.refreshEnabled = false;
        // With refresh off, the 599-second-old ad counts as loaded.
        assertTrue(manager.isLoadedInterstitial());
        manager.refreshEnabled = true;
        assertTrue(manager.isLoadedInterstitial());
        manager.preloadedAd.put("adDate", new Date().getTime() - 601000);
        // At 601 s the ad is past 600 s with refresh on, so the check fails and also drops the
        // stored ad.
        assertFalse(manager.isLoadedInterstitial());
        assertNull(manager.preloadedAd);
    }

    @Test
    public void fetchKeepsAnAdYoungerThan600Seconds() throws Exception {
        AdlibManager manager = startManager("TESTKEY");
        JSONObject young = new JSONObject().put("adDate", new Date().getTime() - 590000);
        manager.preloadedAd = young;
        manager.fetchInterstitialAd();
        settle(200);
        // 590 s is under 600 s, so no request is made and the same object stays in place.
        assertEquals(0, server.hits("/ad"));
        assertEquals(young, manager.preloadedAd);

        manager.preloadedAd = new JSONObject().put("adDate", new Date().getTime() - 610000);
        manager.fetchInterstitialAd();
        // An ad 610 s old is cleared at once, before the new request answers.
        assertNull(manager.preloadedAd);
        waitFor(() -> manager.preloadedAd != null);
        assertEquals(1, server.hits("/ad"));
    }

    @Test
    public void shownWithinTheGivenTime() {
        AdlibManager manager = startManager("TESTKEY");
        assertFalse(manager.wasInterstitialShownWithin(60000));
        // A show 30 s ago counts as within 60 s but not as within 20 s.
        AdPlatform.getInstance().saveLong(activity, "showInterstitial_date", "TESTKEY", new Date().getTime() - 30000);
        assertTrue(manager.wasInterstitialShownWithin(60000));
        assertFalse(manager.wasInterstitialShownWithin(20000));

        // attached before its first resume, a manager starts the refresh after an ad shown within the interval
        AdPlatform.getInstance().saveLong(activity, "showInterstitial_date", "TESTKEY", new Date().getTime());
        // This manager has not been resumed, yet attachContext alone is expected to create the
        // refresh timer because an ad was shown just now.
        AdlibManager attached = new AdlibManager("TESTKEY");
        attached.attachContext(activity);
        assertNotNull(attached.interstitialTimer);
        attached.cancelRefreshTimer();
    }

    @Test
    public void dailyLimitHoldsOnlyTheStartAndExitPositions() {
        AdlibManager manager = startManager("DAILYKEY");
        assertTrue(manager.isDisplayAllowedToday());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AdPlatform.getInstance().saveStoredString(activity, "inters_display_date", "DAILYKEY", "20200101");
        // A stored date from another day still allows display; only today's date blocks it.
        assertTrue(manager.isDisplayAllowedToday());
        AdPlatform.getInstance().saveStoredString(activity, "inters_display_date", "DAILYKEY", today);
        assertFalse(manager.isDisplayAllowedToday());

        Recorder recorder = new Recorder();
        manager.requestInterstitial(recorder);
        waitFor(() -> recorder.got(1));
        // With today's date stored, the limit refuses the "@exit" and "@start" positions but still
        // allows another position such as "mid".
        assertFalse(manager.showInterstitial("@exit"));
        assertFalse(manager.showInterstitial("@start"));
        assertTrue(manager.showInterstitial("mid"));

        // without the limit, the exit position shows, and its activity keeps today's date
        AdPlatform.getInstance().getConfig().intersDailyFreq = false;
        // Turning the config flag off and clearing the date removes both the limit and the stored
        // state.
        AdPlatform.getInstance().saveStoredString(activity, "inters_display_date", "DAILYKEY", "");
        // Discards the activity started by the "mid" show, so that startedDialog builds the one
        // started for "@exit".
        shadowOf(activity).getNextStartedActivity();
        manager.requestInterstitial(recorder);
        waitFor(() -> manager.preloadedAd != null);
        assertTrue(manager.showInterstitial("@exit"));
        // The dialog for "@exit" is built before the date is read, since that stored date is
        // expected from it.
        startedDialog();
        assertEquals(today, AdPlatform.getInstance().loadStoredString(activity, "inters_display_date", "DAILYKEY"));
    }
}
