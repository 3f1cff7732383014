/*
 * Accepts only uk, en and ru. A supported preference wins, then a supported system language,
 * otherwise "en".
 */
package info.syvolix.home;

final class HomeLanguagePolicy {
    static boolean supported(String code) { return "uk".equals(code) || "en".equals(code) || "ru".equals(code); }

    static String resolve(String preference, String system) {
        if (supported(preference)) return preference;
        return supported(system) ? system : "en";
    }
}
