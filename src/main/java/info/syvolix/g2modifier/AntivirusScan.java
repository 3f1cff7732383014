package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The antivirus of the Modules screen: a manual scan of the installed packages with the
 * xcpe-rules.tsv rules of XcpeBootGuard, and the history of manual and boot scans.
 */
final class AntivirusScan {
    /**
     * done and total are progress counters, written only by the scan thread.
     */
    static volatile boolean running;
    static int done, total;
    private static final Object LOCK = new Object();
    /** The newest scans kept in the history. */
    private static final int KEEP = 20;

    private AntivirusScan() {}

    /**
     * Synchronized so that two callers cannot both pass the running check. Only the scan thread
     * resets running.
     */
    static synchronized void start(Context context) {
        if (running) return;
        Context app = context.getApplicationContext();
        running = true;
        done = 0;
        total = 0;
        // Stays true only if the process dies mid-scan; interrupted() reads it afterwards.
        prefs(app).edit().putBoolean("scanning", true).commit();
        new Thread(() -> {
            List<String> findings = new ArrayList<>(), parts = new ArrayList<>();
            int checked = 0, skipped = 0;
            try {
                Set<String> packages = new HashSet<>(), hashes = new HashSet<>();
                XcpeBootGuard.rules(app, packages, hashes);
                List<ApplicationInfo> installed = app.getPackageManager()
                        .getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
                total = installed.size();
                for (ApplicationInfo info : installed) {
                    // Only packages named by the rules are checked in depth. All others count as
                    // checked with no finding.
                    String state = packages.contains(info.packageName)
                            ? XcpeBootGuard.apply(app, info.packageName, hashes, parts) : null;
                    if (state != null) findings.add(state);
                    // A package whose check could not finish counts as skipped, not checked.
                    if (state != null && state.startsWith("incomplete ")) skipped++;
                    else checked++;
                    done++;
                }
            } catch (Exception guarded) {
                parts.add("check incomplete (" + guarded.getClass().getSimpleName() + ")");
                findings.add("incomplete XCPE");
            } finally {
                Log.i("TZ-XCPE", "manual · " + (parts.isEmpty() ? "no listed XCPE packages found" : TextUtils.join("; ", parts)));
                // boot -1 means a manual entry never replaces a boot entry.
                record(app, false, -1, checked, skipped, findings);
                prefs(app).edit().putBoolean("scanning", false).commit();
                running = false;
            }
        }, "antivirus-scan").start();
    }

    /** Called by XcpeBootGuard.check, twice a boot; a second result of the same boot replaces the first. */
    static void recordBoot(Context context, int boot, List<String> states) {
        int skipped = 0;
        for (String state : states) if (state.startsWith("incomplete ")) skipped++;
        // Here checked counts only the states passed in, not every installed package.
        record(context, true, boot, states.size() - skipped, skipped, states);
    }

    static JSONArray history(Context context) {
        try {
            return new JSONArray(prefs(context).getString("history", "[]"));
        } catch (Exception broken) {
            return new JSONArray();
        }
    }

    /** True when a manual scan started but the process ended before it recorded its result. */
    static boolean interrupted(Context context) {
        return !running && prefs(context).getBoolean("scanning", false);
    }

    private static void record(Context context, boolean startup, int boot, int checked,
                               int skipped, List<String> findings) {
        // Serializes the read-modify-write between the manual scan thread and the boot checks.
        // apply updates the in-memory prefs at once, so the next reader sees the new history.
        synchronized (LOCK) {
            try {
                SharedPreferences prefs = prefs(context);
                JSONArray old = history(context), items = new JSONArray();
                items.put(new JSONObject().put("time", System.currentTimeMillis()).put("boot", startup)
                        .put("checked", checked).put("skipped", skipped)
                        .put("findings", new JSONArray(findings)));
                // The newest boot entry is the one of the last recorded boot count.
                boolean replace = startup && boot >= 0 && boot == prefs.getInt("boot", -1);
                // The newest entry comes first. At most KEEP (20) entries are kept, so up to 19
                // old ones follow the new one.
                for (int i = 0; i < old.length() && items.length() < KEEP; i++) {
                    JSONObject item = old.optJSONObject(i);
                    // Only the newest boot entry is dropped. For example, a second result for boot
                    // 7 replaces the first result for boot 7, and older boots stay.
                    if (replace && item != null && item.optBoolean("boot")) { replace = false; continue; }
                    items.put(old.get(i));
                }
                SharedPreferences.Editor edit = prefs.edit().putString("history", items.toString());
                if (startup) edit.putInt("boot", boot);
                edit.apply();
            } catch (Exception failed) {
                Log.w("TZ-XCPE", "Antivirus history not saved", failed);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("antivirus", Context.MODE_PRIVATE);
    }
}
