/*
 * Covers the config the managers fetch at start: the request to /config, how the answer is parsed
 * and stored per key, and when a stored copy is reused instead of fetched again. It also covers
 * the messages a banner manager gets for good, unknown, malformed and unreachable answers, and how
 * the device id is picked with or without an advertising id service. Later tests seed stored
 * values and then call AdPlatform's loadCachedConfig, parseConfig and requestConfig and
 * AdlibManager.applySettingsJson directly, so each rule is checked apart from the lifecycle. The
 * stub server's hit counts show whether a step made a request.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdPlatform;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdvertisingIdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ManagerStartTest extends StubServerTest {

    @Test
    public void managerStartGetsConfigAndAppliesSettingsThenReusesIt() throws Exception {
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.onCreate(activity);
        manager.onResume(activity);
        // settingsReady turns true once the fetched config has been applied.
        waitFor(() -> manager.settingsReady);

        assertEquals(1, server.hits("/config"));
        // The key and the library version are sent as request parameters.
        assertEquals("TESTKEY", server.lastParams.get("/config").get("key"));
        assertEquals("5.1.2", server.lastParams.get("/config").get("ver"));
        AdPlatform platform = AdPlatform.getInstance();
        assertEquals(server.base + "/ad", platform.getConfig().smartRequestUrl);
        assertEquals(60, platform.getConfig().getRefreshInterval());
        // The answer's interval of 600 s is stored per key and decides when to fetch again.
        assertEquals(600, platform.loadLong(activity, "config_data_interval", "TESTKEY"));
        // The schedule is stored whole under "sch", and its setting aid "7" is also kept on its
        // own as the array under "isch".
        assertEquals("[\"7\"]", platform.loadStoredString(activity, "isch", "TESTKEY"));
        assertEquals("7", new JSONObject(platform.loadStoredString(activity, "sch", "TESTKEY"))
                .getJSONArray("setting").getJSONObject(0).getString("aid"));
        // Applying the schedule is expected to enable the "@start" dialog position.
        assertTrue(AdlibDialogManager.getInstance().isEnabled("@start"));

        // a second start within the interval uses the kept config at once, with no request
        manager.onDestroy(activity);
        AdlibManager second = new AdlibManager("TESTKEY");
        second.onCreate(activity);
        // The manager is ready at once inside onCreate, before any request could have answered.
        assertTrue(second.settingsReady);
        settle(300);
        assertEquals(1, server.hits("/config"));
    }

    @Test
    public void bannerManagerHearsConfigOrError() {
        String[] keys = {"TESTKEY", "UNKNOWN", "MALFORMEDKEY"};
        int[] whats = {2, 1, 3};
        for (int i = 0; i < keys.length; i++) {
            Recorder recorder = new Recorder();
            AdlibBannerManager manager = new AdlibBannerManager(keys[i]);
            // The recorder replaces the handler before onCreate so that it receives the config
            // messages.
            manager.handler = recorder;
            manager.onCreate(activity);
            final int what = whats[i];
            waitFor(() -> recorder.got(what));
            if (what == 1) {
                // An unknown key yields message 1 with a receive-data error.
                assertEquals("[Receive Data Error]", recorder.find(1).obj);
            } else if (what == 2) {
                // A good answer yields message 2 carrying the config text, which includes the
                // schedule section.
                assertTrue(((String) recorder.find(2).obj).contains("xschedule"));
            }
            manager.onDestroy(activity);
        }
        // message 3 asked once more: the malformed key was requested twice
        assertEquals(4, server.hits("/config"));

        // With the server stopped the request cannot connect, and message 1 carries the connection
        // error.
        server.stop();
        Recorder down = new Recorder();
        AdlibBannerManager manager = new AdlibBannerManager("OTHERKEY");
        manager.handler = down;
        manager.onCreate(activity);
        waitFor(() -> down.got(1));
        assertTrue(((String) down.find(1).obj).startsWith("HTTP Connection : Error"));
    }

    @Test
    public void interstitialManagerLoadsTheCachedConfig() {
        AdPlatform platform = AdPlatform.getInstance();
        // Seeds a stored config with a save time of now, so that it counts as fresh.
        platform.saveStoredString(activity, "config_data", "TESTKEY",
                "{\"xsmart\":{\"request_url\":\"" + server.base + "/ad\"},\"xschedule\":{\"inters_use\":40,\"setting\":[]}}");
        platform.saveLong(activity, "config_data_utime", "TESTKEY", new Date().getTime());
        AdlibInterstitialManager manager = new AdlibInterstitialManager("TESTKEY");
        manager.onCreate(activity);
        // The rate of 40 comes from the stored "inters_use", with no request made.
        assertEquals(40, manager.getConfig().getIntersRate());
        assertTrue(manager.settingsReady);
        settle(200);
        assertEquals(0, server.hits("/config"));
    }

    @Test
    public void requestsCarryTheAdvertisingIdWhenPlayServicesAnswer() throws Exception {
        // Sets up the Play Store package and a bound service for the advertising id intent; the
        // stub service answers with the id "ad-id-1".
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(vending);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdServiceStub("ad-id-1", false));

        AdPlatform.getInstance().start(activity);
        // the background task saves the id last, after it has set the udid
        waitFor(() -> !AdPlatform.getInstance().loadString(activity, "gaid").equals(""));
        // The udid is "GAID:" followed by the service's id and a suffix, and the same text is
        // stored under "gaid".
        assertEquals("GAID:ad-id-1@n", AdPlatform.getInstance().getUdid());
        assertEquals("GAID:ad-id-1@n", AdPlatform.getInstance().loadString(activity, "gaid"));
    }

    @Test
    public void withoutPlayServicesTheUdidIsTheKeptUuid() {
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.onCreate(activity);
        waitFor(() -> manager.settingsReady);
        String uuid = UuidManager.getInstance().getUuid();
        // With no advertising id service, the kept id is a 32-character string stored both in
        // preferences and in uuid.dat under the storage path, and it becomes the udid.
        assertEquals(32, uuid.length());
        assertEquals(uuid, AdPlatform.getInstance().loadString(activity, "randomUUID"));
        assertEquals(uuid, AdlibConfig.getInstance().readFile(AdlibConfig.getInstance().getStoragePath() + "/uuid.dat"));
        waitFor(() -> AdPlatform.getInstance().getUdid() != null);
        assertEquals(uuid, AdPlatform.getInstance().getUdid());
    }

    @Test
    public void cachedConfigFreshnessAndIntervalBounds() {
        AdPlatform platform = AdPlatform.getInstance();
        long now = new Date().getTime();
        platform.saveStoredString(activity, "config_data", "TESTKEY", "{}");
        // {interval, age in s, requested}
        long[][] cases = {{600, 300, 0}, {600, 700, 1}, {0, 500, 0}, {0, 700, 1}, {5000, 700, 1}, {3600, 3000, 0}};
        // Running total of expected /config hits, 0, 1, 1, 2, 3, 3 over the six cases. Age 300 s
        // is under 600 so nothing is sent, while 700 s is over. Intervals of 0 and 5000 behave
        // like one between 500 and 700 s, but 3600 s is kept, so an age of 3000 s sends nothing.
        int expected = 0;
        for (long[] c : cases) {
            platform.saveLong(activity, "config_data_interval", "TESTKEY", c[0]);
            platform.saveLong(activity, "config_data_utime", "TESTKEY", now - c[1] * 1000);
            platform.loadCachedConfig(activity, "TESTKEY", new AdlibInterstitialManager("TESTKEY"));
            expected += c[2];
            final int hits = expected;
            // Waits for the expected count, then settles so that an extra request would still show
            // up.
            waitFor(() -> server.hits("/config") == hits);
            settle(100);
            assertEquals("interval " + c[0] + ", age " + c[1], expected, server.hits("/config"));
            // Resets the stored config before the next case, since a fetch in this case may have
            // replaced it.
            platform.saveStoredString(activity, "config_data", "TESTKEY", "{}");
        }
    }

    @Test
    public void parseConfigReadsEachSectionAndHalfUseWins() throws Exception {
        AdlibInterstitialManager manager = new AdlibInterstitialManager("K");
        // config_url in "xcommon" becomes the request URL, "half_use" 50 rather than "banner_use"
        // 40 sets the banner rate, and "Y" for inters_daily_freq turns the daily limit on.
        AdPlatform.getInstance().parseConfig(activity, new JSONObject("{"
                + "\"xcommon\":{\"config_url\":\"http://127.0.0.1:1/c\",\"click_url\":\"http://127.0.0.1:1/k\",\"xad_date\":\"20260101\"},"
                + "\"xsmart\":{\"request_url\":\"r\",\"demo_url\":\"d\",\"banner_time\":5,\"half_time\":6},"
                + "\"xpreload\":{\"interval\":11,\"check\":12,\"display\":13},"
                + "\"xschedule\":{\"inters_use\":30,\"banner_use\":40,\"half_use\":50,\"inters_daily_freq\":\"Y\"}}"),
                "K", manager);
        com.rentanix.adlib.platform.AdConfig c = manager.getConfig();
        assertEquals("http://127.0.0.1:1/c", c.getRequestUrl());
        assertEquals("20260101", c.adDate);
        assertEquals("d", c.smartDemoUrl);
        assertEquals(6, c.halfTime);
        assertEquals(11, c.getRefreshInterval());
        assertEquals(12, c.getInterstitialInterval());
        assertEquals(13, c.getShowInterval());
        assertEquals(30, c.getIntersRate());
        assertEquals(50, c.getBannerRate());
        assertTrue(c.isDailyLimitEnabled());
        assertTrue(AdPlatform.getInstance().isConfigInitialized(activity, "K"));

        // a section that does not parse keeps the previous config
        AdPlatform.getInstance().parseConfig(activity, new JSONObject("{\"xsmart\":{\"banner_time\":\"x\"}}"), "K", manager);
        assertEquals(c, manager.getConfig());
    }

    @Test
    public void requestConfigResultsAndTheImmediateRetry() throws Exception {
        AdPlatform platform = AdPlatform.getInstance();
        // no data in a "0" answer: 3, or 1 when it was the immediate request
        Recorder plain = new Recorder();
        // Both calls get the same empty answer for NODATAKEY; only the immediate flag changes
        // which message arrives.
        platform.requestConfig(activity, "NODATAKEY", null, plain, false);
        waitFor(() -> plain.got(3));
        Recorder immediate = new Recorder();
        platform.requestConfig(activity, "NODATAKEY", null, immediate, true);
        waitFor(() -> immediate.got(1));
        assertEquals("[Receive Data Null]", immediate.find(1).obj);

        // the kept config names a request URL that is down: the error retries at once at the custom URL
        platform.config.configUrl = "http://127.0.0.1:1/config";
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.context = activity;
        platform.loadCachedConfig(activity, "TESTKEY", manager);
        // The stored config appears once the retry at the stub has succeeded.
        waitFor(() -> !platform.loadStoredString(activity, "config_data", "TESTKEY").equals(""));
        // Two of the three hits are the NODATAKEY requests above, and the third is the retry.
        assertEquals(3, server.hits("/config"));
        assertEquals(server.base + "/config", platform.getConfig().getRequestUrl());
    }

    @Test
    public void applySettingsSavesANewCampaignAndOnlyRefreshesAKnownOne() throws Exception {
        AdlibManager manager = new AdlibManager("DIALOGKEY");
        manager.onCreate(activity);
        // The first start loads campaign "spring" from its dialog URL and stores its name under
        // the key.
        waitFor(() -> "spring".equals(AdPlatform.getInstance().loadStoredString(activity, "campaign", "DIALOGKEY")));
        assertEquals(1, server.hits("/dlg/spring.json"));
        assertTrue(AdlibConfig.getInstance().hasDialog("welcome"));
        assertEquals(1, AdlibDialogManager.getInstance().getItems("@start").size());

        String schedule = "{\"setting\":[],\"dlg\":\"spring\",\"dlg_url\":\"" + server.base + "/dlg/spring.json\"}";
        // Clearing the dialog items shows whether a known campaign is refilled without a new
        // request.
        AdlibDialogManager.getInstance().items = null;
        manager.applySettingsJson(schedule);
        // The same campaign name refills the "@start" items, and its URL gets no second hit.
        assertEquals(1, AdlibDialogManager.getInstance().getItems("@start").size());
        settle(200);
        assertEquals(1, server.hits("/dlg/spring.json"));

        // A new name, "summer", at the same URL is fetched again and saved as the campaign.
        manager.applySettingsJson(schedule.replace("\"spring\"", "\"summer\""));
        waitFor(() -> "summer".equals(AdPlatform.getInstance().loadStoredString(activity, "campaign", "DIALOGKEY")));
        assertEquals(2, server.hits("/dlg/spring.json"));
    }
}
