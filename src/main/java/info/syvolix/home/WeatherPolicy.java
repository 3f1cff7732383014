/*
 * Time and unit rules for weather refresh: when to poll next, whether cached data is recent, and a
 * generation counter so that only replies for the latest city selection are accepted.
 */
package info.syvolix.home;

public final class WeatherPolicy {
    static final long POLL_MS = 15 * 60_000;
    private long generation;
    private String city = "";
    public static long next(long success, long expires) {
        // Success at t with Expires at t+30 min polls at t+30 min; a missing Expires (0) gives
        // t+15 min.
        return Math.max(success + POLL_MS, expires);
    }

    public static long restoredNext(long now, long fetchedAt, long ignored,
                                    long expires) {
        // Never regard future/corrupt times as current.
        if (!current(now, fetchedAt)) return 0L;
        return next(fetchedAt, expires);
    }

    public long select(String newCity) {
        // Each call makes every earlier token fail accept.
        city = newCity; return ++generation;
    }

    public boolean accept(long token) { return token == generation; }

    public static int temperature(double c, boolean fahrenheit) {
        // 20.0 °C gives 68 °F; 21.5 °C shown in Celsius rounds to 22.
        return (int) Math.round(fahrenheit ? c * 1.8 + 32.0 : c);
    }

    public static boolean current(long now, long fetchedAt) {
        // Data counts as current only if it is at most 24 hours old and not stamped in the future.
        return fetchedAt > 0 && now >= fetchedAt &&
                now - fetchedAt <= 24 * 3_600_000L;
    }

    public static boolean due(boolean enabled, long now, long nextUpdate) {
        return enabled && now >= nextUpdate;
    }

    static boolean hasConsumer(boolean launcherVisible, boolean homeVisible,
                               boolean active) {
        return launcherVisible || homeVisible || active;
    }

    // Cached weather older than an hour is shown as outdated.
    public static boolean stale(long now, long fetchedAt) {
        return fetchedAt <= 0 || now - fetchedAt > 60 * 60_000L;
    }
}
