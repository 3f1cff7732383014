package info.syvolix.g2modifier;

/** Validates a single folder name and places it under Download/. */
final class CompanionFolderPolicy {
    /**
     * Accepts one folder name of at most 80 characters with no separators, reserved or control
     * characters, and not "." or ".."; the length limit applies before trimming.
     */
    static String path(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 80 || value.trim().equals(".")
                || value.trim().equals("..") || value.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*"))
            throw new IllegalArgumentException("Invalid folder name");
        // Surrounding whitespace is trimmed, so " Files " becomes "Download/Files".
        return "Download/" + value.trim();
    }
}
