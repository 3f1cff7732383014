package info.syvolix.g2modifier;

import java.util.regex.Pattern;

/** What a diagnostics report may hold: the licensing MAC, and report values with private data taken out. */
final class DiagnosticPolicy {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /** "token=…", "key: …", "Bearer …": the name stays, the value goes. */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)(\\bbearer\\s+|\\b(?:token|secret|password|passwd|key|auth|session|cookie)[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"',;&]+");
    /**
     * The backreference requires one separator throughout, so "aa:bb-cc:dd:ee:ff" is not taken as
     * a MAC.
     */
    private static final Pattern MAC = Pattern.compile("\\b[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(?:\\1[0-9A-Fa-f]{2}){4}\\b");
    private static final Pattern IPV4 = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b");
    /** Full or "::"-shortened IPv6, so times such as 12:00:00 stay. */
    private static final Pattern IPV6 = Pattern.compile("(?i)(?<![\\w:])(?:(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}"
            + "|(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4}){0,6})?::[0-9a-f]{1,4}(?::[0-9a-f]{1,4}){0,6}|[0-9a-f]{1,4}(?::[0-9a-f]{1,4}){0,6}::)(?![\\w:])");
    /** Long base64 or hex runs holding a digit (keys, tokens, hashes); event names have none. */
    private static final Pattern TOKEN = Pattern.compile("(?<![\\w+/-])(?=[\\w+/-]*\\d)[\\w+/-]{32,}={0,2}");
    /** Serials, Android ids, bare MACs: 12+ letters and digits mixed, or 14+ digits (IMEI). */
    private static final Pattern ID = Pattern.compile("\\b(?:(?=[A-Za-z0-9]*\\d)(?=[A-Za-z0-9]*[A-Za-z])[A-Za-z0-9]{12,}|\\d{14,})\\b");

    private DiagnosticPolicy() {}

    /** The MAC the licence binds to, found as RuntimeLicense finds it, or "unavailable". */
    static String licensingMac(RuntimeIdentity.Probe probe) {
        try {
            return RuntimeIdentity.discover(probe);
        } catch (Exception unknown) {
            return "unavailable";
        }
    }

    static String redact(String value) {
        // null stays null.
        if (value == null) return null;
        value = EMAIL.matcher(value).replaceAll("[email]");
        value = SECRET.matcher(value).replaceAll("$1[token]");
        value = MAC.matcher(value).replaceAll("[mac]");
        value = IPV4.matcher(value).replaceAll("[ip]");
        value = IPV6.matcher(value).replaceAll("[ip]");
        // None of the replacement markers holds a digit, so the TOKEN and ID passes never match
        // text that was already replaced.
        value = TOKEN.matcher(value).replaceAll("[token]");
        return ID.matcher(value).replaceAll("[id]");
    }
}
