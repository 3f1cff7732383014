/*
 * Reads and changes a CEC setting through the local ADB shell, remembering the first value it
 * replaced so it can be put back. set records the requested value as owned and, on the first
 * change only, the prior value as original, commits that record, runs the change and confirms it
 * with a fresh read. restore puts original back only when SleepCecPolicy allows it for the current
 * state, and clears the record once the value reads back correctly. All three methods synchronize
 * on the class, so records and shell commands from different callers do not interleave.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;

public final class SleepCecControl {
    private static final String PREFS = "home-sleep-cec-v1";

    private SleepCecControl() {}

    /**
     * Snapshot from read: available means the shell output parsed to a non-empty mode, saved means
     * an original value is recorded, and error holds the shell output only when no mode was
     * parsed.
     */
    public static final class State {
        public final boolean available;
        public final boolean saved;
        public final String mode;
        public final String error;
        State(boolean available, boolean saved, String mode, String error) {
            this.available = available;
            this.saved = saved;
            this.mode = mode;
            this.error = error;
        }
    }

    public static synchronized State read(Context app) {
        SharedPreferences store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LocalAdbShell.Result result = LocalAdbShell.run(app, SleepCecPolicy.READ);
        String mode = result.ok() ? SleepCecPolicy.parse(result.output) : "";
        return new State(!mode.isEmpty(), store.contains("original"), mode,
                mode.isEmpty() ? result.output : "");
    }

    public static synchronized boolean set(Context app, String requested) {
        // Invalid requests are refused before any shell command runs.
        if (!SleepCecPolicy.valid(requested)) return false;
        State before = read(app);
        if (!before.available) return false;
        if (requested.equals(before.mode)) return true;
        SharedPreferences store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor record = store.edit().putString("owned", requested);
        // Only the first change records original, so later calls never overwrite the value to
        // restore.
        if (!store.contains("original")) record.putString("original", before.mode);
        // The record is committed before the shell command runs, so an interrupted change can
        // still be restored later; a failed commit aborts with nothing changed.
        if (!record.commit()) return false;
        LocalAdbShell.Result changed = LocalAdbShell.run(app, SleepCecPolicy.command(requested));
        State after = read(app);
        // The change counts only if the command succeeded and a fresh read shows the requested
        // mode.
        return changed.ok() && after.available && requested.equals(after.mode);
    }

    public static synchronized boolean restore(Context app) {
        SharedPreferences store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // No recorded original means nothing was changed here, which counts as restored.
        if (!store.contains("original")) return true;
        State current = read(app);
        String original = store.getString("original", "");
        String owned = store.getString("owned", "");
        if (!current.available) return false;
        // Already at the original value: only the record is cleared.
        if (original.equals(current.mode)) return store.edit().clear().commit();
        // SleepCecPolicy decides from original, owned and the current mode whether putting the
        // value back is allowed; if not, the record is kept and false returned.
        if (!SleepCecPolicy.canRestore(original, owned, current.mode)) return false;
        LocalAdbShell.Result changed = LocalAdbShell.run(app, SleepCecPolicy.command(original));
        State after = read(app);
        return changed.ok() && original.equals(after.mode) && store.edit().clear().commit();
    }
}
