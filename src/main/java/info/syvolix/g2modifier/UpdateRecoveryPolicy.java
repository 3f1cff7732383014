package info.syvolix.g2modifier;

import java.util.LinkedHashMap;

/**
 * Helpers that save and restore component keys across an app update, and timing checks that decide
 * whether an update finished.
 */
final class UpdateRecoveryPolicy {
    static final String HOME = "info.syvolix.home/info.syvolix.g2modifier.RemoteKeysService";
    static final String VISION = "info.syvolix.g2svision/info.syvolix.g2svision.MoviePanelKeysService";

    /**
     * Keeps only the HOME and VISION entries, in canonical form and without duplicates. It returns
     * an empty string when no prompt will be shown.
     */
    static String capture(String currentKeys, boolean showPrompt) {
        if (!showPrompt) return "";
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        for (String key : (currentKeys == null ? "" : currentKeys).split(":")) {
            String canonical = canonical(key);
            if (HOME.equals(canonical) || VISION.equals(canonical)) keys.put(canonical, canonical);
        }
        return String.join(":", keys.values());
    }

    static String merge(String currentKeys, String snapshotKeys) {
        return merge(currentKeys, snapshotKeys, false);
    }

    /**
     * Current entries win; snapshot entries are added only where missing. With a prompt, VISION is
     * dropped whenever HOME is present, so the two are never listed together.
     */
    static String merge(String currentKeys, String snapshotKeys, boolean hasPrompt) {
        LinkedHashMap<String, String> keys = new LinkedHashMap<>();
        for (String key : (currentKeys == null ? "" : currentKeys).split(":"))
            if (!key.isEmpty()) keys.put(canonical(key), key);
        for (String key : capture(snapshotKeys, true).split(":"))
            if (!key.isEmpty()) keys.putIfAbsent(canonical(key), key);
        if (hasPrompt && keys.containsKey(HOME)) keys.remove(VISION);
        return String.join(":", keys.values());
    }

    // Expands a short component name ("pkg/.Cls") to its full form ("pkg/pkg.Cls").
    private static String canonical(String key) {
        int separator = key.indexOf('/');
        if (separator <= 0 || !key.startsWith(".", separator + 1)) return key;
        return key.substring(0, separator + 1) + key.substring(0, separator)
                + key.substring(separator + 1);
    }

    /**
     * The installed code must have increased, and the snapshot must be no older than one hour,
     * e.g. saved at 1000 and now 3601000 is the last accepted millisecond.
     */
    static boolean ready(long beforeCode, long expectedCode, long currentCode,
                         long savedAt, long nowMillis) {
        return expectedCode > beforeCode
                && currentCode == expectedCode
                && savedAt > 0
                && nowMillis >= savedAt
                && nowMillis - savedAt <= 60 * 60 * 1000L;
    }

    static boolean replacementReady(long beforeCode, long expectedCode,
            long currentCode, long previousUpdateTime, long currentUpdateTime,
            long savedAt, long nowMillis) {
        // An equal code is accepted here, unlike in ready(). The package must have been updated
        // between the save and now, and the two must lie within one hour of each other.
        return expectedCode >= beforeCode
                && currentCode == expectedCode
                && previousUpdateTime > 0
                && currentUpdateTime > previousUpdateTime
                && currentUpdateTime >= savedAt
                && currentUpdateTime <= nowMillis
                && savedAt > 0
                && nowMillis >= savedAt
                && nowMillis - savedAt <= 60 * 60 * 1000L;
    }
}
