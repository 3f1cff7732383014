/*
 * Runs RemoteKeysService on the GB1 profile and checks the hold and double-press gestures by
 * advancing the main looper's clock. Key codes come from RemoteBindingStore by slot name, so the
 * test follows whatever codes the profile binds. After each gesture it reads the activity
 * Robolectric recorded as started.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxApps;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote service's gestures on a three-button profile (GB1): hold and double press run their own actions. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGesturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteKeysService service;

    @Test public void holdAndDoublePressRunTheirActions() throws Exception {
        StandIn.box("GB1");
        StandIn.adbd();
        BoxApps.settings(app);
        service = Robolectric.setupService(RemoteKeysService.class);
        service.onServiceConnected();
        RemoteBindingStore store = new RemoteBindingStore(app);

        key(store.key("favorite"), KeyEvent.ACTION_DOWN);
        // Advancing 700 ms while the key is held passes the hold threshold; in RemoteRulesTest the
        // policy fires a hold 650 ms after the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        key(store.key("favorite"), KeyEvent.ACTION_UP);
        // A hold on the favorite slot opens the remote buttons screen.
        assertEquals(RemoteButtonsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Two presses with no time advanced between them count as a double press.
        for (int press = 0; press < 2; press++) {
            key(store.key("settings"), KeyEvent.ACTION_DOWN);
            key(store.key("settings"), KeyEvent.ACTION_UP);
        }
        // Advances past the 400 ms window used in RemoteRulesTest before reading which activity
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
    }

    /**
     * Sends one event stamped with the current uptime, then runs whatever it posted to the main
     * looper.
     */
    private void key(int code, int action) {
        long now = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(now, now, action, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
