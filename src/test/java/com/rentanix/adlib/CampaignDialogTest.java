/*
 * Robolectric tests of campaign dialogs. Each start() acts as a fresh app launch against the stub
 * server config, after which the dialog manager may start AdlibDialogActivity with a dialog id.
 * The tests check how many times a dialog is shown, its panel's texts and buttons, the checks
 * tryShowDialog applies (condition, probability, use flag, maximum, event), and the condition
 * forms that matchesConfigCondition accepts.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CampaignDialogTest extends StubServerTest {

    /** A new start of the app: the platform released, a new manager created. */
    AdlibManager start() {
        AdPlatform.getInstance().release();
        // The stub config URL is set after the release and before onCreate, so the new manager
        // reads the stub config.
        AdPlatform.getInstance().setCustomUrl(server.configUrl());
        AdlibManager manager = new AdlibManager("DIALOGKEY");
        manager.onCreate(activity);
        return manager;
    }

    Intent nextStarted() {
        // The start runs asynchronously, so this waits until an activity has been started and then
        // takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void campaignStartDialogShowsUpToItsMaxCount() {
        start();
        Intent intent = nextStarted();
        assertEquals("dialog", intent.getStringExtra("type"));
        assertEquals("welcome", intent.getStringExtra("did"));
        // One start fetched the dialog file once and counted one showing of welcome.
        assertEquals(1, server.hits("/dlg/spring.json"));
        assertEquals(1, AdlibDialogManager.getInstance().getShownCount(activity, "welcome"));

        ActivityController<AdlibDialogActivity> controller = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
        AdlibDialogActivity dialog = controller.get();
        LinearLayout panel = dialog.dialogView.panel;
        assertEquals("Welcome", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals("Spring sale today.", ((TextView) panel.getChildAt(1)).getText().toString());
        ((Button) panel.getChildAt(3)).performClick();
        settle(50);
        // Panel child 3 opened the landing page as a new activity; child 2, clicked next, closes
        // the dialog within 300 ms.
        assertEquals(server.base + "/land/spring", shadowOf(dialog).getNextStartedActivity().getDataString());
        ((Button) panel.getChildAt(2)).performClick();
        settle(300);
        assertTrue(dialog.isFinishing());

        // the next start reads the kept dialog config back and shows it once more, then no more
        start();
        // The second start shows welcome again without fetching the dialog file anew, which still
        // has one hit at the end. The third start shows nothing within 500 ms.
        assertTrue(AdlibConfig.getInstance().hasDialog("welcome"));
        assertEquals("welcome", nextStarted().getStringExtra("did"));
        start();
        settle(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.hits("/dlg/spring.json"));
    }

    @Test
    public void eachCheckHoldsADialogBack() throws Exception {
        AdlibManager manager = new AdlibManager("K");
        manager.context = activity;
        AdlibConfig config = AdlibConfig.getInstance();
        JSONObject dialog = new JSONObject("{\"did\":\"d\",\"event\":\"@exit\",\"condition\":\"x\",\"max\":1,\"prob\":100,\"use\":\"Y\",\"title\":\"T\"}");
        // Each pair overrides one field of an otherwise showable dialog: condition >=5,
        // probability 0, use N or maximum 0 each keeps it from showing.
        String[][] holds = {{"condition", ">=5"}, {"prob", "0"}, {"use", "N"}, {"max", "0"}};
        for (String[] hold : holds) {
            JSONObject held = new JSONObject(dialog.toString()).put(hold[0], hold[1]);
            config.dialogs.put("d", held);
            AdlibDialogManager.getInstance().refreshDialogs(activity, "K", false);
            assertFalse(hold[0], manager.tryShowDialog(activity, "@exit"));
        }
        assertFalse(manager.tryShowDialog(activity, "@start"));
        config.dialogs.put("d", dialog);
        AdlibDialogManager.getInstance().refreshDialogs(activity, "K", false);
        // The untouched dialog (condition x, probability 100, use Y, max 1) shows for @exit.
        assertTrue(manager.tryShowDialog(activity, "@exit"));
        // shown as often as its maximum
        assertFalse(manager.tryShowDialog(activity, "@exit"));
    }

    @Test
    public void conditionFormsAgainstTheConfigValue() {
        AdlibManager manager = new AdlibManager("K");
        // Cases pair up by index. x matches 99; <=5, >=3 and =4 compare with configValue and
        // include the bound (5, 3 and 4 match, while 6, 2 and 3 do not); =x matches -1; ?1 does
        // not match even at 1.
        String[] conditions = {"x", "<=5", "<=5", ">=3", ">=3", "=4", "=4", "=x", "?1"};
        int[] values = {99, 5, 6, 3, 2, 4, 3, -1, 1};
        boolean[] matches = {true, true, false, true, false, true, false, true, false};
        for (int i = 0; i < conditions.length; i++) {
            AdlibConfig.getInstance().configValue = values[i];
            assertEquals(conditions[i] + " at " + values[i], matches[i], manager.matchesConfigCondition(conditions[i]));
        }
    }

    @Test
    public void aDialogIdTheConfigDoesNotHoldEndsTheActivity() {
        Intent intent = new Intent(activity, AdlibDialogActivity.class);
        intent.putExtra("type", "dialog");
        intent.putExtra("did", "missing");
        AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
        // A did that the config does not hold leaves no dialog view, and the activity finishes
        // itself during setup.
        assertNull(dialog.dialogView);
        assertTrue(dialog.isFinishing());
    }
}
