/*
 * Finds whole trimmed marker lines in shell output and decides whether any legacy component is
 * present.
 */
package info.syvolix.g2modifier;

final class X11MigrationPolicy {
    static boolean hasMarker(String output, String marker) {
        for (String line : output.split("\\r?\\n")) {
            if (line.trim().equals(marker)) return true;
        }
        return false;
    }

    static boolean hasLegacyResources(boolean packageInstalled, boolean module) {
        return packageInstalled || module;
    }
}
