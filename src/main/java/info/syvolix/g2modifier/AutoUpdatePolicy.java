package info.syvolix.g2modifier;

/** Pure cadence decisions for automatic update checks. */
final class AutoUpdatePolicy {
    /**
     * DAY is 86,400,000 ms and RETRY is 900,000 ms (15 minutes).
     */
    static final long DAY = 24L * 60L * 60L * 1000L;
    static final long RETRY = 15L * 60L * 1000L;

    static boolean due(long now, long success, long attempt, int boot, int lastBoot) {
        // A new boot forces a check even inside the retry window or the daily interval.
        if (boot >= 0 && boot != lastBoot) return true;
        // now < attempt means the clock went backwards, so the retry guard is skipped in that
        // case.
        if (attempt > 0 && now >= attempt && now - attempt < RETRY) return false;
        // Due when there is no success yet, the last attempt failed, the clock went back, or a
        // full day has passed.
        return success <= 0 || attempt > success || now < success || now - success >= DAY;
    }

    /** An available version is announced once per day until it is installed. */
    static boolean offer(long remote, long installed, long shown, long now, long shownAt) {
        return remote > installed
                && (shown != remote || shownAt <= 0 || now < shownAt || now - shownAt >= DAY);
    }
}
