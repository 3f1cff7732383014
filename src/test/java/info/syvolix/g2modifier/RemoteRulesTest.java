/*
 * Unit tests for the two key policies, with times passed in as plain milliseconds.
 * RemoteGesturePolicy takes key events through event and timer expiries through tick, and returns
 * the triggers fired. Its nextDeadline tells the caller when to tick next. RemoteMappingPolicy
 * decides for each device and key whether an event launches, is consumed or is ignored.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;

public class RemoteRulesTest {
    /**
     * Formats triggers as "slot:gesture" joined by spaces, so no trigger gives an empty string.
     */
    private static String fired(List<RemoteGesturePolicy.Trigger> triggers) {
        StringBuilder out = new StringBuilder();
        for (RemoteGesturePolicy.Trigger t : triggers) out.append(t.slot).append(':').append(t.gesture).append(' ');
        return out.toString().trim();
    }

    @Test public void singleWaitsForDoubleWindowAndDoubleFiresOnSecondRelease() {
        RemoteGesturePolicy p = new RemoteGesturePolicy();
        // A press at 0 and release at 100 fire nothing yet, because a second press could still
        // make a double.
        assertEquals("", fired(p.event("k", "a", true, 0, false, 0, true)));
        assertEquals("", fired(p.event("k", "a", false, 0, false, 100, true)));
        // The pending single is due at 400. tick(399) fires nothing, tick(400) fires it, and then
        // nothing is pending.
        assertEquals(400, p.nextDeadline());
        assertEquals("", fired(p.tick(399)));
        assertEquals("a:single", fired(p.tick(400)));
        assertEquals(Long.MAX_VALUE, p.nextDeadline());

        p.event("k", "a", true, 0, false, 1000, true);
        p.event("k", "a", false, 0, false, 1100, true);
        // A second press at 1200 is inside the window opened by the press at 1000. The double
        // fires on the second release at 1250.
        assertEquals("", fired(p.event("k", "a", true, 0, false, 1200, true)));
        assertEquals("a:double", fired(p.event("k", "a", false, 0, false, 1250, true)));
        // A second press after the window: the first is a single and the new press starts over.
        p.event("k", "a", true, 0, false, 2000, true);
        p.event("k", "a", false, 0, false, 2100, true);
        // The press at 2500 is past the window from the press at 2000, so the pending single fires
        // at that moment.
        assertEquals("a:single", fired(p.event("k", "a", true, 0, false, 2500, true)));
        // The new press's release fires nothing, since it again waits for a possible double.
        assertEquals("", fired(p.event("k", "a", false, 0, false, 2550, true)));
    }

    @Test public void holdFiresOnceAndRepeatsCancelAndNoDoubleAreHandled() {
        RemoteGesturePolicy p = new RemoteGesturePolicy();
        p.event("k", "a", true, 0, false, 0, true);
        // A repeat event (count 1) at 300 fires nothing. The hold fires from the timer at 650,
        // measured from the press at 0.
        assertEquals("", fired(p.event("k", "a", true, 1, false, 300, true)));
        assertEquals("", fired(p.tick(649)));
        assertEquals("a:hold", fired(p.tick(650)));
        // The hold fires once. Later ticks and the release fire nothing, not even a single.
        assertEquals("", fired(p.tick(5000)));
        assertEquals("", fired(p.event("k", "a", false, 0, false, 5100, true)));
        assertEquals(Long.MAX_VALUE, p.nextDeadline());

        // With the last argument false there is no double window, so the single fires on release.
        assertEquals("", fired(p.event("b", "x", true, 0, false, 6000, false)));
        assertEquals("x:single", fired(p.event("b", "x", false, 0, false, 6050, false)));

        // A release with the fifth argument true fires nothing, even long after the window has
        // passed.
        p.event("c", "y", true, 0, false, 7000, true);
        p.event("c", "y", false, 0, true, 7010, true);
        assertEquals("", fired(p.tick(9000)));
    }

    @Test public void mappingLaunchesOncePerPressPerDevice() {
        RemoteMappingPolicy p = new RemoteMappingPolicy();
        int key = KeyEvent.KEYCODE_BUTTON_1;
        // A first press launches and its repeat on the same device is consumed. The same key on
        // another device launches on its own.
        assertEquals(RemoteMappingPolicy.LAUNCHED, p.event("d1", key, true, 0, true));
        assertEquals(RemoteMappingPolicy.CONSUMED, p.event("d1", key, true, 1, true));
        assertEquals(RemoteMappingPolicy.LAUNCHED, p.event("d2", key, true, 0, true));
        // The release of a launched press is consumed once. A second release finds no press and is
        // ignored.
        assertEquals(RemoteMappingPolicy.CONSUMED, p.event("d1", key, false, 0, true));
        assertEquals(RemoteMappingPolicy.IGNORED, p.event("d1", key, false, 0, true));
        // A hold that began before binding, or an unbound key, never launches.
        assertEquals(RemoteMappingPolicy.IGNORED, p.event("d1", key, true, 3, true));
        assertEquals(RemoteMappingPolicy.IGNORED, p.event("d1", key, true, 0, false));
        assertEquals(RemoteMappingPolicy.IGNORED, p.event("d1", KeyEvent.KEYCODE_PROG_RED, true, 0, true));

        // learnable accepts the button and media keys below and refuses 0, the yellow key, home,
        // back, centre, volume, power, enter and wakeup.
        assertTrue(RemoteMappingPolicy.learnable(KeyEvent.KEYCODE_BUTTON_1));
        assertTrue(RemoteMappingPolicy.learnable(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        for (int refused : new int[] {0, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_POWER,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_WAKEUP})
            assertFalse(String.valueOf(refused), RemoteMappingPolicy.learnable(refused));
        // defaultAllowed is false in both cases here, where exactly one of its two flags is true.
        assertFalse(RemoteMappingPolicy.defaultAllowed(true, false));
        assertFalse(RemoteMappingPolicy.defaultAllowed(false, true));
    }
}
