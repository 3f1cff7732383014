package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInBoxTest {
    @Test public void debugBuildIsTrustedOnlyOnListedBox() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(DeviceGuard.isTrusted(context));
        StandIn.box();
        assertEquals("G2_NEXT", DeviceGuard.profile());
        assertTrue(DeviceGuard.isTrusted(context));
        ShadowBuild.setModel("RT-G3");
        assertFalse(DeviceGuard.isTrusted(context));
    }
}
