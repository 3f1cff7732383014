/*
 * Offers to re-enable the remote-key accessibility service after the user force-stopped this
 * package while that service was active. offer reads the pid and start time kept in the session
 * preferences, asks the system why that process exited, and shows a dialog only for a matching
 * user stop it has not offered before. Accepting calls enable, which tries to add the service to
 * the secure enabled-services list and falls back to openSettings when the write is refused or the
 * service has not connected three seconds later.
 */
package info.syvolix.home;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import info.syvolix.g2modifier.RemoteKeysService;

import java.util.List;

final class RemoteStopRecovery {
    private static final String ENABLED = "enabled_accessibility_services";

    /**
     * Returns early when the service is connected, when no pid was recorded (0), or when the
     * recorded pid is this process, since then no earlier process has exited.
     */
    static void offer(MainActivity activity) {
        if (RemoteKeysService.connected) return;
        SharedPreferences session = activity.getSharedPreferences("tox3-remote-session", 0);
        int pid = session.getInt("activePid", 0);
        if (pid == 0 || pid == android.os.Process.myPid()) return;
        ComponentName service = new ComponentName(activity, RemoteKeysService.class);
        try {
            if (contains(Settings.Secure.getString(activity.getContentResolver(), ENABLED), service)) return;
            // Asks for at most one exit record for that exact pid; an empty list means the system
            // kept no record of it.
            List<ApplicationExitInfo> exits = activity.getSystemService(ActivityManager.class)
                    .getHistoricalProcessExitReasons(activity.getPackageName(), pid, 1);
            if (exits.isEmpty()) return;
            ApplicationExitInfo exit = exits.get(0);
            String reason = exit.getDescription();
            // Offer only for a user-requested stop of this package, newer than the session and the last offer.
            if (exit.getReason() != ApplicationExitInfo.REASON_USER_REQUESTED
                    || !activity.getPackageName().equals(exit.getProcessName())
                    || reason == null || !reason.startsWith("stop " + activity.getPackageName() + " ")
                    || exit.getTimestamp() < session.getLong("activeAt", Long.MAX_VALUE)
                    || exit.getTimestamp() <= session.getLong("offered", 0))
                return;
            new StableDialog(activity)
                    .setTitle(R.string.restore_remote_title)
                    .setMessage(R.string.restore_remote_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.restore_remote_title, (d, w) -> enable(activity, service))
                    .show();
            // Storing the exit timestamp makes the later-than-offered check reject this same exit
            // on the next call, whether or not the user accepted.
            session.edit().putLong("offered", exit.getTimestamp()).apply();
        } catch (RuntimeException error) {
            Log.w("TZRemoteHealth", "Remote recovery prompt unavailable", error);
        }
    }

    /**
     * Matches the colon-separated setting entry by entry; a null setting or an entry that does not
     * parse as a component never matches.
     */
    private static boolean contains(String value, ComponentName target) {
        if (value != null) for (String item : value.split(":"))
            if (target.equals(ComponentName.unflattenFromString(item))) return true;
        return false;
    }
    private static void enable(MainActivity activity, ComponentName service) {
        try {
            String existing = Settings.Secure.getString(activity.getContentResolver(), ENABLED);
            if (!contains(existing, service)) {
                String next = TextUtils.isEmpty(existing) ? service.flattenToString()
                        : existing + ":" + service.flattenToString();
                // Writing the secure setting needs a privilege the app may lack: a false result
                // falls back to the settings screen, and a SecurityException is caught below with
                // the same fallback.
                if (!Settings.Secure.putString(activity.getContentResolver(), ENABLED, next)) {
                    openSettings(activity);
                    return;
                }
            }
            // Runs even when the service was already listed, giving it three seconds to connect;
            // nothing happens if the activity has finished or lost focus by then.
            activity.root.postDelayed(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) {
                    if (RemoteKeysService.connected) Toast.makeText(activity, R.string.restore_remote_done,
                            Toast.LENGTH_SHORT).show();
                    else openSettings(activity);
                }
            }, 3000);
        } catch (SecurityException ignored) { openSettings(activity); }
    }
    private static void openSettings(MainActivity activity) {
        try { activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
        catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, R.string.restore_remote_manual, Toast.LENGTH_LONG).show();
        }
    }
}
