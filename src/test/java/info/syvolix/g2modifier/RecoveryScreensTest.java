package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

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

    @Test public void rollbackRestoresTheStockHome() {
        String restore = ControlCentreTest.savedStockHome(app, adbd);
        assertTrue(Robolectric.buildActivity(RollbackActivity.class).setup().get().isFinishing());
        RecentAppsActivityTest.until(() -> adbd.commands().contains("settings put global auto_time 1; echo TIME_AUTO=$(settings get global auto_time)"));
        assertEquals(restore, adbd.commands().get(1));
    }
}
