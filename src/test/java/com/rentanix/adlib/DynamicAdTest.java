/*
 * Robolectric tests of dynamic image ads and the helpers around them, run against the stub server.
 * Requests go through the manager's requestDynamic, loadDynamic and refreshDynamic calls and
 * report to a Recorder: 1 with an AdlibImageAdView on success, or -1 with a reason otherwise.
 * Further tests cover the rate gate and the optimization flag, the refresh timer's lifecycle,
 * AdlibImageAdView impressions and clicks, randomInRange, schedule id filtering, landing URL
 * building, and bindAd with incomplete data.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdTest extends StubServerTest {

    @Test
    public void dynamicBannerAndInterstitialViewsShowTheImage() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder banner = new Recorder();
        manager.requestDynamicBannerView(320, 50, banner);
        waitFor(() -> banner.got(1));
        AdlibImageAdView view = (AdlibImageAdView) banner.find(1).obj;
        // The view carries the stub banner's image URL and its bgcolor.
        assertEquals(server.base + "/img/banner.png", view.imageUrl);
        assertEquals("#FFFFFF", view.getBgColor());
        waitFor(() -> view.isImageLoaded());
        // A banner request goes out with type 1.
        assertEquals("1", server.lastParams.get("/ad").get("type"));

        Recorder inters = new Recorder();
        manager.requestDynamicIntersView(320, 480, inters);
        waitFor(() -> inters.got(1));
        assertEquals(server.base + "/img/inters.png", ((AdlibImageAdView) inters.find(1).obj).imageUrl);
    }

    @Test
    public void theRateGateSkipsUnlessOptimized() throws Exception {
        AdlibManager manager = startManager("TESTKEY");
        // With bannerUse 0, the gate refuses before any request is made: -1 with source ADLIBr and
        // no /ad hit.
        AdPlatform.getInstance().getConfig().bannerUse = 0;
        Recorder skipped = new Recorder();
        manager.requestDynamicBannerView(320, 50, skipped);
        waitFor(() -> skipped.got(-1));
        assertEquals("ADLIBr", skipped.find(-1).obj);
        assertEquals(0, server.hits("/ad"));

        AdPlatform.getInstance().saveStoredString(activity, "sch", "TESTKEY",
                new JSONObject().put("setting", "[]").put("optimization", "Y").toString());
        assertTrue(manager.isOptimized());
        Recorder optimized = new Recorder();
        manager.requestDynamicBannerView(320, 50, optimized);
        waitFor(() -> optimized.got(1));
        assertEquals("1", server.lastParams.get("/ad").get("opt"));
    }

    @Test
    public void scheduledDynamicViewsWalkTheSchedule() {
        AdlibManager early = new AdlibManager("TESTKEY");
        Recorder notReady = new Recorder();
        early.loadDynamicBannerView(320, 50, notReady);
        waitFor(() -> notReady.got(-1));
        // A manager that never ran onCreate has no schedule, so it fails at once with this reason
        // string.
        assertEquals("Error Schdule", notReady.find(-1).obj);

        AdlibManager manager = startManager("TESTKEY");
        Recorder banner = new Recorder();
        manager.loadDynamicBannerView(320, 50, banner);
        waitFor(() -> banner.got(1));
        Recorder inters = new Recorder();
        manager.loadDynamicIntersView(320, 480, inters);
        waitFor(() -> inters.got(1));

        AdlibManager none = startManager("NOADKEY");
        Recorder failed = new Recorder();
        none.loadDynamicBannerView(320, 50, failed);
        waitFor(() -> failed.got(-1));
        // For NOADKEY, no schedule entry yields an ad, and the reason is Fail Ad.
        assertEquals("Fail Ad", failed.find(-1).obj);
        assertEquals(2, server.hits("/ad") - 2);
    }

    @Test
    public void refreshBringsANewBannerUntilPausedOrDestroyed() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.refreshDynamicBannerView(320, 50, 3, recorder);
        // A refresh interval of 3 seconds is stored as 10.
        assertEquals(10, manager.dynamicRefreshSeconds);
        waitFor(() -> recorder.got(1));
        assertEquals(1, server.hits("/ad"));

        manager.onPause(activity);
        assertNull(manager.reloadTimer);
        // Resuming restarts the timer, which brings a second /ad request.
        manager.onResume(activity);
        waitFor(() -> server.hits("/ad") == 2);

        manager.onDestroy(activity);
        assertNull(manager.reloadTimer);
        // After onDestroy, starting the refresh again creates no timer.
        manager.startDynamicRefresh();
        assertNull(manager.reloadTimer);
    }

    @Test
    public void imageAdViewLoadsCountsItsImpressionAndOpensItsLanding() {
        startManager("TESTKEY");
        AdlibImageAdView view = new AdlibImageAdView(activity, "TESTKEY");
        final boolean[] received = {false};
        view.setAdListener(new AdlibAdListener() {
            @Override
            public void onReceiveAd() {
                received[0] = true;
            }

            @Override
            public void onFailedToReceiveAd() {
            }
        });
        view.loadAd();
        waitFor(() -> received[0]);
        waitFor(() -> view.isImageLoaded());
        activity.setContentView(view);
        // The impression URL is hit once, after the image has loaded and the view is attached.
        waitFor(() -> server.hits("/imp/inters") == 1);

        view.openBrowser();
        Uri landing = shadowOf(activity).getNextStartedActivity().getData();
        // The click URL is the /click endpoint with the landing page in its landing parameter, and
        // openBrowser opens exactly getClickUrl().
        assertEquals(server.base + "/click", landing.toString().substring(0, landing.toString().indexOf('?')));
        assertEquals(server.base + "/land/inters-image", landing.getQueryParameter("landing"));
        assertEquals(view.getClickUrl(), landing.toString());
    }

    @Test
    public void randomInRangeIncludesBothBounds() {
        AdlibManager manager = new AdlibManager("K");
        boolean low = false, high = false;
        // With 2000 draws from 1 to 3, missing either bound is very unlikely, so the test shows
        // both ends are inclusive.
        for (int i = 0; i < 2000; i++) {
            int r = manager.randomInRange(1, 3);
            assertTrue(r >= 1 && r <= 3);
            low |= r == 1;
            high |= r == 3;
        }
        assertTrue(low && high);
        try {
            // A min above max throws IllegalArgumentException.
            manager.randomInRange(5, 3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scheduleSettingsKeepOnlyTheLibrarysOwnAids() {
        AdlibManager manager = new AdlibManager("K");
        manager.context = activity;
        AdPlatform.getInstance().saveStoredString(activity, "sch", "K",
                "{\"setting\":[{\"aid\":\"7\"},{\"aid\":\"3\"},{\"aid\":\"711\"}]}");
        AdPlatform.getInstance().saveStoredString(activity, "isch", "K", "[\"9\",\"711\"]");
        manager.loadScheduleSettings(1);
        manager.loadScheduleSettings(2);
        // Of 7, 3 and 711 in sch, aid 3 is dropped; of 9 and 711 in isch, 9 is dropped.
        assertEquals(java.util.Arrays.asList("7", "711"), manager.scheduleIds);
        assertEquals(java.util.Arrays.asList("711"), manager.interScheduleIds);

        AdPlatform.getInstance().saveStoredString(activity, "isch", "K", "not json");
        // An isch value that is not JSON leaves an empty list instead of throwing.
        manager.loadScheduleSettings(2);
        assertTrue(manager.interScheduleIds.isEmpty());
    }

    @Test
    public void landingUrlCarriesTheParametersOnlyWithAClickUrl() {
        AdPlatform platform = AdPlatform.getInstance();
        // With no click URL configured, the landing URL comes back unchanged.
        assertEquals("http://127.0.0.1/l", platform.makeLandingUrl(activity, "http://127.0.0.1/l", "", 1, 2, 3));
        platform.config.common = new JSONObject();
        platform.config.clickUrl = "http://127.0.0.1/c";
        platform.udid = "U1";
        // Once clickUrl is set, the landing is wrapped. The wrapper carries key, udid and ty, the
        // three numbers as type, prod and svc, and the whole original landing, with its own query,
        // as landing.
        Uri url = Uri.parse(platform.makeLandingUrl(activity, "http://127.0.0.1/l?a=b", "K", 1, 2, 3));
        assertEquals("K", url.getQueryParameter("key"));
        assertEquals("U1", url.getQueryParameter("udid"));
        assertEquals("5.1.2", url.getQueryParameter("ver"));
        assertEquals("A", url.getQueryParameter("ty"));
        assertEquals("1", url.getQueryParameter("type"));
        assertEquals("2", url.getQueryParameter("prod"));
        assertEquals("3", url.getQueryParameter("svc"));
        assertEquals("http://127.0.0.1/l?a=b", url.getQueryParameter("landing"));
    }

    @Test
    public void bindAdWithAKeyMissingAddsNoView() throws Exception {
        AdlibImageAdView view = new AdlibImageAdView(activity, "K");
        // An ad with only img and clk is not bound: no child view, no impression URL and no image
        // load.
        view.bindAd(new JSONObject("{\"ad\":{\"img\":\"http://127.0.0.1/i.png\",\"clk\":\"http://127.0.0.1/c\"}}"));
        assertEquals(0, view.getChildCount());
        assertNull(view.impressionUrl);
        assertFalse(view.isImageLoaded());
    }
}
