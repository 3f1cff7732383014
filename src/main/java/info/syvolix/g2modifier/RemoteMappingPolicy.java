/*
 * Remembers which device:key presses launched an action so the rest of that press is swallowed,
 * and decides which key codes may be learned.
 */
package info.syvolix.g2modifier;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

public final class RemoteMappingPolicy {
    /**
     * Entries are "device:keyCode"; each is added on a launching down and removed on its up.
     */
    private final Set<String> held = new HashSet<>();

    /**
     * Example for a bound key: first down gives LAUNCHED, repeats give CONSUMED, up gives
     * CONSUMED. An up never seen down gives IGNORED, and red or yellow always give IGNORED.
     */
    public int event(String device, int keyCode, boolean down, int repeat, boolean bound) {
        if (keyCode == KeyEvent.KEYCODE_PROG_RED || keyCode == KeyEvent.KEYCODE_PROG_YELLOW)
            return IGNORED;
        String key = device + ":" + keyCode;
        if (!down) return held.remove(key) ? CONSUMED : IGNORED;
        if (held.contains(key)) return CONSUMED;
        if (!bound || repeat > 0) return IGNORED;
        held.add(key);
        return LAUNCHED;
    }

    public void clear() {
        held.clear();
    }

    public static boolean defaultAllowed(boolean hasAction, boolean passthrough) {
        // True only when the slot has neither a saved action nor passthrough.
        return !hasAction && !passthrough;
    }

    public static boolean learnable(int keyCode) {
        return keyCode != KeyEvent.KEYCODE_PROG_RED
                && keyCode != KeyEvent.KEYCODE_PROG_YELLOW
                && keyCode > 0
                && keyCode != KeyEvent.KEYCODE_HOME
                && keyCode != KeyEvent.KEYCODE_BACK
                && !(keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_POWER)
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_SLEEP
                && keyCode != KeyEvent.KEYCODE_WAKEUP;
    }

    static final int IGNORED = 0;
    static final int CONSUMED = 1;
    static final int LAUNCHED = 2;
}
