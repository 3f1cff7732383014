/*
 * Keeps a saved on/off choice for a YouTube frame-rate helper and brings a shell-side service in
 * line with it. change saves "enabled" along with a "pending" flag and then runs sync. reconcile
 * reruns sync on a background thread while either flag is set, so an interrupted change is retried
 * later. sync builds one shell function that either unpacks two asset scripts from this app's APK
 * and starts the service, or stops it and runs its restore step, and it clears "pending" only
 * after success.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class YoutubeAfr {
    private static final String DIR = "/data/local/tmp/syvolix-home-afr";
    /**
     * A single thread queues background reconciliations one after another, and sync is
     * synchronized, so a user change and a worker run never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * The returned value is passed to box-afr.sh as its profile argument; any other profile, null
     * included, gives null, which means unsupported.
     */
    static String profile(String profile) {
        return "G2_NEXT".equals(profile) ? "android14-blast" : null;
    }

    static boolean supported() {
        return profile(DeviceGuard.profile()) != null;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("youtube-afr", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static void reconcile(Context context) {
        Context app = context.getApplicationContext();
        // Nothing runs when the helper is off and no change is pending, so an already-synced
        // disabled state costs no shell call.
        if (!supported() || !(enabled(app) || prefs(app).getBoolean("pending", false))) {
            return;
        }
        worker.execute(() -> {
            LocalAdbShell.Result result = sync(app);
            if (!result.ok()) {
                Log.w("TZYouTubeAFR", "Worker reconciliation failed: " + result.code);
            }
        });
    }

    static synchronized LocalAdbShell.Result change(Context c, boolean e) {
        if (!supported()) {
            return new LocalAdbShell.Result(1, "Unsupported profile");
        }
        // commit writes synchronously, so the choice is on disk before the shell runs; "pending"
        // stays set until a sync succeeds.
        if (!prefs(c).edit().putBoolean("enabled", e).putBoolean("pending", true).commit()) {
            return new LocalAdbShell.Result(1, "Could not save preference");
        }
        return sync(c);
    }

    private static synchronized LocalAdbShell.Result sync(Context c) {
        String p = profile(DeviceGuard.profile());
        if (p == null) {
            return new LocalAdbShell.Result(1, "Unsupported profile");
        }
        // Single-quotes the APK path and turns each ' into '\'' so the shell reads it as one
        // literal word; for example a'b becomes 'a'\''b'.
        String apk = "'" + c.getApplicationInfo().sourceDir.replace("'", "'\\''") + "'";
        String command;
        if (enabled(c)) {
            // If "enabled" exists, the owner is this APK and the lock is held (flock -n fails),
            // the service is already running and the function returns 0. Otherwise it deletes
            // "enabled" and retries the lock every 0.2 s, giving up after 35 tries.
            String s = "tzh_afr() { umask 077; mkdir -p " + DIR + " && cd " + DIR + " || return 1; if [ -f enabled ] && [ \"$(cat owner 2>/dev/null)\" = " + apk
                + " ] && ! (flock -n 0) 0<>service.lock; then return 0; fi; rm -f enabled; i=0; until (flock -n 0) 0<>service.lock; do i=$((i+1)); [ $i -lt 35 ] || return 1; sleep 0.2; done; ";
            for (String a : new String[]{"box-afr.sh", "cadence.awk"}) {
                // Each asset goes to a .tmp file first and is moved into place only if it is
                // non-empty, so a failed unzip leaves the old script in place.
                s += "unzip -p " + apk + " assets/youtube-afr/" + a + " > " + a + ".tmp && test -s " + a + ".tmp && mv " + a
                    + ".tmp " + a + " || return 1; ";
            }
            // After starting box-afr.sh detached, it polls up to 20 times at 0.2 s for the owner
            // file to name this APK and for the lock to be held.
            command = s + "touch enabled || return 1; (nohup sh box-afr.sh " + apk + " " + p + " </dev/null >/dev/null 2>&1 &); i=0; until [ \"$(cat owner 2>/dev/null)\" = " + apk
                + " ] && ! (flock -n 0) 0<>service.lock; do i=$((i+1)); [ $i -lt 20 ] || return 1; sleep 0.2; done; ";
        } else {
            command = "tzh_afr() { umask 077; mkdir -p " + DIR + " && cd " + DIR + " || return 1; rm -f enabled; i=0; until (flock -n 0) 0<>service.lock; do i=$((i+1)); [ $i -lt 35 ] || return 1; sleep 0.2; done; if [ -e restore.txt ]; then sh box-afr.sh --restore || return 1; fi; ";
        }
        // Wrapping the script in a function lets each "return 1" end it with failure, while the
        // trailing "return 0" reports success.
        LocalAdbShell.Result result = LocalAdbShell.run(c, command + "return 0; }; tzh_afr");
        if (result.ok()) {
            prefs(c).edit().remove("pending").apply();
        }
        return result.ok() ? new LocalAdbShell.Result(0, "") : result;
    }
}
