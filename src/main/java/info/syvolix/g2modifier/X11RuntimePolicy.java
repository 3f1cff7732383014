/*
 * Holds the pure mapping rules for the X11 runtime. The volume choices "local" and "tv" map to CEC
 * values 0 and 1 and back, with -1 or "system" for anything else. The wake lock is held only with
 * X11, activation and light sleep, and readCec accepts exactly one matching output line, else -1.
 */
package info.syvolix.g2modifier;

import java.util.regex.Pattern;

final class X11RuntimePolicy {
    static int cecValue(String volume) {
        return "local".equals(volume) ? 0 : "tv".equals(volume) ? 1 : -1;
    }

    static String importVolume(String cecValue) {
        return "0".equals(cecValue) ? "local" : "1".equals(cecValue) ? "tv" : "system";
    }

    static boolean holdWakeLock(String profile, boolean activated, boolean lightSleep) {
        return "X11".equals(profile) && activated && lightSleep;
    }

    static int readCec(String output) {
        if (output == null) return -1;
        var matcher = Pattern.compile("(?m)^\\s*volume_control_enabled = ([01])\\s*$").matcher(output);
        if (!matcher.find()) return -1;
        int value = Integer.parseInt(matcher.group(1));
        return matcher.find() ? -1 : value;
    }
}
