/*
 * Checks two recovery screens that finish as soon as they have acted. NativePictureActivity starts
 * the settings slice activity with the display slice. RollbackActivity sends the restore command
 * that ControlCentreTest.savedStockHome prepares. The @Before method runs StandIn.box and keeps
 * the adbd so the tests can read the commands it received.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forwarding screens and receivers that put the box back: rollback, native picture, Home's own update. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;

    @Before public void box() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
    }

    @Test public void nativePictureOpensTheBoxsDisplaySlice() {
        // GB1, the profile whose picture settings are the box's own.
        StandIn.box("GB1");
        BoxApps.settings(app);
        assertTrue(Robolectric.buildActivity(NativePictureActivity.class).setup().get().isFinishing());
        Intent slice = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.tv.settings.slice.SliceActivity", slice.getComponent().getClassName());
        // The slice is passed to the settings activity as the slice_uri extra.
        assertEquals("content://com.realtek.slices.sliceprovider/display", slice.getStringExtra("slice_uri"));
    }

    @Test public void rollbackRestoresTheStockHome() {
        // savedStockHome returns the command that rollback is expected to send.
        String restore = ControlCentreTest.savedStockHome(app, adbd);
        assertTrue(Robolectric.buildActivity(RollbackActivity.class).setup().get().isFinishing());
        // Waits for the automatic time restore to arrive, then checks that the second command sent
        // was the home restore.
        RecentAppsActivityTest.until(() -> adbd.commands().contains("settings put global auto_time 1; echo TIME_AUTO=$(settings get global auto_time)"));
        assertEquals(restore, adbd.commands().get(1));
    }
}
