/*
 * Turns epoch-format logcat lines announcing an assistant request into the "search" action, or
 * returns "" for every other line. A line is accepted only if it comes from the given pid, is
 * recent, is not out of order, and falls outside a 1500 ms cooldown.
 */
package info.syvolix.g2modifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XiaomiVoicePolicy {
    /**
     * Group 1 holds the seconds, group 2 exactly three millisecond digits, and group 3 the pid;
     * the tid is not captured.
     */
    private static final Pattern LINE = Pattern.compile("^\\s*(\\d+)\\.(\\d{3})\\s+(\\d+)\\s+\\d+\\s+I\\s+AtvRemote\\.BleRemoteDevice:\\s+Assistant has been requested\\. Requested \\d+ times since last audio stream\\.$");
    static boolean steshAssistant(String selected) {
        return "ua.tvsearch.app/.MainActivity".equals(selected) || "ua.tvsearch.app/ua.tvsearch.app.MainActivity".equals(selected);
    }
    /**
     * since holds the earliest timestamp accepted, last the latest accepted timestamp, and
     * cooldown the earliest timestamp that can fire again.
     */
    private long since;
    private long last = -1;
    private long cooldown;
    XiaomiVoicePolicy(long startMs) { reset(startMs); }
    void reset(long startMs) { since = startMs; last = -1; cooldown = 0; }
    String accept(String line, int pid, long nowMs) {
        Matcher matcher = LINE.matcher(line);
        if (!matcher.matches()) return "";
        long timestamp;
        int caller;
        try {
            // For example, "12.345" becomes 12345 ms. An overflow or unparsable number returns ""
            // through the catch.
            timestamp = Math.addExact(Math.multiplyExact(Long.parseLong(matcher.group(1)), 1000), Long.parseLong(matcher.group(2)));
            caller = Integer.parseInt(matcher.group(3));
        } catch (RuntimeException guarded) {
            return "";
        }
        if (caller != pid || timestamp < since) return "";
        // A line more than 100 ms in the future, more than 2000 ms old, or earlier than the last
        // one moves since to now, so the rest of that backlog is dropped.
        if (timestamp > nowMs + 100 || nowMs - timestamp > 2000 || timestamp < last) {
            reset(nowMs);
            return "";
        }
        last = timestamp;
        if (timestamp < cooldown) return "";
        // For example, a hit at 10000 fires and sets the cooldown to 11500. A line at 11000 then
        // only updates last, and one at 11500 fires again.
        cooldown = timestamp + 1500;
        return "search";
    }
}
