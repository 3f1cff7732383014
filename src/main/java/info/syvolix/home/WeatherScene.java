/*
 * Turns a forecast state and a local time into a small, clamped description of a weather picture:
 * kind, day phase, season, intensity, wind, magnetic flag and cloud cover. live derives the kind
 * from the symbol text, adjusts clear or fair skies by temperature, and fills in cloud cover when
 * the forecast lacks a valid value. key joins the fields into one string, so equal scenes give
 * equal keys.
 */
package info.syvolix.home;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

final class WeatherScene {
    /**
     * family and live can also yield "unknown", which is not in this list.
     */
    static final String[] KINDS = {"clear", "fair", "cloudy", "fog", "rain", "snow", "sleet", "thunder",
            "blizzard", "frost", "heat", "hail", "dust", "aurora", "meteor"};
    /**
     * 15 kinds × 4 phases × 4 seasons × 3 intensities gives 720.
     */
    static final int VARIANTS = 720;
    final String kind; final int phase, season, intensity; final float wind; final boolean magnetic;
    final float cloudCover;

    WeatherScene(String kind, int phase, int season, int intensity, float windMetersPerSecond, boolean magnetic) {
        // NaN lets WeatherAtmosphere pick the kind's default cover.
        this(kind, phase, season, intensity, windMetersPerSecond, magnetic, Double.NaN);
    }

    WeatherScene(String kind, int phase, int season, int intensity, float windMetersPerSecond, boolean magnetic,
            double cloudPercent) {
        cloudCover = WeatherAtmosphere.cloudCover(kind, cloudPercent);
        this.kind = kind;
        // floorMod keeps phase and season in 0–3 even for negatives, e.g. -1 becomes 3.
        this.phase = Math.floorMod(phase, 4);
        this.season = Math.floorMod(season, 4);
        this.intensity = intensity(intensity);
        // Wind is clamped to 0–25 m/s, e.g. 30 gives 25; NaN and infinite values give 0.
        wind = Float.isFinite(windMetersPerSecond) ? Math.max(0f, Math.min(25f, windMetersPerSecond)) : 0f;
        this.magnetic = magnetic;
    }

    static int intensity(int value) { return Math.max(0, Math.min(2, value)); }

    /**
     * Symbol suffixes win over the hour; a "_day" symbol between 20:00 and 06:00 gives 1.
     * Otherwise hours 0–5 give 3, 6–8 give 0, 9–16 give 1, 17–19 give 2 and 20–23 give 3.
     */
    static int phase(String symbol, int localHour) {
        if (symbol != null && symbol.endsWith("_polartwilight")) return 0;
        if (symbol != null && symbol.endsWith("_night")) return 3;
        if (symbol != null && symbol.endsWith("_day") && (localHour < 6 || localHour >= 20)) return 1;
        return localHour < 6 ? 3 : localHour < 9 ? 0 : localHour < 17 ? 1
                : localHour < 20 ? 2 : 3;
    }

    /**
     * Order matters: "rainandthunder" gives thunder because thunder is tested before rain, while
     * "snowandthunder" gives snow, or blizzard when wind is at least 10.
     */
    static String family(String symbol, double wind) {
        if (symbol == null) return "unknown"; String value = symbol.toLowerCase(Locale.ROOT);
        if (value.contains("sleet")) return "sleet";
        if (value.contains("snow")) return wind >= 10 ? "blizzard" : "snow";
        if (value.contains("thunder")) return "thunder"; if (value.contains("rain")) return "rain";
        if (value.startsWith("clearsky")) return "clear"; if (value.startsWith("fair")
                || value.startsWith("partlycloudy")) return "fair";
        if (value.equals("cloudy")) return "cloudy"; if (value.equals("fog")) return "fog";
        return "unknown";
    }

    static WeatherScene live(WeatherState state, String zoneName, long epochMilliseconds, int intensity,
            boolean magnetic) {
        ZonedDateTime timestamp;
        // An unknown or malformed zone name falls back to UTC.
        try { timestamp = Instant.ofEpochMilli(epochMilliseconds)
                .atZone(ZoneId.of(zoneName)); }
        catch (Exception invalid) { timestamp = Instant.ofEpochMilli(epochMilliseconds)
                .atZone(ZoneOffset.UTC); }
        String kind = state == null ? "unknown" : family(state.symbol, state.wind);
        double cloudPercent = state == null ? Double.NaN : state.cloudPercent;
        // A missing or out-of-range percentage becomes 55 for partly cloudy symbols, otherwise the
        // kind's default cover scaled to percent.
        if (!Double.isFinite(cloudPercent) || cloudPercent < 0 || cloudPercent > 100) {
            cloudPercent = state != null && state.symbol != null && state.symbol.startsWith("partlycloudy")
                    ? 55.0 : WeatherAtmosphere.cloudCover(kind, Double.NaN) * 100.0f;
        }
        // This runs after the cloud default, so frost and heat keep the cover of the clear or fair
        // sky they replace.
        if (state != null && (kind.equals("clear") || kind.equals("fair"))) {
            if (state.temperature <= -10) kind = "frost";
            else if (state.temperature >= 32) kind = "heat";
        }
        // December, January and February give 0, March–May 1, June–August 2 and September–November
        // 3, e.g. 12 % 12 / 3 = 0.
        int season = timestamp.getMonthValue() % 12 / 3;
        return new WeatherScene(kind, phase(state == null ? null : state.symbol, timestamp.getHour()), season,
                intensity, state == null ? 0 : (float) state.wind, magnetic, cloudPercent);
    }

    String key() {
        // Wind is truncated to whole m/s and cover rounded to percent, e.g.
        // "rain:1:2:1:7:false:80".
        return kind + ":" + phase + ":" + season + ":" + intensity + ":" + (int) wind + ":"
                + magnetic + ":" + Math.round(cloudCover * 100);
    }
}
