/*
 * Runs a repeating main-thread timer that, while the owner activity is resumed, asks
 * AutoUpdatePolicy whether a check is due, fetches release manifests on a single background
 * thread, and shows one dialog listing releases newer than those installed. resume starts the
 * timer, pause stops it and closes the dialog, and close ends it for good and shuts the worker
 * down. Check times, the boot count and the version last shown per release are kept in a private
 * preferences file, so the cadence survives restarts.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Periodic update check that offers each newer release at most once a day. */
public final class AutoUpdateCheck {
    private final Activity owner;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Static, so at most one fetch runs at a time across every instance in the process; the worker
     * clears it in its finally block.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    private final BooleanSupplier ready;
    /**
     * Releases fetched but not yet offered. It is touched only on the main thread and cleared once
     * offer has filtered it.
     */
    private final List<UpdateManifest.AppRelease> pending = new ArrayList<>();
    private final Runnable tick = this::check;
    private AlertDialog dialog;
    private boolean active;
    private boolean closed;

    public AutoUpdateCheck(Activity owner, BooleanSupplier ready) {
        this.owner = owner;
        this.ready = ready;
        prefs = owner.getSharedPreferences("home-auto-updates", Activity.MODE_PRIVATE);
    }

    public void resume() {
        if (closed) return;
        active = true;
        main.removeCallbacks(tick);
        // The first check comes 15 seconds after resume. Removing the callback first keeps
        // repeated resume calls from stacking timers.
        main.postDelayed(tick, 15_000);
    }

    public void dismissOffer() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    public void pause() {
        active = false;
        main.removeCallbacks(tick);
        dismissOffer();
    }

    public void close() {
        pause();
        closed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
    }

    private boolean usable() {
        return active && !closed && !owner.isDestroyed() && !owner.isFinishing();
    }

    private String localized(String ru, String uk, String en) {
        String language = owner.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return language.equals("ru") ? ru : language.equals("uk") ? uk : en;
    }

    private void check() {
        if (!usable()) return;
        main.removeCallbacks(tick);
        // Re-arms itself every 60 seconds while usable. An offer held back by missing focus or
        // readiness is therefore retried on the next tick.
        main.postDelayed(tick, 60_000);
        if (!pending.isEmpty()) { offer(); return; }
        long now = System.currentTimeMillis();
        int boot = Settings.Global.getInt(owner.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        // Example: the last attempt was 10 minutes ago under the same boot count, so due returns
        // false because the retry gap is 15 minutes. After a reboot the boot count differs, and
        // the check runs at once.
        if (!AutoUpdatePolicy.due(now, prefs.getLong("success", 0), prefs.getLong("attempt", 0),
                boot, prefs.getInt("boot", -1))
                || !CHECKING.compareAndSet(false, true)) return;
        // Attempt time and boot count are written before fetching, so a failed fetch still counts
        // toward the retry gap.
        prefs.edit().putLong("attempt", now).putInt("boot", boot).apply();
        Context appContext = owner.getApplicationContext();
        worker.execute(() -> {
            List<UpdateManifest.AppRelease> found = new ArrayList<>();
            boolean fetched = false;
            try {
                UpdateManifest homeManifest = UpdateClient.fetchHome(appContext);
                found.add(homeManifest.require("home"));
                UpdateManifest manifest = UpdateClient.fetch(appContext);
                found.add(manifest.require("stesh"));
                // Vision is checked only where the remote profile allows it.
                if (ComponentPolicy.allowed(RemotePanelActions.profile(), "info.syvolix.g2svision"))
                    found.add(manifest.require("vision"));
                fetched = true;
            } catch (Exception exception) {
                HomeDiagnostics.event(appContext, "update_check_failed", -1L);
                Log.w("TZHomeUpdate", "Scheduled check unavailable: "
                        + exception.getClass().getSimpleName());
            } finally { CHECKING.set(false); }
            // Success time is recorded only when every required manifest entry was read. On
            // failure, found may hold a partial list, and that list is still offered.
            if (fetched) {
                prefs.edit().putLong("success", System.currentTimeMillis()).apply();
                HomeDiagnostics.event(appContext, "update_check_complete", -1L);
            }
            main.post(() -> {
                if (closed) return;
                pending.clear();
                pending.addAll(found);
                offer();
            });
        });
    }

    private void offer() {
        // Returns without clearing pending when the screen is unusable, unfocused, not ready or
        // already showing a dialog, so the next tick tries again.
        if (!usable() || !owner.hasWindowFocus() || !ready.getAsBoolean() || dialog != null) return;
        List<UpdateManifest.AppRelease> unseen = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (UpdateManifest.AppRelease release : pending) {
            // Example: remote 42, installed 41, and 42 already shown five hours ago, so it is
            // skipped. After 24 hours it is offered again, and a newer 43 is offered at once.
            if (AutoUpdatePolicy.offer(release.versionCode,
                    UpdateClient.installedVersionCode(owner, release.packageName),
                    prefs.getLong("shown:" + release.id, 0), now,
                    prefs.getLong("shownAt:" + release.id, 0))) {
                unseen.add(release);
            }
        }
        pending.clear();
        if (unseen.isEmpty()) return;
        StringBuilder message = new StringBuilder();
        String language = owner.getResources().getConfiguration().getLocales().get(0).getLanguage();
        for (UpdateManifest.AppRelease release : unseen) {
            if (message.length() > 0) message.append("\n\n");
            message.append(release.id.equals("home") ? "SYVOLIX Home"
                    : release.id.equals("stesh") ? "STESH" : "AI VISION")
                    .append(" · ").append(release.versionName).append("\n")
                    .append(release.changelog(language));
        }
        dialog = new AlertDialog.Builder(owner, info.syvolix.g2modifier.ColorScheme.dialogTheme(owner))
                .setTitle(localized("Доступно обновление", "Доступне оновлення", "Update available"))
                .setMessage(message)
                .setNegativeButton(localized("Позже", "Пізніше", "Later"), null)
                .setPositiveButton(localized("Обновления", "Оновлення", "Updates"),
                        (ignored, which) -> owner.startActivity(new Intent(owner, UpdateActivity.class)))
                .create();
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
        SharedPreferences.Editor editor = prefs.edit();
        for (UpdateManifest.AppRelease release : unseen) {
            // Marks every listed release as shown now, which starts its one-day quiet period in
            // AutoUpdatePolicy.offer.
            editor.putLong("shown:" + release.id, release.versionCode)
                    .putLong("shownAt:" + release.id, now);
        }
        editor.apply();
    }
}
