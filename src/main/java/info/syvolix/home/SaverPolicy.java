/*
 * Normalizes screensaver settings: unknown themes, delays and slide intervals fall back to
 * defaults, YouTube links reduce to a video id, and decodeSize picks a bitmap decode size.
 */
package info.syvolix.home;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class SaverPolicy {
    static final String[] THEMES = {"clock", "currencies", "stocks", "crypto", "nature", "space",
            "steampunk", "industrial", "youtube", "cyberpunk", "weather", "all"};
    static String theme(String value) { return Arrays.asList(THEMES).contains(value) ? value : "clock"; }
    static String youtubeId(String value) {
        try {
            URI u = new URI(value.trim());
            String host = u.getHost();
            // Only https links without user info or an explicit port are accepted; anything else,
            // including a null value or a parse error, yields an empty id.
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1 || host == null) return "";
            host = host.toLowerCase(Locale.ROOT);
            String path = u.getPath(), id = "";
            // A short link takes the whole path after the slash; an empty path throws in substring
            // and is caught, giving an empty id.
            if (host.equals("youtu.be")) id = path.substring(1);
            else if (host.equals("youtube.com") || host.equals("www.youtube.com") || host.equals("m.youtube.com")) {
                if (path.equals("/watch") && u.getRawQuery() != null) {
                    // Uses the raw query without decoding; if several v parameters appear, the
                    // last one wins.
                    for (String part : u.getRawQuery().split("&")) if (part.startsWith("v=")) id = part.substring(2);
                } else if (path.startsWith("/shorts/") || path.startsWith("/embed/") || path.startsWith("/live/"))
                    id = path.substring(path.lastIndexOf('/') + 1);
            }
            return id.matches("[A-Za-z0-9_-]{11}") ? id : "";
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Scales the source down, never up, to the target's pixel count, capped at 1080p or 4K. For
     * example, 4000x3000 to a 1920x1080 target gives scale about 0.42, so 1662x1247.
     */
    static int[] decodeSize(int sourceW, int sourceH, int targetW, int targetH, boolean weakDevice) {
        // Non-positive sizes are treated as 1, and a source already smaller than the target keeps
        // its size because scale is capped at 1.
        long targetPixels = Math.max(1L, (long) Math.max(1, targetW) * Math.max(1, targetH));
        long cap = weakDevice ? 1920L * 1080L : 3840L * 2160L;
        double scale = Math.min(1d, Math.sqrt((double) Math.min(targetPixels, cap) / Math.max(1L, (long) sourceW * sourceH)));
        return new int[]{Math.max(1, (int) (sourceW * scale)), Math.max(1, (int) (sourceH * scale))};
    }
    /**
     * Any value outside the listed choices becomes 300 seconds; slideSeconds does the same with
     * 60.
     */
    static int delay(int seconds) { return seconds == 120 || seconds == 300 || seconds == 600 || seconds == 900 || seconds == 1800 ? seconds : 300; }
    static int slideSeconds(int seconds) { return seconds == 30 || seconds == 60 || seconds == 120 || seconds == 300 ? seconds : 60; }
}
