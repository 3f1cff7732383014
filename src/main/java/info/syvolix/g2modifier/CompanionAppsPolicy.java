package info.syvolix.g2modifier;

/**
 * An app label as the companion lists it: one line of at most 64 characters, so 96 inventory
 * items stay well inside one protocol frame.
 */
final class CompanionAppsPolicy {
    private CompanionAppsPolicy() {}

    static String label(String label) {
        // Runs of control characters and whitespace become one space, so "Tab\n\tName" gives "Tab
        // Name".
        String line = label.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (line.codePointCount(0, line.length()) <= 64) return line;
        // 63 code points plus "…" make 64. Counting code points keeps surrogate pairs whole, and
        // the trim can make the result shorter.
        return line.substring(0, line.offsetByCodePoints(0, 63)).trim() + "…";
    }
}
