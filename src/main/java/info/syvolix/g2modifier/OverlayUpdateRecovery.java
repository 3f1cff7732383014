/*
 * Records, before an update, whether the Home and Vision packages could draw overlays, and
 * afterwards restores those grants through LocalAdbShell on a background thread. capture writes
 * flags into the caller's editor. restore later reads them back from the "home-update-recovery"
 * preferences and rechecks sameUpdate, so work stops once that record changes. The static RUNNING
 * flag allows at most one restore thread at a time. Each run ends by posting a main-thread start
 * of InfoOverlayService when control is activated and this app holds the permission.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/** Exact shell-owned APP_OPS snapshot used only around an active update. */
final class OverlayUpdateRecovery {
    private static final String HOME = "info.syvolix.home";
    private static final String VISION = "info.syvolix.g2svision";
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Clears the binder calling identity so the overlay check is made as this process, even when
     * called inside a binder call; the finally block restores it on every outcome.
     */
    static boolean ownPermission(Context context) {
        long token = Binder.clearCallingIdentity();
        try {
            return Settings.canDrawOverlays(context);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Both Captured flags are always written true. Home's value comes from this app's own check
     * and Vision's from the shell; a failed or unparseable shell read records Vision as not
     * allowed.
     */
    static void capture(Context context, SharedPreferences.Editor editor) {
        editor.putBoolean("overlayHomeCaptured", true)
                .putBoolean("overlayHome", ownPermission(context));
        LocalAdbShell.Result result = LocalAdbShell.run(context,
                "cmd appops get " + VISION + " SYSTEM_ALERT_WINDOW");
        String mode = result.ok() ? OverlayRecoveryPolicy.mode(result.output) : "";
        editor.putBoolean("overlayVisionCaptured", true)
                .putBoolean("overlayVision", "allow".equals(mode));
    }

    /**
     * Builds one shell line that sets allow only when the first line matching the op, with or
     * without a "Uid mode: " prefix, shows default. For example, "SYSTEM_ALERT_WINDOW: deny" fails
     * the final grep, so nothing changes. Any package other than the two known ones throws.
     */
    static String restoreCommand(String packageName) {
        if (!HOME.equals(packageName) && !VISION.equals(packageName)) {
            throw new IllegalArgumentException("Overlay owner");
        }
        String current = "cmd appops get " + packageName + " SYSTEM_ALERT_WINDOW";
        return "if " + current
                + " | grep -E '^(Uid mode: )?SYSTEM_ALERT_WINDOW:' | head -n 1"
                + " | grep -q 'SYSTEM_ALERT_WINDOW: default'; then "
                + "cmd appops set " + packageName + " SYSTEM_ALERT_WINDOW allow; fi";
    }

    static void restore(Context context, long expected, long savedAt) {
        // A second call while a restore thread is alive returns at once without queuing anything.
        if (!RUNNING.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences recovery = app.getSharedPreferences(
                        "home-update-recovery", Context.MODE_PRIVATE);
                if (!sameUpdate(app, recovery, expected, savedAt)) return;
                boolean started = app.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                        .getBoolean("activated", false);
                String captured = recovery.getString("enabled", "");
                for (boolean vision : new boolean[]{false, true}) {
                    String token = vision ? "Vision" : "Home";
                    String packageName = vision ? VISION : HOME;
                    boolean allowed = OverlayRecoveryPolicy.previouslyAllowed(
                            recovery.getBoolean("overlay" + token + "Captured", false),
                            recovery.getBoolean("overlay" + token, false),
                            started, captured, vision);
                    // Skips packages with no recorded prior grant; the next lines also skip
                    // packages that are not installed.
                    if (!allowed) continue;
                    try {
                        app.getPackageManager().getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        continue;
                    }
                    LocalAdbShell.Result pre = LocalAdbShell.run(app,
                            "cmd appops get " + packageName + " SYSTEM_ALERT_WINDOW");
                    // A failed or unreadable pre-read throws, which skips any remaining package
                    // and leaves the recovery record in place for a later call.
                    if (!pre.ok()) {
                        throw new IllegalStateException("Overlay permission readback unavailable: "
                                + packageName);
                    }
                    if (OverlayRecoveryPolicy.mode(pre.output).isEmpty()) {
                        throw new IllegalStateException("Unknown overlay permission state: "
                                + packageName);
                    }
                    if (!OverlayRecoveryPolicy.shouldRestore(allowed, pre.output)) continue;
                    // The extra check passed to run requires that the same update record still
                    // holds and that control is still activated.
                    if (!LocalAdbShell.run(app, restoreCommand(packageName),
                            () -> sameUpdate(app, recovery, expected, savedAt)
                                    && app.getSharedPreferences("home-control",
                                    Context.MODE_PRIVATE).getBoolean("activated", false)).ok()) {
                        throw new IllegalStateException("Overlay permission restore failed: "
                                + packageName);
                    }
                    LocalAdbShell.Result post = LocalAdbShell.run(app,
                            "cmd appops get " + packageName + " SYSTEM_ALERT_WINDOW");
                    String mode = OverlayRecoveryPolicy.mode(post.output);
                    // A deny or ignore mode after the command is accepted without error, because
                    // the conditional leaves explicit modes alone. Any other mode must come from a
                    // successful read showing allow.
                    if (!"deny".equals(mode) && !"ignore".equals(mode)) {
                        if (!post.ok() || !"allow".equals(mode)) {
                            throw new IllegalStateException("Overlay permission restore not confirmed: "
                                    + packageName);
                        }
                        Log.i("TZ-HOME-UPDATE", "Restored prior overlay grant: " + packageName);
                    }
                }
                // Clears the record only if it still belongs to this update, holding the
                // HomeUpdateRecovery lock so a newer record is not wiped.
                synchronized (HomeUpdateRecovery.class) {
                    if (sameUpdate(app, recovery, expected, savedAt)) {
                        recovery.edit().clear().commit();
                    }
                }
            } catch (RuntimeException e) {
                Log.w("TZ-HOME-UPDATE", "Overlay recovery will retry on Home resume", e);
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (app.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                            .getBoolean("activated", false) && ownPermission(app)) {
                        try {
                            app.startForegroundService(new Intent(app, InfoOverlayService.class));
                        } catch (RuntimeException e) {
                            Log.w("TZ-HOME-UPDATE", "Control resume deferred", e);
                        }
                    }
                });
                // Reset in finally so that even after an exception the next call can start a
                // thread.
                RUNNING.set(false);
            }
        }, "home-overlay-recovery").start();
    }

    /**
     * True only when both stored stamps equal the passed ones and HomeUpdateRecovery.ready accepts
     * the record.
     */
    private static boolean sameUpdate(Context context, SharedPreferences recovery,
                                      long expected, long savedAt) {
        return recovery.getLong("expected", 0L) == expected
                && recovery.getLong("savedAt", 0L) == savedAt
                && HomeUpdateRecovery.ready(context, recovery);
    }
}
