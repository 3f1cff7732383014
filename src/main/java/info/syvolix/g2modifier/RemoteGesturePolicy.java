/*
 * Turns key down and up events into single, double and hold triggers for each key. A press kept
 * down for 650 ms fires hold. A release of a first press opens a 300 ms window: a second press
 * released in that window fires double, and otherwise single fires when the window ends. Timed
 * triggers fire only when tick or event is called at or after the deadline that nextDeadline
 * reports; event runs tick first, so expired timers fire before the new event is handled.
 */
package info.syvolix.g2modifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RemoteGesturePolicy {
    static final long HOLD_MS = 650L;
    static final long DOUBLE_MS = 300L;

    static final class Trigger {
        final String slot;
        final String gesture;
        Trigger(String slot, String gesture) {
            this.slot = slot;
            this.gesture = gesture;
        }
    }

    /**
     * second marks a press that began inside the double window; held means hold has already fired
     * for this press.
     */
    private static final class State {
        String slot;
        boolean pressed;
        boolean second;
        boolean held;
        boolean doubles;
        long deadline;
    }

    private final Map<String, State> states = new LinkedHashMap<>();

    List<Trigger> event(String key, String slot, boolean down, int repeat, boolean cancelled,
            long now, boolean allowDouble) {
        // A cancelled event drops the key's state without a trigger.
        if (cancelled) {
            states.remove(key);
            return tick(now);
        }
        List<Trigger> output = tick(now);
        State state = states.get(key);
        if (down) {
            // Key repeats and duplicate downs are ignored.
            if (repeat > 0 || (state != null && state.pressed)) return output;
            // A state found on a fresh down can only be one waiting after a release, since a held
            // or pressed state returns earlier, so this press is the second one.
            boolean second = state != null;
            if (state == null) {
                state = new State();
                states.put(key, state);
            }
            state.slot = slot;
            state.pressed = true;
            state.second = second;
            state.held = false;
            state.doubles = allowDouble;
            // A second press also gets a hold deadline, so keeping it down fires hold instead of
            // double.
            state.deadline = now + HOLD_MS;
            return output;
        }
        if (state == null || !state.pressed) return output;
        // After a hold has fired, the release emits nothing.
        if (state.held) {
            states.remove(key);
            return output;
        }
        // Example: with doubles off, a release fires single at once. With doubles on, the first
        // release waits 300 ms, and the second press's release fires double.
        if (state.second || !state.doubles) {
            output.add(new Trigger(state.slot, state.second ? "double" : "single"));
            states.remove(key);
        } else {
            state.pressed = false;
            state.deadline = now + DOUBLE_MS;
        }
        return output;
    }

    List<Trigger> tick(long now) {
        List<Trigger> output = new ArrayList<>();
        Iterator<State> values = states.values().iterator();
        while (values.hasNext()) {
            State state = values.next();
            // An expired pressed state fires hold and is kept until release. An expired released
            // state fires single and is removed.
            if (state.held || now < state.deadline) continue;
            output.add(new Trigger(state.slot, state.pressed ? "hold" : "single"));
            if (state.pressed) state.held = true;
            else values.remove();
        }
        return output;
    }

    /**
     * Returns Long.MAX_VALUE when no timer is pending.
     */
    long nextDeadline() {
        long result = Long.MAX_VALUE;
        for (State state : states.values()) if (!state.held) result = Math.min(result, state.deadline);
        return result;
    }

    void clear() {
        states.clear();
    }
}
