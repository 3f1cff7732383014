package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class StandInBoxTest {
    @Test public void debugBuildOnListedBoxIsTrusted() {
        ShadowBuild.setBrand("RockTek"); ShadowBuild.setModel("RT-G2 Next");
        ShadowBuild.setProduct("SEID04RT"); ShadowBuild.setDevice("HPH");
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("G2_NEXT", DeviceGuard.profile());
        assertTrue(DeviceGuard.isTrusted(context));
    }
}
