/*
 * Pure decision helpers for putting a remote-key accessibility service back into the system's
 * colon-separated list of enabled services, and for pacing those attempts. contains and without
 * treat the list as whole ':'-separated entries. recover compares three snapshots of the list: the
 * one active while the service ran, the stored copy without it, and the current one. ready spaces
 * out retries.
 */
package info.syvolix.g2modifier;

import java.util.concurrent.Callable;

final class RemoteHealthPolicy {
    static final long RETRY_MS = 5 * 60_000L;
    static final long GRACE_MS = 10_000L;

    /**
     * Whole-entry match, so "a/b" is not found in "a/bc:x"; a null list gives false.
     */
    static boolean contains(String value, String flat) {
        if (value != null) for (String item : value.split(":"))
            if (item.equals(flat)) return true;
        return false;
    }

    /**
     * Rebuilds the list without flat and without empty entries, so "a::x:b" minus "x" gives "a:b";
     * null gives "".
     */
    static String without(String value, String flat) {
        StringBuilder builder = new StringBuilder();
        if (value != null) for (String item : value.split(":")) {
            if (item.isEmpty() || item.equals(flat)) continue;
            if (builder.length() > 0) builder.append(':');
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Null storedFlat counts as "", so a null activeFlat or wanted=false always gives false.
     */
    static boolean canRestore(boolean wanted, String activeFlat, String storedFlat) {
        return wanted && activeFlat != null && activeFlat.equals(storedFlat == null ? "" : storedFlat);
    }

    enum Recovery { RESTORED, CANCELLED, RETRY }

    /**
     * Cancels unless active held flat and stored is exactly active minus flat. Already back in
     * current gives RESTORED. apply runs only when current still equals stored, i.e. nobody else
     * edited the list; a false or thrown result gives RETRY. Example: active "a:x", stored "a",
     * current "a" calls apply.
     */
    static Recovery recover(boolean activated, boolean accessibilityEnabled, boolean componentEnabled, String flat,
            String active, String stored, String current, java.util.concurrent.Callable<Boolean> apply) {
        if (!contains(active, flat) || stored == null || !without(active, flat).equals(stored))
            return Recovery.CANCELLED;
        if (contains(current, flat)) return Recovery.RESTORED;
        if (activated && componentEnabled && canRestore(true, stored, current)) {
            try {
                return Boolean.TRUE.equals(apply.call()) ? Recovery.RESTORED : Recovery.RETRY;
            } catch (Exception ignored) {
                return Recovery.RETRY;
            }
        }
        return Recovery.CANCELLED;
    }

    static boolean ready(boolean wanted, boolean accessibilityEnabled, boolean durable,
            boolean allowed, long missingFor, long now, long lastAttempt) {
        // Waits 10 s after the service went missing, then 5 min between attempts; a clock that
        // went backwards before lastAttempt blocks the retry.
        return wanted && !durable && allowed && missingFor >= GRACE_MS
                && (lastAttempt == 0 || now >= lastAttempt && now - lastAttempt >= RETRY_MS);
    }
}
