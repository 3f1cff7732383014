/*
 * Robolectric tests of turning companion access on and off. Buttons on CompanionActivity and the
 * resume of the home MainActivity ask Android to start or stop CompanionService, and the service's
 * static running flag and status must reach the screen. Robolectric only records start requests,
 * so start builds and starts the service itself from the recorded intent, then waits for its
 * status to leave "Starting"; tearDown destroys any service started this way. The "enabled" flag
 * in CompanionIdentity.prefs is what the screen writes and what decides whether a home resume
 * starts the service.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.StandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CompanionServiceTest {
    private Application app;
    /**
     * Set only by start; null when a test has started no service.
     */
    private ServiceController<CompanionService> service;

    @Before public void setUp() {
        StandIn.box();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        // Destroying the service here stops one test's service from running into the next, since
        // running and status are static.
        if (service != null) service.destroy();
    }

    private ActivityController<CompanionActivity> screen() {
        return Robolectric.buildActivity(CompanionActivity.class).setup();
    }

    /**
     * Looks only at the direct children of activity.root, not at nested views, and throws when no
     * button has exactly this text.
     */
    private static void press(CompanionActivity activity, String text) {
        ViewGroup root = activity.root;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** Starts the service as Android would for the intent, and waits until its server thread reports. */
    private void start(Intent intent) throws InterruptedException {
        assertNotNull("CompanionService not started", intent);
        // Flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(CompanionService.class, intent).create().startCommand(0, 1);
        // Polls the static status up to 200 times at 50 ms intervals, about 10 s, while it still
        // begins with "Starting". It does not fail on timeout, leaving that to the caller's
        // assertions.
        for (int i = 0; i < 200 && CompanionService.status.startsWith("Starting"); i++) Thread.sleep(50);
    }

    @Test public void enablingAccessStartsTheServiceAndItsStatusReachesTheScreen() throws Exception {
        CompanionActivity activity = screen().get();
        press(activity, "Enable and show code or QR");
        // Pressing the button saves the flag before any service exists.
        assertTrue(CompanionIdentity.prefs(app).getBoolean("enabled", false));
        start(startedCompanion());
        assertTrue(CompanionService.running);
        // The service has posted a foreground notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // No TLS identity here (no system keystore; on the box the blank strings in CompanionTlsMaterial
        // stop it): the service stays up and says why it does not serve.
        assertTrue(CompanionService.status, CompanionService.status.startsWith("Unavailable: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time, the screen's state line shows the service's status after
        // a filled dot.
        assertEquals("● " + CompanionService.status, activity.state.getText().toString());
    }

    @Test public void stopAccessEndsTheService() throws Exception {
        // Pre-enabled so that resumeEnabled asks Android to start the service.
        CompanionIdentity.prefs(app).edit().putBoolean("enabled", true).commit();
        CompanionService.resumeEnabled(app);
        start(startedCompanion());
        CompanionActivity activity = screen().get();
        press(activity, "Stop access");
        // The default of true means this check passes only if false was written.
        assertFalse(CompanionIdentity.prefs(app).getBoolean("enabled", true));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CompanionService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric records the stop request without destroying the service, so the test
        // destroys it and clears the field so that tearDown does not destroy it twice.
        service.destroy();
        service = null;
        assertFalse(CompanionService.running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the service gone, the state line shows an empty dot and Off.
        assertEquals("○ Off", activity.state.getText().toString());
    }

    @Test public void homeResumeStartsTheServiceOnlyWhileEnabledAndStopped() throws Exception {
        ActivityController<info.syvolix.home.MainActivity> home =
                Robolectric.buildActivity(info.syvolix.home.MainActivity.class).setup();
        // While access is disabled, resuming home starts nothing.
        assertNull(startedCompanion());
        CompanionIdentity.prefs(app).edit().putBoolean("enabled", true).commit();
        home.pause().resume();
        start(startedCompanion());
        // With the service already running, another resume asks for no second start.
        home.pause().resume();
        assertNull(startedCompanion());
    }

    /** The next CompanionService start that Android was asked for, or null. */
    private Intent startedCompanion() {
        // Drains the recorded service starts until it finds one for CompanionService; any other
        // recorded starts met on the way are discarded.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(CompanionService.class.getName())) return intent;
        return null;
    }
}
