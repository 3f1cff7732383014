/*
 * Arms a single delayed launch for each boot id. schedule returns true when it posts the task, and
 * false for null or blank input or when the same id is already pending or attempted.
 */
package info.syvolix.g2modifier;

/** One launch attempt per boot token, run after the production 30-second delay. */
final class BootAutostartController {
    static final long PRODUCTION_DELAY_MS = 30_000L;

    private String bootToken = "";
    private boolean pending;
    private boolean attempted;

    synchronized boolean schedule(String bootId, DelayScheduler scheduler, Runnable launch) {
        if (bootId == null || bootId.trim().isEmpty() || scheduler == null || launch == null) {
            return false;
        }
        final String token = bootId.trim();
        // A different id resets both flags, so a new boot may schedule again.
        if (!token.equals(bootToken)) {
            bootToken = token;
            pending = false;
            attempted = false;
        }
        if (pending || attempted) return false;
        pending = true;
        scheduler.postDelayed(() -> {
            synchronized (this) {
                if (attempted) return;
                pending = false;
                attempted = true;
            }
            // Runs the launch outside the lock, so a slow launch cannot block schedule calls.
            launch.run();
        }, PRODUCTION_DELAY_MS);
        return true;
    }

    interface DelayScheduler {
        void postDelayed(Runnable task, long delayMs);
    }
}
