/*
 * Takes an older modifier package and its root module out of service on X11 devices and later
 * returns both to the state they were found in. suspend records once, in private preferences with
 * an active flag, the package's enabled state, the module's disable marker, its monitor and
 * watchdog status and the power button service. It then stops the module and disables the package.
 * restore replays that record and clears the active flag only after every step succeeds, so either
 * method can run again after a failure.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class X11LegacyMigration {
    private static final String PKG = "info.syvolix.steshmodifier";
    private static final String MOD = "/data/adb/modules/syvolix_x11_performance";
    private static final String SCRIPT = MOD + "/home_recents.sh";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("x11-migration", Context.MODE_PRIVATE);
    }

    /**
     * Throws with the command output on failure, so callers never continue after a failed command.
     */
    private static String shell(Context context, String command) {
        LocalAdbShell.Result result = LocalAdbShell.run(context, command);
        if (!result.ok()) throw new IllegalStateException("X11 transition: " + result.output);
        return result.output;
    }

    /**
     * Wraps the command in whichever su form X11RootShell finds; without root the step throws.
     */
    private static String root(Context context, String command) {
        String mode = X11RootShell.detect(context);
        if (mode == null) throw new IllegalStateException("X11 root unavailable for legacy restoration");
        return shell(context, X11RootPolicy.command(mode, command));
    }

    static void suspend(Context context) {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        SharedPreferences values = prefs(context);
        // Facts are gathered only while no record is active, so a repeat after a partial run keeps
        // the state from before the first suspend rather than the already-disabled one.
        if (!values.getBoolean("active", false)) {
            boolean packagePresent =
                    UpdateClient.installedVersionCode(context, PKG) > 0;
            boolean rootPresent = X11RootShell.detect(context) != null;
            // A missing package is recorded as state 0, the default setting.
            int state = packagePresent ? context.getPackageManager()
                    .getApplicationEnabledSetting(PKG) : 0;
            // One root script prints a marker line for each fact: the module script exists, its
            // disable file is present, its status check passes, its watchdog check passes. It
            // exits 1 unless the uid is 0 and otherwise ends in true, so absent facts show up as
            // missing markers rather than as an error.
            String facts = rootPresent ? root(context,
                    "test \"$(id -u)\" = 0 || exit 1; "
                            + "if [ -f " + SCRIPT + " ]; then echo X11_MODULE; "
                            + "[ ! -f " + MOD + "/disable ] || echo X11_DISABLED; "
                            + "sh " + SCRIPT + " --status >/dev/null 2>&1 && "
                            + "echo X11_MONITOR; sh " + SCRIPT
                            + " --watchdog-status >/dev/null 2>&1 && "
                            + "echo X11_WATCHDOG; fi; true") : "";
            boolean module = X11MigrationPolicy.hasMarker(facts, "X11_MODULE");
            // With neither the package nor the module present, nothing is recorded or suspended.
            if (!X11MigrationPolicy.hasLegacyResources(packagePresent, module)) return;
            String services = packagePresent
                    ? shell(context, "dumpsys activity services " + PKG) : "";
            if (!values.edit()
                    .putBoolean("package-present", packagePresent)
                    .putInt("package-state", state)
                    .putBoolean("module", module)
                    .putBoolean("disabled", X11MigrationPolicy.hasMarker(facts, "X11_DISABLED"))
                    .putBoolean("monitor", X11MigrationPolicy.hasMarker(facts, "X11_MONITOR"))
                    .putBoolean("watchdog", X11MigrationPolicy.hasMarker(facts, "X11_WATCHDOG"))
                    .putBoolean("power-service", services.contains("ServiceRecord{") &&
                            services.contains("/.PowerButtonService"))
                    .putBoolean("active", true)
                    .commit()) {
                throw new IllegalStateException("Cannot save X11 restoration state");
            }
        }
        // Creates the disable file and stops the watchdog and then the monitor. It then requires
        // that the file exists and that both status checks now fail.
        if (values.getBoolean("module", false)) {
            root(context, "test -f " + SCRIPT + " || exit 1; "
                    + "touch " + MOD + "/disable && sh " + SCRIPT
                    + " --watchdog-stop && sh " + SCRIPT + " --stop; "
                    + "test -f " + MOD + "/disable && ! sh " + SCRIPT
                    + " --watchdog-status && ! sh " + SCRIPT + " --status");
        }
        // Defaults to true, so a record without the key still disables the package; success is
        // judged from the package manager's state, not from the command output.
        if (values.getBoolean("package-present", true)) {
            shell(context, "pm disable-user --user 0 " + PKG);
            int state = context.getPackageManager().getApplicationEnabledSetting(PKG);
            if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                throw new IllegalStateException("Old X11 modifier still enabled");
            }
        }
    }

    /**
     * First releases this app's own controls by clearing its activated flag, stopping the overlay
     * service and clearing update recovery state, then restores the package, the module and the
     * power service in that order.
     */
    static void restore(Context context) {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        SharedPreferences values = prefs(context);
        if (!values.getBoolean("active", false)) return;
        if (!context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                .putBoolean("activated", false).commit()) {
            throw new IllegalStateException("Cannot release X11 controls");
        }
        context.stopService(new Intent(context, InfoOverlayService.class));
        context.getSharedPreferences("home-update-recovery", Context.MODE_PRIVATE)
                .edit().clear().commit();
        int state = values.getInt("package-state", 0);
        // The package goes back to the exact recorded enabled state, and the read-back must match
        // it.
        if (values.getBoolean("package-present", true)) {
            shell(context, "pm " + LegacyRemotePolicy.packageCommand(state)
                    + " --user 0 " + PKG);
            int actual = context.getPackageManager().getApplicationEnabledSetting(PKG);
            if (actual != state) throw new IllegalStateException("X11 package restoration failed");
        }
        if (values.getBoolean("module", false)) {
            // The disable file is recreated or removed to match the record, and the watchdog and
            // monitor are started only if they were running; the && chain stops at the first
            // failing step.
            root(context, "test -f " + SCRIPT + " || exit 1; "
                    + (values.getBoolean("disabled", false)
                    ? "touch " + MOD + "/disable" : "rm -f " + MOD + "/disable")
                    + (values.getBoolean("watchdog", false)
                    ? " && sh " + SCRIPT + " --watchdog-start" : "")
                    + (values.getBoolean("monitor", false)
                    ? " && sh " + SCRIPT + " --start" : ""));
        }
        // The power service is started again only if it was running before and the restored
        // package state is default or enabled.
        if (values.getBoolean("package-present", true) &&
                values.getBoolean("power-service", false) &&
                (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                        state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
            root(context, "am start-foreground-service --user 0 -n " +
                    PKG + "/.PowerButtonService");
        }
        // Cleared last, so an earlier failure leaves the record active for another restore.
        if (!values.edit().putBoolean("active", false).commit()) {
            throw new IllegalStateException("Cannot finish X11 restoration");
        }
    }
}
