/*
 * Decides whether "wm" output shows the specific override that needs a density reset. The
 * conditions are the X11 profile, a 1920x1080 override on a 3840 or 4096 wide 2160-line panel, a
 * physical density from 280 to 360, and an override density near the physical density scaled by
 * width.
 */
package info.syvolix.g2modifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class X11DisplayPolicy {
    private X11DisplayPolicy() {}

    static boolean needsReset(String profile, String wmOutput) {
        // Example: physical 3840x2160 at 320 with override 1920x1080 at 640 gives scale 2.0 and
        // expected 640. The difference 0 is within 3% (19.2), so the result is true. An override
        // of 480 differs by 160 and is not reset.
        if (!"X11".equals(profile) || wmOutput == null) return false;
        String physicalSize = field(wmOutput, "Physical size", "[0-9]+x[0-9]+");
        String overrideSize = field(wmOutput, "Override size", "[0-9]+x[0-9]+");
        int physicalDensity = number(field(wmOutput, "Physical density", "[0-9]+"));
        int overrideDensity = number(field(wmOutput, "Override density", "[0-9]+"));
        if (!"1920x1080".equals(overrideSize)
                || (!"3840x2160".equals(physicalSize) && !"4096x2160".equals(physicalSize))
                || physicalDensity < 280 || physicalDensity > 360 || overrideDensity < 480) {
            return false;
        }
        double scale = java.lang.Integer.parseInt(
                physicalSize.substring(0, physicalSize.indexOf('x'))) / 1920.0;
        double expectedDensity = physicalDensity * scale;
        return Math.abs(overrideDensity - expectedDensity) <= expectedDensity * 0.03;
    }

    /**
     * Returns null when the field is missing or appears more than once. Each match must be a whole
     * line, with an optional trailing carriage return.
     */
    private static String field(String output, String name, String pattern) {
        Matcher matcher = Pattern.compile(
                "(?m)^" + Pattern.quote(name) + ": (" + pattern + ")\\r?$").matcher(output);
        if (!matcher.find()) return null;
        String first = matcher.group(1);
        return matcher.find() ? null : first;
    }

    /**
     * Missing or unparsable values become -1, which fails every range check in needsReset.
     */
    private static int number(String value) {
        try {
            return value == null ? -1 : java.lang.Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
