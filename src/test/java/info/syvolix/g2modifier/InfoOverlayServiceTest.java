package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoOverlayServiceTest {
    @Test public void redColourKeyOverLocalAdbOpensThePowerMenu() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        adbd.stream("getevent -ql", "/dev/input/event2: EV_KEY       KEY_RED              DOWN\n"
                + "/dev/input/event2: EV_KEY       KEY_RED              UP\n");
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        Intent menu = null;
        for (long end = System.currentTimeMillis() + 20_000; menu == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; menu == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (PowerMenuActivity.class.getName().equals(started.getComponent().getClassName())) menu = started;
        }
        assertEquals(PowerMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The stream stays up, which DesktopSetup and the licence check read as the watcher being live.
        assertTrue(LocalAdbKeyWatcher.connected);
        service.destroy();
    }
}
