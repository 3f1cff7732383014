/*
 * Holds the saved gallery choice, made of theme (possibly motion-prefixed), file, interval minutes
 * and start time in milliseconds, stored as four "|"-separated fields under KEY. parse returns
 * null for anything malformed; slot, index and nextDelay derive the current rotation step and the
 * wait until the next one.
 */
package info.syvolix.home;

import java.util.Arrays;

/** Persisted selection of one gallery wallpaper and its rotation interval. */
final class WallpaperRotation {
    static final String KEY = "wallpaper-gallery";
    static final String[] THEMES = {
            "all", "nature", "space", "steampunk", "industrial", "cyberpunk"};
    /** Zero means no rotation; other values are rotation intervals up to 24 hours. */
    static final int[] MINUTES = {0, 5, 15, 30, 60, 360, 1440};

    final String theme;
    final String file;
    final int minutes;
    final long start;

    WallpaperRotation(String theme, String file, int minutes, long start) {
        this.theme = theme;
        this.file = file;
        this.minutes = minutes;
        this.start = start;
    }

    static WallpaperRotation parse(String raw) {
        if (raw == null || raw.length() > 140) return null;
        // The -1 limit keeps trailing empty fields, so "a|b|c|" gives four parts and then fails
        // number parsing.
        String[] parts = raw.split("[|]", -1);
        if (parts.length != 4 || !Arrays.asList(THEMES).contains(baseTheme(parts[0]))
                || !parts[1].matches("[a-z0-9-]+[.]webp")) return null;
        try {
            int minutes = Integer.parseInt(parts[2]);
            long start = Long.parseLong(parts[3]);
            // binarySearch relies on MINUTES staying sorted ascending.
            if (start < 0 || Arrays.binarySearch(MINUTES, minutes) < 0) return null;
            return new WallpaperRotation(parts[0], parts[1], minutes, start);
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    String encode() {
        return theme + "|" + file + "|" + minutes + "|" + start;
    }

    static String baseTheme(String theme) {
        return theme.startsWith("motion-") ? theme.substring(7) : theme;
    }

    /** Completed intervals since start. */
    long slot(long now) {
        if (minutes == 0) return 0;
        long period = minutes * 60_000L;
        // Times before start count as zero elapsed; with 15 minutes and 40 minutes elapsed the
        // slot is 2.
        return (Math.max(start, now) - start) / period;
    }

    int index(int selected, int total, long now) {
        long offset = Math.max(0, selected);
        // total must be positive since it is the modulus; selected 3, total 10 and slot 12 give (3
        // + 2) % 10 = 5.
        return (int) ((offset + slot(now) % total) % total);
    }

    long nextDelay(long now) {
        if (minutes == 0) return 0;
        long period = minutes * 60_000L;
        // With 15 minutes and 40 elapsed the delay is 5 minutes; exactly on a boundary it returns
        // a full period, never 0.
        return period - (Math.max(start, now) - start) % period;
    }
}
