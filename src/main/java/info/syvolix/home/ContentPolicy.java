/*
 * Static rules for content entries: a key that cannot collide, progress as a clamped percentage,
 * checks on media URI schemes, and pulling the TV input id out of a TV provider intent. The checks
 * return false or "" instead of throwing on bad input.
 */
package info.syvolix.home;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public final class ContentPolicy {
    /**
     * Each part has its length in front, so different splits cannot collide. For example,
     * ("ab","c","") gives "2:ab1:c0:" while ("a","bc","") gives "1:a2:bc0:".
     */
    public static String key(String pack, String id, String intent) {
        return pack.length()
                + ":"
                + pack
                + id.length()
                + ":"
                + id
                + intent.length()
                + ":"
                + intent;
    }

    /**
     * Returns a whole percent from 0 to 100 and drops the fraction. For example, position 1 of
     * duration 3 gives 33, and a position past the end gives 100.
     */
    public static int progress(long position, long duration) {
        if (duration <= 0) return 0;
        return (int) Math.max(0, Math.min(100, position * 100.0 / duration));
    }

    public static boolean mediaUri(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // Web URIs need a host and must not carry user info; content and resource URIs need an
            // authority. Every other scheme, and any parse error including null input, gives
            // false.
            if ("http".equals(scheme) || "https".equals(scheme))
                return uri.getHost() != null && uri.getUserInfo() == null;
            return ("content".equals(scheme) || "android.resource".equals(scheme))
                    && uri.getAuthority() != null;
        } catch (Exception error) {
            return false;
        }
    }

    public static String tvInput(String intent, String expectedPackage) {
        try {
            URI uri = new URI(intent);
            if (!"content".equals(uri.getScheme())) return "";
            if (!"android.media.tv".equals(uri.getAuthority())) return "";
            if (uri.getRawQuery() == null
                    || !uri.getPath().matches("/(preview_program|channel)/[0-9]+")) return "";
            String result = "";
            for (String item : uri.getRawQuery().split("&")) {
                if (!item.startsWith("input=")) continue;
                // A second input parameter makes the result ambiguous, so "" is returned.
                if (!result.isEmpty()) return "";
                result = URLDecoder.decode(item.substring(6), "UTF-8");
            }
            // The package is quoted so that its dots match literally; the result must be exactly
            // expectedPackage, then "/", then a class-like name.
            return result.matches(Pattern.quote(expectedPackage) + "/[A-Za-z0-9_.$]+")
                    ? result
                    : "";
        } catch (Exception error) {
            return "";
        }
    }
}
