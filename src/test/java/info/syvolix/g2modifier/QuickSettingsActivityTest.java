/*
 * Tests the quick settings panel through its tiles, which are found by content description once
 * the panel has loaded them. Each test builds the activity, waits for a tile with waitForTile and
 * clicks it. It then reads the intent Robolectric recorded as started, or the alarm it recorded as
 * scheduled. The first test also covers RemotePanelActions.launch with QUICK, which opens the
 * panel when it is closed and finishes it when it is open.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsActivityTest {
    @Test public void runsATileAndTogglesByRemote() throws Exception {
        StandIn.box();
        Application app = RuntimeEnvironment.getApplication();
        QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        // Clicking Recent apps must both finish the panel and start RecentAppsActivity. The loop
        // waits for the finish because it only happens after the main looper runs.
        View recent = waitForTile(panel, "Recent apps");
        recent.performClick();
        long end = System.currentTimeMillis() + 20_000;
        while (!panel.isFinishing() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(panel.isFinishing());
        assertEquals(RecentAppsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The remote's quick settings key opens the panel, and a second press closes it.
        RemotePanelActions.launch(app, RemotePanelPolicy.QUICK);
        // The intent from the first launch is used to build the panel, so the second launch finds
        // this instance open.
        Intent again = shadowOf(app).getNextStartedActivity();
        QuickSettingsActivity second = Robolectric.buildActivity(QuickSettingsActivity.class, again).setup().get();
        // With the panel open, the same key finishes it and starts nothing, hence the null next
        // activity.
        RemotePanelActions.launch(app, RemotePanelPolicy.QUICK);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void showsTheSettingsTilesThatResolveAndOpensTheirPages() throws Exception {
        StandIn.box();
        Application app = RuntimeEnvironment.getApplication();
        // Called before the panel is built, so the four settings tiles below are expected to be
        // present when it lists them.
        BoxApps.settings(app);
        QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        for (String label : new String[] {"Network", "Bluetooth", "Sound", "Settings"}) assertNotNull(label, waitForTile(panel, label));
        waitForTile(panel, "Network").performClick();
        long end = System.currentTimeMillis() + 20_000;
        while (!panel.isFinishing() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        // The Network tile opens the Wi-Fi settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void sleepTimerTileArmsTheTimerAndShowsIt() throws Exception {
        StandIn.box();
        // The user has allowed alarms and reminders for the app.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        waitForTile(panel, "Sleep timer").performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(MenuDialog.GRID_TAG)).getChildAt(1).performClick();
        // After arming, the tile's description shows the remaining time, so it is found by the
        // "Sleep in " prefix.
        assertEquals("Sleep in 30 min", waitForTile(panel, "Sleep in ").getContentDescription().toString());
        long due = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
        // Allows one minute of slack between the scheduled trigger and 30 minutes from now on the
        // elapsed-realtime clock.
        assertEquals(30 * 60_000L, due - SystemClock.elapsedRealtime(), 60_000L);
    }

    /**
     * Polls for up to 20 s, idling the main looper on each pass, for the first view whose content
     * description contains the label. findViewsWithText matches ignoring case. Returns null on
     * timeout, so a caller that clicks the result gets a NullPointerException rather than an
     * assertion failure.
     */
    private static View waitForTile(QuickSettingsActivity panel, String label) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        View tile = null;
        while (tile == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            panel.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!found.isEmpty()) tile = found.get(0);
        }
        return tile;
    }
}
