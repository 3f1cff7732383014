/*
 * Derives sky values from a WeatherScene's phase, kind, cloud cover and season. cloudCover turns a
 * percentage, or a per-kind default when none is valid, into a 0 to 1 fraction; disc and stars
 * fade with that cover, and the sky colours blend day or night bases toward overcast colours by
 * it. skyBottom is also tinted by season, and blend mixes colours one byte channel at a time.
 */
package info.syvolix.home;

/** Sky colours, cloud cover and celestial visibility for a weather scene. */
final class WeatherAtmosphere {
    /** Seasonal tints: winter, spring, summer, and autumn. */
    private static final int[] SEASONS = {
            0xFF71CDDD, // winter
            0xFF6AAB9B, // spring
            0xFFD6B470, // summer
            0xFFB98465  // autumn
    };

    /** Night phase, or a kind that only occurs at night. */
    static boolean night(WeatherScene scene) {
        // Phase 3, or an aurora or meteor kind, counts as night whatever the phase.
        return scene.phase == 3 || scene.kind.equals("aurora") || scene.kind.equals("meteor");
    }

    static float cloudCover(String kind, double explicitCoverPercent) {
        // NaN, infinite and out-of-range percentages fall through to the per-kind table; 40 gives
        // 0.40.
        if (Double.isFinite(explicitCoverPercent) && explicitCoverPercent >= 0
                && explicitCoverPercent <= 100) {
            return (float) (explicitCoverPercent / 100.0);
        }
        return switch (kind) {
            case "clear", "meteor", "heat", "frost", "aurora" -> 0.00f;
            case "fair" -> 0.28f;
            case "partlycloudy" -> 0.55f;
            case "cloudy" -> 1.00f;
            case "rain", "snow", "sleet", "hail" -> 0.85f;
            case "thunder", "blizzard" -> 1.00f;
            case "fog" -> 0.95f;
            case "dust" -> 0.65f;
            default -> 0.50f;
        };
    }

    static float disc(WeatherScene scene) {
        if (scene.kind.equals("unknown") || scene.kind.equals("fog") || scene.kind.equals("dust"))
            return 0f;
        // Cover 0.5 gives 0.4, and any cover from about 0.834 up hides the disc.
        return Math.max(0f, 1f - scene.cloudCover * 1.20f);
    }

    static float stars(WeatherScene scene) {
        if (!night(scene) || scene.kind.equals("unknown") || scene.kind.equals("fog")
                || scene.kind.equals("dust")) return 0f;
        // Squaring fades stars faster: cover 0.5 gives clarity 0.3 and a value of 0.09; cover from
        // about 0.715 up hides them.
        float clarity = Math.max(0f, 1f - scene.cloudCover * 1.40f);
        return clarity * clarity;
    }

    /** Tint laid over the background photo for the scene's daypart. */
    static int photoTint(WeatherScene scene) {
        // The night tint also depends on which photo WeatherDemo picks for the scene.
        if (night(scene)) return WeatherDemo.photo(scene).equals("night") ? 0x90040C25 : 0xB8081430;
        if (scene.phase == 0) return 0x42693843;
        if (scene.phase == 2) return 0x70622643;
        if (scene.kind.equals("unknown")) return 0x90303E48;
        return 0x1202A036;
    }

    static int skyTop(WeatherScene scene) {
        if (scene.kind.equals("unknown")) return 0xFF0B1824;
        int day = scene.phase == 0 ? 0xFF293450 : scene.phase == 2 ? 0xFF252A53
                : 0xFF175878;
        int night = 0xFF030A1D;
        int base = night(scene) ? night : day;
        int overcast = night(scene) ? 0xFF162231 : 0xFF4C5E70;
        // Full cover moves the colour 75% of the way toward overcast.
        return blend(base, overcast, scene.cloudCover * 0.75f);
    }

    static int skyBottom(WeatherScene scene) {
        if (scene.kind.equals("unknown")) return 0xFF1F3646;
        int day = scene.phase == 0 ? 0xFFDBA28D : scene.phase == 2 ? 0xFFD97858
                : 0xFF8ECEDC;
        int night = 0xFF193044;
        int base = night(scene) ? night : day;
        int overcast = night(scene) ? 0xFF233345 : 0xFF667886;
        int weather = blend(base, overcast, scene.cloudCover * 0.65f);
        float seasonAlpha = night(scene) ? 0.035f : 0.14f;
        // scene.season indexes the four tints, so it must be 0 to 3.
        return blend(weather, SEASONS[scene.season], seasonAlpha);
    }

    /**
     * Alpha is clamped to 0 to 1, and all four bytes, alpha included, are mixed; a channel going
     * from 0x00 to 0xFF at 0.5 rounds 127.5 to 128.
     */
    static int blend(int from, int to, float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int channelA = from >>> shift & 0xFF;
            int channelB = to >>> shift & 0xFF;
            result |= Math.round(channelA * (1 - a) + channelB * a) << shift;
        }
        return result;
    }
}
