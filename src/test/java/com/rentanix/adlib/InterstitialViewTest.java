/*
 * Checks the ad views handed to the caller instead of a dialog: AdlibAdInterstitialExchange for
 * full-screen HTML or image ads, and AdlibIntersMatchParentSmart for ads that fill their parent.
 * Tests request a view through the manager and take it from the object of message 1. They then
 * drive its WebView clients, popups and image clicks by hand through Robolectric shadows. The last
 * two tests call the sizing methods of AdlibAdInterstitialExchange directly, first for several
 * screen configurations and then for set fields, and pin the numbers these must yield.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.platform.interstitial.ads.ExchangeChromeClient;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;
import com.rentanix.adlib.platform.interstitial.match.SmartChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialViewTest extends StubServerTest {

    /** Opens a popup window from the view's chrome client and lets the popup navigate to url. */
    static void popup(android.webkit.WebChromeClient client, WebView view, String url) {
        // A transport tied to the opener WebView, into which the chrome client is expected to
        // place the popup WebView.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The message targets the main looper; false marks the window as not a dialog and true
        // marks it as opened by a user gesture.
        client.onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // Navigating the popup is what the ad's client must turn into an opened page.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, url);
    }

    @Test
    public void interstitialViewShowsTheHtmlAdFullScreen() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.requestInterstitialView(recorder);
        waitFor(() -> recorder.got(1));
        AdlibAdInterstitialExchange view = (AdlibAdInterstitialExchange) recorder.find(1).obj;
        // Display mode 0 is expected for the HTML ad.
        assertEquals(0, view.displayMode);
        assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("/land/inters"));
        // The progress bar stays visible until the WebView reports that the page has finished.
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, "about:blank");
        assertEquals(View.GONE, view.progressBar.getVisibility());

        // a popup of the ad opens through the platform and is a click
        final boolean[] clicked = {false};
        // The click listener is set before the popup opens so that the click can be seen.
        view.setAdClickListener(v -> clicked[0] = true);
        popup(shadowOf(view.webView).getWebChromeClient(), view.webView, server.base + "/land/popup");
        // The popup URL goes out as an activity start rather than loading inside the view.
        assertEquals(server.base + "/land/popup", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(clicked[0]);
    }

    @Test
    public void interstitialViewShowsTheImageAdOrFails() {
        AdlibManager manager = startManager("IMAGEKEY");
        Recorder recorder = new Recorder();
        manager.requestInterstitialView(true, recorder);
        waitFor(() -> recorder.got(1));
        AdlibAdInterstitialExchange view = (AdlibAdInterstitialExchange) recorder.find(1).obj;
        // The image ad has no WebView; the image loads in the background, and once it is loaded
        // the progress bar is gone.
        assertNull(view.webView);
        waitFor(() -> view.imageLoaded);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        assertNotNull(view.imageView.getDrawable());

        AdlibManager none = startManager("NOADKEY");
        Recorder failed = new Recorder();
        none.requestInterstitialView(failed);
        // A key with no ad yields message -1 instead of a view.
        waitFor(() -> failed.got(-1));
    }

    @Test
    public void matchParentViewShowsTheAdAndReportsClicks() {
        AdlibManager manager = startManager("TESTKEY");
        Recorder recorder = new Recorder();
        manager.requestIntersMatchParent(false, recorder, 0, 0);
        waitFor(() -> recorder.got(1));
        AdlibIntersMatchParentSmart view = (AdlibIntersMatchParentSmart) recorder.find(1).obj;
        // The WebView is the view's first child.
        assertEquals(view.webView, view.getChildAt(0));
        assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("/land/inters"));
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, "about:blank");
        assertEquals(View.GONE, view.progressBar.getVisibility());

        // As in the dialog, a link in the match-parent ad opens externally and message 2 reports
        // the click.
        shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, server.base + "/land/inters");
        assertEquals(server.base + "/land/inters", shadowOf(activity).getNextStartedActivity().getDataString());
        settle(50);
        assertTrue(recorder.got(2));

        // A SmartChromeClient made for the view handles the popup the same way the full-screen
        // view's client does.
        popup(new SmartChromeClient(view), view.webView, server.base + "/land/popup");
        assertEquals(server.base + "/land/popup", shadowOf(activity).getNextStartedActivity().getDataString());

        AdlibManager image = startManager("IMAGEKEY");
        Recorder images = new Recorder();
        // The image variant is requested with a size of 320 by 480.
        image.requestIntersMatchParent(true, images, 320, 480);
        waitFor(() -> images.got(1));
        AdlibIntersMatchParentSmart imageView = (AdlibIntersMatchParentSmart) images.find(1).obj;
        // Waits for the drawable, so the click lands on a loaded image.
        waitFor(() -> imageView.imageView.getDrawable() != null);
        imageView.imageView.performClick();
        assertEquals(server.base + "/land/inters-image", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void maxSizeLeavesPaddingsByScreenSize() {
        // At xxhdpi, 360 by 640 dp is 1080 by 1920 px, and the expected maximum is 80 px narrower
        // and 100 px shorter. At xhdpi, 720 by 1280 px loses 50 and 100. At mdpi, 320 by 470 px
        // loses 25 and 40.
        String[] qualifiers = {"w360dp-h640dp-xxhdpi", "w360dp-h640dp-xhdpi", "w320dp-h470dp-mdpi"};
        int[][] max = {{1000, 1820}, {670, 1180}, {295, 430}};
        for (int i = 0; i < qualifiers.length; i++) {
            // A new activity is built for each configuration so that the view reads that screen.
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(screen, "K");
            view.computeMaxSize();
            assertEquals(qualifiers[i], max[i][0], view.maxWidth);
            assertEquals(qualifiers[i], max[i][1], view.maxHeight);
        }
    }

    @Test
    public void aspectRatioKeeps320By480() {
        AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(activity, "K");
        // {orientation, displayMode, fillMode, width, height, expected width, expected height}
        int[][] cases = {
                {Configuration.ORIENTATION_PORTRAIT, 0, 0, 300, 700, 300, 450},
                {Configuration.ORIENTATION_PORTRAIT, 0, 0, 400, 700, 320, 480},
                {Configuration.ORIENTATION_PORTRAIT, 3, 0, 300, 300, 200, 300},
                {Configuration.ORIENTATION_PORTRAIT, 3, 0, 300, 600, 300, 450},
                {Configuration.ORIENTATION_LANDSCAPE, 0, 0, 600, 300, 200, 300},
                {Configuration.ORIENTATION_LANDSCAPE, 0, 1, 200, 100, 200, 300},
                {Configuration.ORIENTATION_LANDSCAPE, 3, 0, 600, 300, 600, 300},
        };
        // Width and height keep a 320:480 ratio. In portrait mode 0, a width of 300 gives
        // 300*480/320 = 450 high, and 400 is cut to 320 by 480. Mode 3 fits the box, so 300 by 300
        // becomes 200 by 300, with the height limiting. In landscape, mode 0 fits the 300 height
        // to a width of 200, fill mode takes the 200 width to 300 high, and mode 3 keeps 600 by
        // 300 as given.
        for (int[] c : cases) {
            view.orientation = c[0];
            view.displayMode = c[1];
            view.fillMode = c[2] == 1;
            view.width = c[3];
            view.height = c[4];
            view.fitAspectRatio();
            assertEquals(c[5], view.width);
            assertEquals(c[6], view.height);
            // The pixel width is the final width in dip, converted.
            assertEquals(view.dipToPixels(c[5]), view.pixelWidth);
        }
    }
}
