/*
 * Robolectric tests of the ad dialog. A manager is created against the stub server, waits for its
 * settings and preloads a dialog ad, and then showAdDialog is checked for the texts, colors and ad
 * it shows. One showing consumes the preloaded ad, and the ad is left out when it is stale or the
 * screen is landscape.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.rentanix.adlib.dlg.AdlibDialogAd;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdDialogTest extends StubServerTest {

    /**
     * Blocks until the settings are ready and requestAdDialog has reported 1, so the dialog ad is
     * loaded before a test uses it.
     */
    AdlibManager loadedManager() {
        AdlibManager manager = new AdlibManager("TESTKEY");
        manager.onCreate(activity);
        waitFor(() -> manager.settingsReady);
        Recorder recorder = new Recorder();
        manager.requestAdDialog(recorder);
        waitFor(() -> recorder.got(1));
        return manager;
    }

    @Test
    public void adDialogShowsTextsAdAndButtonOnce() {
        AdlibManager manager = loadedManager();
        assertTrue(manager.isAvailableAdDialog());
        final boolean[] heard = {false};
        // In the style array, index 0 colors the title and index 4 colors the button, as the
        // asserts below check.
        manager.showAdDialog("Title", "Message", "OK",
                new int[] {Color.RED, 18, Color.BLUE, 14, Color.GREEN}, () -> heard[0] = true);
        AdlibDialogAd dialog = (AdlibDialogAd) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", dialog.titleView.getText().toString());
        assertEquals("Message", dialog.messageView.getText().toString());
        assertEquals("OK", dialog.button.getText().toString());
        assertEquals(Color.RED, dialog.titleView.getCurrentTextColor());
        assertEquals(Color.GREEN, dialog.button.getCurrentTextColor());
        assertNotNull(dialog.adView);
        // The ad view sits as the first child of the dialog's ad frame, and once it is shown the
        // ad is no longer available.
        assertEquals(dialog.adView, dialog.adFrame.getChildAt(0));
        assertFalse(manager.isAvailableAdDialog());

        dialog.button.performClick();
        assertTrue(heard[0]);
        assertFalse(dialog.isShowing());

        // used once: the next dialog has no ad
        manager.showAdDialog("Again", "Message", "OK");
        assertNull(dialog.adView);
    }

    @Test
    public void noAdInLandscapeOrWhenStaleAndShortStylesApplyWhatTheyHave() throws Exception {
        AdlibManager manager = loadedManager();
        // Moving adDate back by 601 seconds makes the loaded ad count as stale, so the dialog gets
        // no ad view.
        manager.dialogAdData.put("adDate", new Date().getTime() - 601000);
        assertFalse(manager.isAvailableAdDialog());
        manager.showAdDialog("Title", "Message", "OK", new int[] {Color.RED, 18, Color.BLUE}, null);
        AdlibDialogAd dialog = (AdlibDialogAd) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(dialog.adView);
        assertEquals(Color.RED, dialog.titleView.getCurrentTextColor());
        // A three-element style still colors the title, and the message keeps DKGRAY.
        assertEquals(Color.DKGRAY, dialog.messageView.getCurrentTextColor());

        Recorder recorder = new Recorder();
        manager.requestAdDialog(recorder);
        waitFor(() -> recorder.got(1));
        RuntimeEnvironment.setQualifiers("+land");
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        manager.context = landscape;
        // A fresh ad is requested first. The context is then swapped for a landscape activity, and
        // dialogAd is cleared so that a new dialog is built; in landscape that dialog shows
        // without an ad.
        manager.dialogAd = null;
        manager.showAdDialog("Title", "Message", "OK");
        AdlibDialogAd wide = (AdlibDialogAd) ShadowDialog.getLatestDialog();
        assertTrue(wide.isShowing());
        assertNull(wide.adView);
    }
}
