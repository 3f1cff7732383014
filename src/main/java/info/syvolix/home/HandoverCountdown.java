/*
 * Runs a 20-second countdown that starts on the first permitted tick and resets whenever a tick is
 * not permitted. cancel stops it for good.
 */
package info.syvolix.home;

final class HandoverCountdown {
    private final boolean enabled;
    private boolean cancelled;
    private long since = -1L;

    HandoverCountdown(boolean enabled) { this.enabled = enabled; }
    void cancel() { cancelled = true; }

    boolean tick(long nowMillis, boolean permitted) {
        if (!enabled || cancelled || !permitted) {
            since = -1L;
            return false;
        }
        if (since < 0L) since = nowMillis;
        return nowMillis - since >= 20_000L;
    }

    long remaining(long nowMillis) {
        // Shows 20 before the first tick. The 20_999 offset rounds up, so 500 ms elapsed shows 20
        // and 19_001 ms shows 1.
        return since < 0L ? 20L : Math.max(0L, (20_999L - (nowMillis - since)) / 1_000L);
    }
}
