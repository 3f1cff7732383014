package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The G2 sibling of X11LegacyMigration: the old G2 modifier app handles the same remote keys, so
 * activation records its enabled state once and disables it, and restoration puts that state back.
 */
final class LegacyRemoteMigration {
    /**
     * The old modifier's package name, used both in the pm shell commands and in the
     * PackageManager read-backs.
     */
    private static final String PKG = "info.syvolix.g2modifier";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("legacy-remote-migration", Context.MODE_PRIVATE);
    }

    private static void shell(Context context, String command) {
        LocalAdbShell.Result result = LocalAdbShell.run(context, command);
        // Throws so that callers stop before any read-back or bookkeeping; the message carries the
        // shell's combined output.
        if (!result.ok()) throw new IllegalStateException("G2 transition: " + result.output);
    }

    /** Repeated calls reuse the first snapshot, so the state before migration is kept. */
    static void suspend(Context context) {
        // Only the G2 profile has the old modifier app in the way; on any other profile this does
        // nothing.
        if (!"G2".equals(RemotePanelActions.profile())) return;
        SharedPreferences values = prefs(context);
        if (!values.getBoolean("active", false)) {
            // When the old app is not installed, no snapshot is taken and nothing is disabled, so
            // a later restore() finds "active" false and does nothing.
            if (UpdateClient.installedVersionCode(context, PKG) <= 0) return;
            // commit rather than apply: the snapshot must be on disk before the package is
            // disabled, or a crash in between would lose the state to put back.
            if (!values.edit()
                    .putInt("package-state", context.getPackageManager().getApplicationEnabledSetting(PKG))
                    .putBoolean("active", true)
                    .commit()) throw new IllegalStateException("Cannot save G2 restoration state");
        }
        shell(context, "pm disable-user --user 0 " + PKG);
        // The pm exit status alone is not trusted; the enabled setting is read back to confirm the
        // disable.
        if (context.getPackageManager().getApplicationEnabledSetting(PKG)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
            throw new IllegalStateException("Old G2 modifier still enabled");
    }

    /** Clears "active" only after the state is back, so a failure can be retried. */
    static void restore(Context context) {
        if (!"G2".equals(RemotePanelActions.profile())) return;
        SharedPreferences values = prefs(context);
        if (!values.getBoolean("active", false)) return;
        // The 0 default is never used, because "active" is only ever written true in the same
        // commit as "package-state".
        int state = values.getInt("package-state", 0);
        // packageCommand throws for an unknown saved state, which leaves "active" set.
        shell(context, "pm " + LegacyRemotePolicy.packageCommand(state) + " --user 0 " + PKG);
        if (context.getPackageManager().getApplicationEnabledSetting(PKG) != state)
            throw new IllegalStateException("G2 package restoration failed");
        if (!values.edit().putBoolean("active", false).commit())
            throw new IllegalStateException("Cannot finish G2 restoration");
    }
}
