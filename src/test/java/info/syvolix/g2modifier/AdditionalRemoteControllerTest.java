/*
 * Robolectric tests of AdditionalRemoteController.event, which takes a key event from a connected
 * remote and returns an int. In these tests it returns -1 for buttons left to the system
 * (reserved, unassigned, disabled or restored), 1 for buttons it runs, and 0 for a device with no
 * saved record. Each test starts from one remote registered through
 * AdditionalRemotesActivityTest.connect, a record made by AdditionalRemoteStore, and one captured
 * green button. Assignments are then written to the store and checked by feeding events through
 * key and reading started activities through started.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import info.syvolix.StandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdditionalRemoteControllerTest {
    /**
     * Matches the descriptor that connect gives the device; every store call below names the
     * remote by this id.
     */
    private static final String ID = "ur02-remote";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdditionalRemoteStore store = new AdditionalRemoteStore(context);
    private AdditionalRemoteController controller;

    /**
     * Runs before each test: it registers the remote, makes its record from the InputDevice and
     * captures the green key with scan code 0x190, so each test starts with that one button and no
     * action on it. The controller is built last, after the record exists.
     */
    @Before public void remote() throws Exception {
        StandIn.box();
        AdditionalRemotesActivityTest.connect(context);
        store.ensure(InputDevice.getDevice(AdditionalRemotesActivityTest.REMOTE), true);
        store.capture(ID, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        controller = new AdditionalRemoteController(context);
    }

    @Test public void theSystemKeepsReservedUnassignedAndDisabledButtons() throws Exception {
        // The green button is captured but has no action yet, so the system keeps it.
        assertEquals(-1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        store.action(ID, AdditionalRemoteStore.token(KeyEvent.KEYCODE_PROG_GREEN, 0x190), "single", "syvolix:power-menu");
        // Learning takes neither a reserved key nor keys once the window is cancelled.
        store.learn(ID);
        assertEquals(-1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0x160));
        store.cancel();
        assertEquals(-1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE, 0x191));
        // Once a single-press action is set, both the down and the up of the green button return
        // 1, so the controller takes the whole press and not just its down.
        assertEquals(1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        assertEquals(1, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        // Disabling the remote hands its assigned buttons back to the system with -1.
        store.enabled(ID, false);
        assertEquals(-1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        // A device without a saved record is not an additional remote for the controller.
        context.getSharedPreferences("home-additional-remotes", Context.MODE_PRIVATE).edit().clear().commit();
        // Unlike -1, 0 marks an event that the controller does not treat as coming from an
        // additional remote at all.
        assertEquals(0, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
    }

    @Test public void doubleAndHoldAssignmentsDecideWhatAPressRuns() throws Exception {
        String green = AdditionalRemoteStore.token(KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        // With double and hold assigned but single left unassigned, a release alone cannot decide
        // what runs.
        store.action(ID, green, "double", "syvolix:power-menu");
        store.action(ID, green, "hold", "syvolix:recent-apps");
        // Single is unassigned, so a lone press runs nothing once the double window has passed.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        // Idling 400 ms of looper time lets any task that the first press posted run; no activity
        // is started.
        assertNull(started(Duration.ofMillis(400)));
        // Robolectric's paused looper does not advance SystemClock between these calls, so both
        // presses share one timestamp and fall inside any double-press window.
        for (int press = 0; press < 2; press++) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        }
        // Duration.ZERO only runs tasks already due, so the power menu starts without waiting for
        // any delay.
        assertEquals(PowerMenuActivity.class.getName(), started(Duration.ZERO));
        // A down with no up: after 700 ms of looper time the hold action has fired while the key
        // is still held.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        assertEquals(RecentAppsActivity.class.getName(), started(Duration.ofMillis(700)));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        // "Restore original action" clears all three, and the button goes back to the system.
        store.original(ID, green);
        assertEquals(-1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
    }

    @Test public void aButtonIsSavedOnceAndKeyedByKeyAndScanCode() throws Exception {
        // Capturing the setup's key and scan again adds nothing, while the same key code with scan
        // 0x1a0 is a separate button, so the record ends with two buttons.
        store.capture(ID, KeyEvent.KEYCODE_PROG_GREEN, 0x190);
        store.capture(ID, KeyEvent.KEYCODE_PROG_GREEN, 0x1a0);
        store.rename(ID, AdditionalRemoteStore.token(KeyEvent.KEYCODE_PROG_GREEN, 0x1a0), "Second green");
        JSONObject record = store.read(ID);
        assertEquals(2, record.getJSONArray("buttons").length());
        // The first button keeps the default label "green", so rename changed only the second one.
        assertEquals("green", AdditionalRemoteStore.find(record, AdditionalRemoteStore.token(KeyEvent.KEYCODE_PROG_GREEN, 0x190)).getString("label"));
        // The literal token shows the format: KEYCODE_PROG_GREEN is 184 and 0x1a0 is 416, joined
        // in decimal as "184:416".
        assertEquals("Second green", AdditionalRemoteStore.find(record, "184:416").getString("label"));
    }

    /**
     * Builds an event as the remote would send it, with its device id, scan code, keyboard source
     * and both times set to the current uptime, and returns the controller's answer unchanged.
     */
    private int key(int action, int code, int scan) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, AdditionalRemotesActivityTest.REMOTE, scan, 0, InputDevice.SOURCE_KEYBOARD);
        shadowOf(event).setDevice(InputDevice.getDevice(AdditionalRemotesActivityTest.REMOTE));
        return controller.event(event);
    }

    /**
     * Advances the main looper's clock by wait, running each task due in that time, then pops the
     * next activity start, or null when there was none. Each call consumes one start, so later
     * calls see only newer ones.
     */
    private String started(Duration wait) {
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
