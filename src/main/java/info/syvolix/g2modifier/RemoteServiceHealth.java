/*
 * Watches RemoteKeysService and, when it stays disconnected, rebinds it by writing the enabled
 * accessibility services list without its own component and then with it again. A main-thread tick
 * runs every CHECK_MS and makes the decision, while the settings reads and writes run on a single
 * worker thread. The busy flag keeps tick from queueing a second job while one is pending; it is
 * cleared by posting back to the main handler. Before unbinding, repair commits the original and
 * reduced lists to a SharedPreferences journal, so restoreInterrupted can settle a rebind cut off
 * between the two writes at the next start or tick. start begins the cycle and close ends it.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemoteServiceHealth {

    private static final String TAG = "TZRemoteHealth";
    private static final String JOURNAL = "home-remote-health";
    private static final long CHECK_MS = 5000;
    /**
     * A leftover journal entry is retried at most once per 30 seconds, not on every tick.
     */
    private static final long PENDING_CHECK_MS = 30000;

    private final Context context;
    private final SharedPreferences journal;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String own;
    /**
     * Volatile because the worker reads it inside repair and in its delayed report, while close
     * sets it.
     */
    private volatile boolean closed;
    /**
     * True from the moment a worker job is queued until its finally block posts back; tick starts
     * no new work while it is set.
     */
    private boolean busy;
    /**
     * elapsedRealtime of the first tick that saw the service missing; 0 means not counting. now -
     * missingSince is the outage length passed to ready.
     */
    private long missingSince;
    private long lastPendingCheck;

    RemoteServiceHealth(Context context) {
        this.context = context.getApplicationContext();
        // The flattened component name that RemoteHealthPolicy searches for and removes from the
        // settings string.
        own = new ComponentName(context, RemoteKeysService.class).flattenToString();
        journal = context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE);
    }

    private boolean activated() {
        return context.getSharedPreferences("home-control", Context.MODE_PRIVATE).getBoolean("activated", false);
    }

    private String enabled() {
        String value = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // An absent setting becomes "" so contains, without and canRestore always get a non-null
        // list.
        return value == null ? "" : value;
    }

    private boolean global() {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }

    private boolean componentEnabled() {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, RemoteKeysService.class));
        // The default state counts as enabled too; only an explicit disabled state stops a rebind.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private boolean write(String value) {
        return Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
    }

    void start() {
        // Set before queueing so the first tick, one second later, cannot start a repair while the
        // interrupted-rebind recovery is still running.
        busy = true;
        worker.execute(() -> {
            try {
                restoreInterrupted();
            } finally {
                main.post(() -> busy = false);
            }
        });
        main.postDelayed(tick, 1000);
    }

    private void restoreInterrupted() {
        if (!journal.contains("before")) return;
        try {
            String before = journal.getString("before", null);
            String removed = journal.getString("removed", null);
            // recover weighs the current state against the journal. The supplier is the restore it
            // may attempt: it rechecks activation, the component and canRestore against the live
            // list, then writes the saved original back.
            RemoteHealthPolicy.Recovery recovery = RemoteHealthPolicy.recover(activated(), global(),
                    componentEnabled(), own, before, removed, enabled(),
                    () -> activated() && componentEnabled()
                            && RemoteHealthPolicy.canRestore(true, removed, enabled())
                            && write(before));
            // RETRY keeps the journal for a later pending check; any other outcome deletes it.
            if (recovery == RemoteHealthPolicy.Recovery.RETRY) {
                HomeDiagnostics.event(context, "remote_rebind_pending", -1L);
            } else clearPending();
        } catch (RuntimeException e) {
            Log.w(TAG, "Interrupted recovery unavailable", e);
        }
    }

    private void clearPending() {
        // commit rather than apply, so the journal is gone on disk before the next check reads it.
        journal.edit().remove("before").remove("removed").remove("savedAt").commit();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (RemoteKeysService.connected) {
                missingSince = 0;
            } else if (!busy) {
                long now = SystemClock.elapsedRealtime();
                if (missingSince == 0) missingSince = now;
                try {
                    // A pending journal blocks new repairs. Example: after a check at 100000 ms,
                    // ticks at 105000 to 125000 skip, and the next retry runs at 130000 or later.
                    if (journal.contains("before")) {
                        if (lastPendingCheck == 0 || now - lastPendingCheck >= PENDING_CHECK_MS) {
                            lastPendingCheck = now;
                            busy = true;
                            worker.execute(() -> {
                                try {
                                    restoreInterrupted();
                                } finally {
                                    main.post(() -> busy = false);
                                }
                            });
                        }
                    } else if (RemoteHealthPolicy.ready(activated(), global(), false,
                            RemoteHealthPolicy.contains(enabled(), own) && componentEnabled(),
                            now - missingSince, System.currentTimeMillis(),
                            journal.getLong("lastAttempt", 0))) {
                        busy = true;
                        worker.execute(() -> {
                            try {
                                repair();
                            } finally {
                                main.post(() -> {
                                    busy = false;
                                    // Resetting the timer means a further repair needs a fresh
                                    // outage measured from a later tick.
                                    missingSince = 0;
                                });
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "Remote state unavailable", e);
                }
            }
            // Reschedules on every run that is not closed; close removes this pending callback.
            main.postDelayed(this, CHECK_MS);
        }
    };

    private void repair() {
        String before = "";
        String removed = "";
        boolean success = false;
        try {
            // An early return leaves success false, so finally skips the restore write and
            // restoreInterrupted returns at once because no journal exists.
            if (closed || RemoteKeysService.connected || !activated() || !componentEnabled()) return;
            before = enabled();
            if (!RemoteHealthPolicy.contains(before, own)) return;
            removed = RemoteHealthPolicy.without(before, own);
            long now = System.currentTimeMillis();
            // The journal is committed before any settings write; if the commit fails, nothing is
            // unbound.
            if (!journal.edit().putLong("lastAttempt", now).putLong("savedAt", now)
                    .putString("before", before).putString("removed", removed).commit()) return;
            // Rechecked after the commit. If the list changed, activation was lost or the service
            // connected meanwhile, the method returns with the journal kept, and the finally block
            // hands it to recover.
            if (!before.equals(enabled()) || !activated() || RemoteKeysService.connected) return;
            success = write(removed);
            if (!success) throw new IllegalStateException("Cannot rebind remote service");
            // A short gap between unbinding and rebinding; an interrupt here is caught like any
            // other failure.
            Thread.sleep(350);
        } catch (Exception e) {
            Log.w(TAG, "Remote rebind needs attention", e);
            HomeDiagnostics.event(context, "remote_rebind_failed", -1L);
        } finally {
            // Put the service back after the short unbind, then settle any journal entry left behind.
            try {
                // The restore runs only if the removal write succeeded and canRestore accepts the
                // live list against the reduced one.
                if (success && componentEnabled()
                        && RemoteHealthPolicy.canRestore(activated(), removed, enabled())) {
                    if (!write(before)) throw new IllegalStateException("Cannot restore remote service");
                    Log.i(TAG, "Rebinding previously enabled remote service");
                    HomeDiagnostics.event(context, "remote_rebind_requested", -1L);
                    // After two seconds, records whether the rebind actually connected, unless
                    // close has run.
                    main.postDelayed(() -> {
                        if (!closed) HomeDiagnostics.event(context,
                                RemoteKeysService.connected ? "remote_rebind_connected" : "remote_rebind_not_connected",
                                -1L);
                    }, 2000);
                }
                // Settles the journal whether or not the restore write ran.
                restoreInterrupted();
            } catch (RuntimeException e) {
                // If the restore write failed, the journal stays on disk for the next tick's
                // pending check.
                Log.w(TAG, "Keep short recovery journal", e);
            }
        }
    }

    void close() {
        closed = true;
        // Drops the tick and any delayed connection report. shutdown lets a running job finish,
        // and repair checks closed only at its start.
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
    }
}
