/*
 * Drives the library's interstitial flows end to end against the stub ad server under Robolectric.
 * The tests cover scheduled full interstitials, a load made before settings arrive, per-entry
 * failure reporting, rate skipping, and the start and exit interstitials. Each test gets a cleared
 * platform and a new server from StubServerTest and builds a manager. It then runs the main looper
 * with waitFor or settle while a Recorder collects the what codes and objects the library sends.
 * Dialog launches are read back as the Intents the activity's shadow saw started, and some tests
 * feed such an Intent to AdlibDialogActivity to drive the flow further.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.rentanix.adlib.platform.AdPlatform;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduledInterstitialTest extends StubServerTest {

    @Test
    public void scheduledInterstitialShowsInTheDialogActivity() {
        // With TESTKEY the first scheduled entry answers with what 1 and "ADLIBr" as its object.
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.loadFullInterstitialAd(activity, recorder);
        waitFor(() -> recorder.got(1));
        assertEquals("ADLIBr", recorder.find(1).obj);
        // The load ends in a dialog launch whose "amc" extra holds manager.toString(), tying the
        // dialog to this manager.
        Intent intent = nextDialog();
        assertEquals(manager.toString(), intent.getStringExtra("amc"));
        // Running the dialog activity with that same Intent is what brings 8528 to the recorder;
        // settle(50) gives its posted messages time to arrive.
        Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        settle(50);
        assertTrue(recorder.got(8528));

        AdlibManager house = startManager("IMAGEKEY");
        Recorder houseRecorder = new Recorder();
        // The extra true argument with IMAGEKEY leads to a house ad: the object is "HOUSE" and the
        // dialog Intent carries isHouse.
        house.loadFullInterstitialAd(activity, true, houseRecorder);
        waitFor(() -> houseRecorder.got(1));
        assertEquals("HOUSE", houseRecorder.find(1).obj);
        assertTrue(nextDialog().getBooleanExtra("isHouse", false));
    }

    @Test
    public void calledBeforeTheSettingsItRunsOnceTheyArrive() {
        // Only onCreate is called, with no onResume and no wait for settingsReady, so the load
        // below runs before the config has arrived.
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.onCreate(activity);
        Recorder recorder = new Recorder();
        manager.loadFullInterstitialAd(activity, recorder);
        // The load is parked at once rather than failing, and the same call later completes with
        // what 1 and a dialog once the settings come in.
        assertTrue(manager.scheduleRetryPending);
        waitFor(() -> recorder.got(1));
        nextDialog();
    }

    @Test
    public void everyEntryFailedEndsWith8526() {
        AdlibManager manager = startManager("NOADKEY");
        Recorder recorder = new Recorder();
        manager.loadFullInterstitialAd(activity, recorder);
        // With NOADKEY each scheduled entry fails with -1 and its name as object, and 8526 follows
        // as the third and last message.
        waitFor(() -> recorder.got(8526));
        assertEquals(-1, recorder.messages.get(0).what);
        assertEquals("ADLIBr", recorder.messages.get(0).obj);
        assertEquals(-1, recorder.messages.get(1).what);
        assertEquals("HOUSE", recorder.messages.get(1).obj);
        assertEquals(3, recorder.messages.size());
        assertNull(manager.interstitialHandler);
    }

    @Test
    public void anUnboundAidIsReportedAndSkipped() {
        AdlibManager manager = startManager("TESTKEY");
        // Replaces the stored "isch" value for TESTKEY with the aids "9" then "7"; "9" has no
        // bound class yet, so its failure text starts with the bind error.
        AdPlatform.getInstance().saveStoredString(activity, "isch", "TESTKEY", "[\"9\",\"7\"]");
        Recorder recorder = new Recorder();
        manager.loadFullInterstitialAd(activity, recorder);
        waitFor(() -> recorder.got(1));
        assertEquals(-1, recorder.messages.get(0).what);
        assertTrue(((String) recorder.messages.get(0).obj).startsWith("[SubAdlibAdView BindPlatform Error]"));

        // a bound loader that throws is reported as that aid's failure and the next entry runs
        AdlibConfig.getInstance().classNames.put("9", ThrowingLoader.class.getName());
        Recorder second = new Recorder();
        manager.loadFullInterstitialAd(activity, second);
        waitFor(() -> second.got(1));
        assertEquals(-1, second.messages.get(0).what);
        assertEquals("9", second.messages.get(0).obj);
    }

    /**
     * Bound under aid "9" through classNames in the test above; its loadInterstitial always
     * throws, and the library reports that as -1 with "9" as the object instead of stopping.
     */
    public static class ThrowingLoader {
        public static void loadInterstitial(Context context, Handler handler, String key) {
            throw new IllegalStateException("no loader for this key");
        }
    }

    @Test
    public void entrySevenIsSkippedByTheRate() {
        AdlibManager manager = startManager("TESTKEY");
        // With intersUse at 0 the entry is skipped: there is no /ad request and no message, and
        // loadIndex stands at 1 after 300 ms.
        AdPlatform.getInstance().getConfig().intersUse = 0;
        Recorder recorder = new Recorder();
        manager.loadFullInterstitialAd(activity, recorder);
        settle(300);
        assertEquals(0, server.hits("/ad"));
        assertEquals(1, manager.loadIndex);
        assertTrue(recorder.messages.isEmpty());
    }

    @Test
    public void startShowsTheStartInterstitialOncePerAttach() {
        // A first run stores TESTKEY's config, and the release plus the new custom URL then let
        // the next manager start from that kept config.
        startManager("TESTKEY").onDestroy(activity);
        AdPlatform.getInstance().release();
        AdPlatform.getInstance().setCustomUrl(server.configUrl());

        // settings ready from the kept config: the start interstitial shows
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.onCreate(activity);
        // Only onCreate is called, yet the start dialog opens once the kept settings are ready.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("@start", nextDialog().getStringExtra("position"));
        // Showing the start interstitial clears enabled, so the second showStartInterstitial call
        // starts no activity within 700 ms.
        assertFalse(AdPlatform.getInstance().enabled);
        AdPlatform.getInstance().showStartInterstitial(manager, activity);
        settle(700);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startInterstitialNeedsReadySettingsAndTheDailyLimit() {
        // first start: the config is not there yet
        AdlibManager manager = new AdlibManager("DAILYKEY");
        manager.onCreate(activity);
        // DAILYKEY has no kept config on this first start, so the start is not ready and nothing
        // is shown even after settingsReady.
        assertFalse(manager.isStartReady());
        waitFor(() -> manager.settingsReady);
        settle(700);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // shown today already: the first ad of today was used
        AdPlatform.getInstance().saveStoredString(activity, "inters_display_date", "DAILYKEY",
                new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // Today's date in yyyyMMdd as inters_display_date marks the start ad as used today;
        // enabled is forced back on and the recorder is set as interstitialHandler so the refusal
        // can be seen.
        Recorder recorder = new Recorder();
        manager.interstitialHandler = recorder;
        AdPlatform.getInstance().enabled = true;
        AdPlatform.getInstance().showStartInterstitial(manager, activity);
        waitFor(() -> recorder.got(-1));
        assertEquals("The first interstitial ad of today was already used.", recorder.find(-1).obj);
        // The refusal comes before any ad request reaches the stub server.
        assertEquals(0, server.hits("/ad"));
    }

    @Test
    public void exitShowsTheExitInterstitialOrReleasesThePlatform() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.requestInterstitial(recorder);
        waitFor(() -> recorder.got(1));
        activity.finish();
        // finish() before onPause makes this pause an exit, and with an interstitial already
        // requested the exit dialog opens.
        manager.onPause(activity);
        Intent intent = nextDialog();
        assertEquals("@exit", intent.getStringExtra("position"));
        // the exit activity releases the platform when it ends
        AdPlatform platform = AdPlatform.getInstance();
        // Destroying the exit dialog activity leaves AdPlatform.instance on a different object
        // than before.
        Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().destroy();
        assertNotSame(platform, AdPlatform.instance);

        AdPlatform.getInstance().setCustomUrl(server.configUrl());
        AdlibManager other = startManager("TESTKEY");
        // This manager pauses on the same already finished activity without having requested an
        // interstitial; no dialog starts and AdPlatform.instance ends null.
        other.onPause(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AdPlatform.instance);
    }
}
