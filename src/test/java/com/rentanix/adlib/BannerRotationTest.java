/*
 * Robolectric tests of banner rotation against the stub server. A manager fills an
 * AdlibAdViewContainer with AdlibAdBanner views, each holding an AdlibAdBannerExchange that loads
 * HTML into a web view. The tests play the renderer by calling the web view client's
 * onPageFinished. They then check the status codes (1 shown, -1 failed, 2 clicked), the request
 * parameters, pause and destroy, the four-second show timeout, and how stored schedules and
 * inventories turn into schedule items and web view sizes.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdlibUrl;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerRotationTest extends StubServerTest {

    AdlibAdViewContainer container;

    /**
     * Puts the container on screen and hands it to the manager before onCreate, then blocks until
     * settingsReady. It also sets the container field that loadingExchange reads.
     */
    AdlibManager startWithContainer(String key) {
        container = new AdlibAdViewContainer(activity);
        activity.setContentView(container);
        AdlibManager manager = new AdlibManager(key);
        manager.setAdsContainer(container);
        manager.onCreate(activity);
        waitFor(() -> manager.settingsReady);
        return manager;
    }

    /** The exchange view that the newest banner in the container loads, once its page is loading. */
    AdlibAdBannerExchange loadingExchange() {
        waitFor(() -> {
            AdlibAdBanner banner = (AdlibAdBanner) container.getChildAt(container.getChildCount() - 1);
            // getChildAt returns null on an empty container, and a new banner can have no exchange
            // child yet; both count as not ready.
            if (banner == null || banner.getChildCount() == 0) return false;
            AdlibAdBannerExchange ex = (AdlibAdBannerExchange) banner.getChildAt(0);
            // webViewRef stays null until a page goes into a web view, and its get() can return
            // null, so both are checked.
            return ex.webViewRef != null && ex.webViewRef.get() != null;
        });
        AdlibAdBanner banner = (AdlibAdBanner) container.getChildAt(container.getChildCount() - 1);
        return (AdlibAdBannerExchange) banner.getChildAt(0);
    }

    /** Plays the web view's renderer: the page finished. */
    static void finishPage(AdlibAdBannerExchange exchange) {
        WebView web = exchange.webViewRef.get();
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
    }

    @Test
    public void rotationShowsTheExchangeBannerAndFollowsTheLifecycle() {
        AdlibManager manager = startWithContainer("TESTKEY");
        Recorder status = new Recorder();
        manager.onResume(activity, status);
        AdlibAdBannerExchange exchange = loadingExchange();
        // server.lastParams holds the query of the latest /ad request: a banner goes out with type
        // 20 and height 50.
        assertEquals("20", server.lastParams.get("/ad").get("type"));
        assertEquals("50", server.lastParams.get("/ad").get("h"));
        NonLeakingWebView web = exchange.webViewRef.get();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/land/banner"));
        finishPage(exchange);
        waitFor(() -> status.got(1));
        // The success message carries the aid of the entry that showed, 7, which also becomes
        // manager.adId.
        assertEquals("7", status.find(1).obj);
        assertEquals("7", manager.adId);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, container.getChildCount());
        assertEquals(1, container.adsCount);

        // a click opens the landing page and is reported once per resume
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "/land/banner");
        // The landing URL is opened as a started activity, and two clicks in one resume produce a
        // single status 2.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "/land/banner");
        assertEquals(server.base + "/land/banner", shadowOf(activity).getNextStartedActivity().getDataString());
        settle(50);
        assertEquals(1, status.messages.stream().filter(m -> m.what == 2).count());

        manager.onPause(activity);
        // Pausing clears preloadThread and resuming creates a new one; the click report is also
        // available again, so the next click makes a second status 2.
        assertNull(manager.preloadThread);
        manager.onResume(activity, status);
        assertNotNull(manager.preloadThread);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "/land/banner");
        settle(50);
        assertEquals(2, status.messages.stream().filter(m -> m.what == 2).count());

        manager.onDestroy(activity);
        assertNull(manager.preloadThread);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aFailedEntryGivesWayToTheNextAtOnce() {
        AdlibManager manager = startWithContainer("NOADKEY");
        Recorder status = new Recorder();
        manager.onResume(activity, status);
        // With NOADKEY, each failed entry reports -1 at once: first aid 7, then aid 711. A failure
        // moves straight on to the next schedule entry.
        waitFor(() -> status.messages.stream().filter(m -> m.what == -1).count() >= 2);
        assertEquals("7", status.find(-1).obj);
        assertEquals("711", status.messages.stream().filter(m -> m.what == -1).skip(1).findFirst().get().obj);
        manager.onDestroy(activity);
    }

    @Test
    public void aPageThatDoesNotShowWithinFourSecondsFails() {
        AdlibManager manager = startWithContainer("TESTKEY");
        Recorder status = new Recorder();
        manager.onResume(activity, status);
        loadingExchange();
        // Main-looper time is advanced by hand: 3900 ms after loading starts there is no failure,
        // and by 4100 ms there is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertTrue(status.messages.stream().noneMatch(m -> m.what == -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> status.got(-1));
        manager.onDestroy(activity);
    }

    @Test
    public void interstitialManagerRotatesTheHalfBanner() {
        // The first manager is destroyed at once; only the container it put on screen is reused by
        // the interstitial manager.
        startWithContainer("TESTKEY").onDestroy(activity);
        AdlibInterstitialManager manager = new AdlibInterstitialManager("TESTKEY");
        manager.setAdsContainer(container);
        manager.onCreate(activity);
        Recorder status = new Recorder();
        manager.onResume(activity, status);
        AdlibAdBannerExchange exchange = loadingExchange();
        assertEquals("21", server.lastParams.get("/ad").get("type"));
        assertEquals("300", server.lastParams.get("/ad").get("w"));
        // The interstitial manager's banner request is type 21 at 300 by 250, and its exchange is
        // built with HALF_INVENTORY.
        assertEquals("250", server.lastParams.get("/ad").get("h"));
        assertEquals(AdlibUrl.HALF_INVENTORY, exchange.adSize);
        finishPage(exchange);
        waitFor(() -> status.got(1));
        manager.onDestroy(activity);
    }

    @Test
    public void parseSettingsPutsSevenFirstWhenOptimizedAndReadsTheHKeysInMode2() throws Exception {
        AdlibManager manager = new AdlibManager("K");
        manager.context = activity;
        AdPlatform.getInstance().saveStoredString(activity, "sch", "K", "{"
                + "\"setting\":[{\"aid\":\"3\",\"sec\":15}],\"optimization\":\"Y\","
                + "\"hsetting\":[{\"aid\":\"711\",\"sec\":30},{\"aid\":\"4\",\"sec\":5}],\"hoptimization\":\"N\"}");
        manager.parseSettings();
        assertEquals(2, manager.scheduleItems.size());
        // With optimization Y, an item for aid 7 with 20 seconds is placed first, ahead of the
        // stored aid 3.
        assertEquals("7", manager.scheduleItems.get(0).aid);
        assertEquals(20, manager.scheduleItems.get(0).sec);
        assertEquals("3", manager.scheduleItems.get(1).aid);

        manager.settingsParsed = false;
        // impressionMode 2 reads hsetting instead, and hoptimization N adds no aid 7 item, so 711
        // with 30 seconds leads.
        manager.impressionMode = 2;
        manager.parseSettings();
        assertEquals(2, manager.scheduleItems.size());
        assertEquals("711", manager.scheduleItems.get(0).aid);
        assertEquals(30, manager.scheduleItems.get(0).sec);

        // the array form keeps only the library's own aids and adds no optimization item
        manager.settingsParsed = false;
        manager.impressionMode = 1;
        AdPlatform.getInstance().saveStoredString(activity, "sch", "K",
                "{\"setting\":[{\"aid\":\"3\",\"sec\":15},{\"aid\":\"711\",\"sec\":9}],\"optimization\":\"Y\"}");
        // Of aids 3 and 711, only 711 remains, so the list holds one item.
        manager.parseSettingsArray();
        assertEquals(1, manager.scheduleItems.size());
        assertEquals("711", manager.scheduleItems.get(0).aid);
    }

    @Test
    public void exchangeSizeFollowsTheInventory() {
        AdlibManager manager = new AdlibManager("K");
        AdlibAdBanner banner = new AdlibAdBanner(activity, manager, false);
        int[][] cases = {{AdlibUrl.BANNER_INVENTORY, 0, 0, 320, 50}, {AdlibUrl.HALF_INVENTORY, 0, 0, 300, 250}};
        for (int[] c : cases) {
            // The four-argument exchange takes its size from the inventory: 320 by 50 dp for a
            // banner and 300 by 250 dp for the half inventory, converted with dpToPx.
            AdlibAdBannerExchange exchange = new AdlibAdBannerExchange(banner, activity, "K", c[0]);
            // An empty ad JSON creates no web view.
            exchange.loadAd(new com.rentanix.adlib.ads.AdlibAd(new org.json.JSONObject()));
            assertNull(exchange.webViewRef);
            exchange.loadAd(new com.rentanix.adlib.ads.AdlibAd(newHtml()));
            WebView web = exchange.webViewRef.get();
            assertEquals(AdPlatform.getInstance().dpToPx(activity, c[3]), web.getLayoutParams().width);
            assertEquals(AdPlatform.getInstance().dpToPx(activity, c[4]), web.getLayoutParams().height);
            exchange.reset();
        }
        // The five-argument form takes width and height in dp directly, so height 100 becomes
        // dpToPx(100).
        AdlibAdBannerExchange sized = new AdlibAdBannerExchange(banner, activity, "K", 200, 100);
        sized.loadAd(new com.rentanix.adlib.ads.AdlibAd(newHtml()));
        assertEquals(AdPlatform.getInstance().dpToPx(activity, 100), sized.webViewRef.get().getLayoutParams().height);
        sized.reset();
    }

    /**
     * JSONObject.put declares the checked JSONException, so it is rethrown as an AssertionError
     * and callers need no throws clause.
     */
    static org.json.JSONObject newHtml() {
        try {
            return new org.json.JSONObject().put("type", 0).put("html", "<p>ad</p>");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
