/*
 * Holds one Kp value with its epoch-millisecond time and judges freshness against a six-hour
 * window. It maps Kp to a storm level from 0 to 5. parse reads the feed JSON row by row, skips any
 * row it cannot read or that is out of range, future or stale, and keeps the newest remaining one.
 */
package info.syvolix.home;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable NOAA Kp observation, stored as a double on the 0..9 Kp scale. */
final class SpaceWeatherData {
    /**
     * Six hours, which is 21,600,000 ms.
     */
    static final long MAX_AGE = 6L * 60L * 60L * 1000L;

    final double kp;
    final long time;

    SpaceWeatherData(double kp, long time) {
        this.kp = kp;
        this.time = time;
    }

    boolean current(long now) {
        // A future timestamp is never current; a reading exactly six hours old still is.
        return now >= time && now - time <= MAX_AGE;
    }

    /**
     * Example: Kp 4.9 or NaN gives 0, 5.0 gives 1, 6.7 gives 2, and 9.0 gives 5.
     */
    static int stormLevel(double kp) {
        if (!Double.isFinite(kp) || kp < 5.0 || kp > 9.0) return 0;
        if (kp >= 9.0) return 5;
        if (kp >= 8.0) return 4;
        if (kp >= 7.0) return 3;
        if (kp >= 6.0) return 2;
        return 1;
    }

    /** Accepts both object rows and array rows; returns the newest valid recent observation. */
    static SpaceWeatherData parse(String payload, long now) throws Exception {
        JSONArray rows = new JSONArray(payload);
        SpaceWeatherData newest = null;
        for (int i = 0; i < rows.length(); i++) {
            try {
                Object row = rows.get(i);
                String rawTime;
                double kp;
                if (row instanceof JSONObject) {
                    JSONObject object = (JSONObject) row;
                    rawTime = object.getString("time_tag");
                    kp = object.getDouble("Kp");
                } else {
                    JSONArray array = (JSONArray) row;
                    rawTime = array.getString(0);
                    kp = Double.parseDouble(array.getString(1));
                }
                String iso = rawTime.replace(' ', 'T');
                // A space-separated time with no zone is rewritten to ISO form and treated as UTC
                // by appending Z. A time already ending in Z or in a ±hh:mm offset is left as is.
                if (!iso.endsWith("Z") && !iso.matches(".*[+-]\\d\\d:\\d\\d$")) iso += "Z";
                long time = Instant.parse(iso).toEpochMilli();
                // Applies the same range and age rules as current(now), so a parsed result is
                // always current at that moment.
                if (!Double.isFinite(kp) || kp < 0.0 || kp > 9.0 || time > now
                        || now - time > MAX_AGE) continue;
                // A row with the same time as the newest one does not replace it.
                if (newest == null || time > newest.time) newest = new SpaceWeatherData(kp, time);
            } catch (Exception ignored) {
                // Skip malformed rows without losing the valid observations.
            }
        }
        return newest;
    }
}
