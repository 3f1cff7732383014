package info.syvolix.g2modifier;

final class TanixBootHome {
    private long deadline;
    private boolean claimed;

    /**
     * Only the first call sets the deadline, so repeated events can't extend the 25 second window.
     */
    void arm(long now) {
        if (deadline == 0L) {
            deadline = now + 25_000L;
        }
    }

    boolean waiting(long now) {
        return !claimed && deadline != 0L && now < deadline;
    }

    /**
     * Succeeds at most once per instance, and only within the window while activated, with this
     * app as the default HOME and the stock launcher in front.
     */
    boolean claim(long now, boolean activated, boolean homeIsDefault,
                  boolean stockInForeground) {
        if (!waiting(now) || !activated || !homeIsDefault || !stockInForeground) {
            return false;
        }
        claimed = true;
        return true;
    }

    static boolean isStock(CharSequence packageName, CharSequence className) {
        CharSequence pkg = packageName == null ? "" : packageName;
        CharSequence cls = className == null ? "" : className;
        return "com.oranth.tvlauncher".contentEquals(pkg) &&
                "com.oranth.tvlauncher.MainActivity".contentEquals(cls);
    }

    static final class Foreground {
        long time;
        boolean stock;

        /**
         * Events older than the last one seen are ignored, so out-of-order delivery can't reverse
         * the foreground state.
         */
        void window(long eventTime, boolean stockForeground) {
            if (eventTime >= time) {
                time = eventTime;
                stock = stockForeground;
            }
        }

        void activity(long eventTime, int eventType, String packageName,
                      String className) {
            // Type 1 sets the state from whatever activity resumed; 2 and 23 clear it only for the
            // stock activity.
            if (eventType == 1) {
                window(eventTime, isStock(packageName, className));
            } else if ((eventType == 2 || eventType == 23) &&
                    isStock(packageName, className)) {
                // Stock HOME paused or stopped: it is no longer in front.
                window(eventTime, false);
            }
        }
    }
}
