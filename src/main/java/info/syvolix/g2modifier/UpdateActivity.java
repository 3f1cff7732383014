/*
 * Shows an update screen that, right after creation, checks two update channels on one background
 * thread and shows a release card for each app. When opened in modules mode it also shows an
 * antivirus section, local modules, Open buttons and offline rows. Each channel result is posted
 * back to the main thread and decrements a shared pending counter; the last result hides the
 * progress bar and re-enables retry. Install buttons lead through a confirmation dialog to a
 * download-and-verify job on the same worker, and then to the installer. The pendingChecks and
 * downloading fields together gate re-checks, retries and a second download.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home/STESH/Vision update checker and installer. */
public final class UpdateActivity extends Activity {
    /**
     * Intent extra key; when true the screen adds the antivirus section, local modules, Open
     * buttons on installed cards and offline rows after a failed check.
     */
    private static final String MODULES = "showModules";
    /**
     * A single thread means the two channel fetches and any download run one after another, never
     * at the same time, so a download queues behind a fetch that has not finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ProgressBar progress;
    private LinearLayout content;
    private LinearLayout localSlot;
    private Button retry;
    /**
     * Count of channel results not yet delivered to the main thread: set to 2 by checkUpdates and
     * decremented by each result, so 0 means idle.
     */
    private int pendingChecks;
    /**
     * True from the start of a download until its result is posted back; while set, it blocks
     * checkUpdates, confirmInstall and a second download.
     */
    private boolean downloading;
    /**
     * Set only when the last install outcome was INSTALLER_OPENED, so onResume re-runs the checks
     * after the user returns from the system installer.
     */
    private boolean refreshAfterInstall;
    private boolean modules;

    /**
     * Builds the intent that opens this screen in modules mode.
     */
    public static Intent modules(Context context) {
        return new Intent(context, UpdateActivity.class).putExtra(MODULES, true);
    }

    /**
     * Applies the stored language before any resource is resolved, so getString and l() both see
     * it; only uk, en and ru are accepted, and any other stored value keeps the system locale.
     */
    @Override protected void attachBaseContext(Context base) {
        String language = base.getSharedPreferences("home-language", MODE_PRIVATE)
                .getString("language", "");
        if (Arrays.asList("uk", "en", "ru").contains(language)) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Returns before the UI exists, so checkUpdates never runs with a null progress bar.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        modules = getIntent().getBooleanExtra(MODULES, false);
        // The UI has to be built first because checkUpdates writes into progress and content.
        setContentView(buildUi());
        checkUpdates();
    }

    /**
     * The content column is the only part that checkUpdates clears; everything above it, including
     * the antivirus section, stays across re-checks.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.ctl_background));
        LinearLayout root = column();
        root.setPadding(dp(46), dp(28), dp(46), dp(48));
        scroll.addView(root);

        TextView header = text(modules ? getString(R.string.ctl_optional_modules)
                : l("ОБНОВЛЕНИЯ SYVOLIX", "ОНОВЛЕННЯ SYVOLIX", "SYVOLIX UPDATES"), 26, R.color.ctl_accent);
        header.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(header);
        if (modules) addAntivirus(root);
        root.addView(text(l(
                "Проверка выполняется автоматически. Загрузка и установка — только после вашего подтверждения.",
                "Перевірка виконується автоматично. Завантаження та встановлення — лише після вашого підтвердження.",
                "Checks run automatically. Download and installation begin only after your confirmation.")
                , 16, R.color.ctl_text_secondary));
        progress = new ProgressBar(this);
        root.addView(progress);
        content = column();
        root.addView(content);
        return scroll;
    }

    /**
     * The refresh Runnable polls AntivirusScan's static fields and reposts itself every second;
     * the loop ends only when a tick finds the activity destroyed or finishing.
     */
    private void addAntivirus(LinearLayout root) {
        LinearLayout section = column();
        section.addView(text(getString(R.string.antivirus_title), 22, R.color.ctl_text_primary));
        section.addView(text(getString(R.string.antivirus_hint), 16, R.color.ctl_text_secondary));
        Button check = button(getString(R.string.antivirus_check));
        section.addView(check);
        section.addView(text(getString(R.string.antivirus_history), 18, R.color.ctl_text_primary));
        TextView history = text("", 16, R.color.ctl_text_secondary);
        section.addView(history);
        Runnable refresh = new Runnable() {
            @Override public void run() {
                if (isDestroyed() || isFinishing()) return;
                // While a scan runs, the button is disabled and shows done and total through the
                // progress string, for example 3 and 10.
                check.setEnabled(!AntivirusScan.running);
                check.setText(AntivirusScan.running
                        ? getString(R.string.antivirus_progress, AntivirusScan.done, AntivirusScan.total)
                        : getString(R.string.antivirus_check));
                String next = antivirusHistory();
                // The text is replaced only when the history changed, which avoids a relayout on
                // every one-second tick.
                if (!next.contentEquals(history.getText())) history.setText(next);
                main.postDelayed(this, 1000);
            }
        };
        // After a scan starts, the pending tick is removed before refresh runs at once, so the
        // button updates immediately and a second polling loop is never started.
        check.setOnClickListener(ignored -> {
            AntivirusScan.start(this);
            main.removeCallbacks(refresh);
            refresh.run();
        });
        root.addView(panel(section));
        refresh.run();
    }

    /**
     * Turns the stored scan history into newline-joined rows. An interrupted note comes first, and
     * the empty message appears when there are no items. Each item gets a date, time and
     * boot-or-manual label, a checked count only for manual runs, and a skipped count only when it
     * is above zero.
     */
    private String antivirusHistory() {
        JSONArray items = AntivirusScan.history(this);
        List<String> rows = new ArrayList<>();
        if (AntivirusScan.interrupted(this)) {
            rows.add(getString(R.string.antivirus_interrupted));
        }
        if (items.length() == 0) rows.add(getString(R.string.antivirus_empty));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // A missing time reads as 0, which is displayed as the epoch.
            Date date = new Date(item.optLong("time"));
            boolean startup = item.optBoolean("boot");
            rows.add(DateFormat.getDateFormat(this).format(date) + " "
                    + DateFormat.getTimeFormat(this).format(date) + " · "
                    + getString(startup ? R.string.antivirus_boot : R.string.antivirus_manual));
            if (!startup) rows.add(getString(R.string.antivirus_checked, item.optInt("checked")));
            if (item.optInt("skipped") > 0) {
                rows.add(getString(R.string.antivirus_skipped, item.optInt("skipped")));
            }
            JSONArray findings = item.optJSONArray("findings");
            // An item without a findings array also skips the blank separator at the end of the
            // loop.
            if (findings == null) continue;
            // The no-match or no-package row appears only for an empty list from a boot run or
            // from a manual run that checked something; a manual run that checked 0 shows neither.
            if (findings.length() == 0 && (startup || item.optInt("checked") > 0)) {
                rows.add(getString(startup
                        ? R.string.antivirus_no_package
                        : R.string.antivirus_no_match));
            }
            for (int j = 0; j < findings.length(); j++) {
                String entry = findings.optString(j);
                // Each finding is a status, a space, then detail. The limit of 2 keeps later
                // spaces, so "removed a b" gives the removed label and "a b". Entries without a
                // space are dropped, and any unrecognised status gets the incomplete label.
                String[] parts = entry.split(" ", 2);
                if (parts.length == 2) {
                    int label;
                    switch (parts[0]) {
                        case "active":
                            label = R.string.antivirus_active;
                            break;
                        case "unknown":
                            label = R.string.antivirus_unknown;
                            break;
                        case "removed":
                            label = R.string.antivirus_removed;
                            break;
                        case "inactive":
                            label = R.string.antivirus_inactive;
                            break;
                        default:
                            label = R.string.antivirus_incomplete;
                            break;
                    }
                    rows.add(getString(label) + " · " + parts[1]);
                }
            }
            // Adds a blank row between items but not after the last one.
            if (i + 1 < items.length()) rows.add("");
        }
        return TextUtils.join("\n", rows);
    }

    /**
     * Does nothing while results are pending, a download runs or the activity is destroyed.
     * Otherwise it rebuilds content: the home and companion placeholder slots first, so results
     * arriving later stay at the top, then catalog cards, local modules and the retry button.
     */
    private void checkUpdates() {
        if (pendingChecks > 0 || downloading || isDestroyed()) return;
        pendingChecks = 2;
        progress.setVisibility(View.VISIBLE);
        content.removeAllViews();
        LinearLayout home = column(), companion = column();
        content.addView(home); content.addView(companion);
        for (ModuleCatalog.Entry entry : ModuleCatalog.load(this)) {
            content.addView(releaseCard(entry.title, entry.release));
        }
        if (modules) {
            // The local modules view is created and rendered once, then re-attached after each
            // content clear; onResume handles later re-renders.
            if (localSlot == null) {
                localSlot = column();
                LocalModules.render(this, localSlot);
            }
            content.addView(localSlot);
        }
        home.addView(text("SYVOLIX Home…", 20, R.color.ctl_text_primary));
        companion.addView(text(companionTitle() + "…", 20, R.color.ctl_text_primary));
        retry = button(l("ПРОВЕРИТЬ ЕЩЁ РАЗ", "ПЕРЕВІРИТИ ЩЕ РАЗ", "CHECK AGAIN"));
        // Retry stays disabled until both channel results have arrived.
        retry.setEnabled(false);
        retry.setOnClickListener(x -> checkUpdates());
        content.addView(retry);
        fetchChannel(home, true);
        fetchChannel(companion, false);
    }

    /**
     * Fetches one channel on the worker and renders it into its own slot on the main thread. If
     * the activity is gone by then, the slot is left alone and the counter is not decremented.
     */
    private void fetchChannel(LinearLayout slot, boolean home) {
        worker.execute(() -> {
            UpdateManifest manifest = null; Exception error = null;
            try { manifest = home ? UpdateClient.fetchHome(this) : UpdateClient.fetch(this); }
            catch (Exception failure) { error = failure; Log.e("TZ-RTG2-UPDATE", "Update channel check failed", failure); }
            // Copies are needed because the lambda can capture only effectively final locals, and
            // manifest and error are reassigned in try and catch.
            UpdateManifest result = manifest; Exception failure = error;
            main.post(() -> {
                if (isDestroyed() || isFinishing()) return;
                slot.removeAllViews();
                if (failure != null) {
                    // In modules mode, a failed check still lists each installed app of that
                    // channel with an Open button when its signer matches, so the apps stay
                    // launchable offline.
                    if (modules) {
                        if (home) offlineModule(slot, "SYVOLIX Home", getPackageName());
                        else {
                            offlineModule(slot, "SYVOLIX TV Search / STESH", "ua.tvsearch.app");
                            // The vision row follows the same ComponentPolicy rule for the current
                            // profile as the success branch below.
                            if (ComponentPolicy.allowed(RemotePanelActions.profile(), "info.syvolix.g2svision"))
                                offlineModule(slot, "G2 AI VISION", "info.syvolix.g2svision");
                        }
                    }
                    slot.addView(text((home ? "SYVOLIX Home: " : companionTitle() + ": ")
                            + l("не удалось проверить — ", "не вдалося перевірити — ",
                            "check failed — ") + failure.getMessage(),
                            17, R.color.ctl_text_primary));
                } else {
                    if (home) slot.addView(releaseCard("SYVOLIX Home", result.require("home")));
                    else {
                        slot.addView(releaseCard("SYVOLIX TV Search / STESH", result.require("stesh")));
                        if (ComponentPolicy.allowed(RemotePanelActions.profile(), "info.syvolix.g2svision"))
                            slot.addView(releaseCard("G2 AI VISION", result.require("vision")));
                    }
                }
                // The last of the two results hides the progress bar. Retry stays off if a
                // download began in the meantime, and that download re-enables it when it
                // finishes.
                if (--pendingChecks == 0) { progress.setVisibility(View.GONE); retry.setEnabled(!downloading); }
            });
        });
    }

    /**
     * An installed version code of 0 is treated as not installed. The package counts as correctly
     * signed when it is not installed, or when the package manager confirms that it holds a
     * certificate whose SHA-256 digest equals the release signer.
     */
    private View releaseCard(String title, UpdateManifest.AppRelease release) {
        long installed = UpdateClient.installedVersionCode(this, release.packageName);
        String installedName = UpdateClient.installedVersionName(this, release.packageName);
        boolean update = release.isUpdateFor(installed);
        LinearLayout card = column();
        card.setPadding(dp(20), dp(14), dp(20), dp(14));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout info = column();
        TextView name = text(title, 20, R.color.ctl_text_primary);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        info.addView(name);
        info.addView(text((installed == 0 ? l("Не установлено", "Не встановлено", "Not installed")
                : installedName) + (update ? " → " + release.versionName : ""), 14,
                R.color.ctl_text_secondary));
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        boolean signed = installed == 0 || getPackageManager().hasSigningCertificate(release.packageName,
                new Signature(release.signerSha256).toByteArray(), PackageManager.CERT_INPUT_SHA256);
        // Open is added only in modules mode and only for an installed, matching-signer package.
        if (modules && installed > 0 && signed) addOpen(row, release.packageName);
        // Labels are chosen in priority order: different signer, install, update, up to date. For
        // example, an installed newer release with a foreign signer shows Different signer and
        // stays disabled.
        Button action = button(!signed ? l("Другая подпись", "Інший підпис", "Different signer")
                : installed == 0 ? l("Установить", "Встановити", "Install")
                : update ? l("Обновить", "Оновити", "Update") : l("Актуально", "Актуально", "Up to date"));
        // Only a pending update with a matching signer gets an enabled button with a click
        // handler.
        action.setEnabled(update && signed);
        if (update && signed) action.setOnClickListener(x -> confirmInstall(release, action));
        row.addView(action); card.addView(row);

        // The changelog uses the current locale's language and stays hidden until the toggle opens
        // it.
        TextView changes = text(release.changelog(getResources().getConfiguration().getLocales()
                .get(0).getLanguage()), 15, R.color.ctl_text_primary);
        changes.setVisibility(View.GONE);
        Button toggle = button(l("Что нового ▾", "Що нового ▾", "What's new ▾"));
        toggle.setOnClickListener(x -> {
            boolean open = changes.getVisibility() != View.VISIBLE;
            changes.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(open ? l("Что нового ▴", "Що нового ▴", "What's new ▴")
                    : l("Что нового ▾", "Що нового ▾", "What's new ▾"));
        });
        card.addView(toggle); card.addView(changes);
        return panel(card);
    }

    /**
     * Builds a row used when a channel check failed: the title, the installed version name when it
     * is not empty, and an Open button only when the package's certificate matches the fixed
     * digest below.
     */
    private void offlineModule(LinearLayout slot, String title, String packageName) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        String installed = UpdateClient.installedVersionName(this, packageName);
        row.addView(text(title + (installed.isEmpty() ? "" : " · " + installed),
                20, R.color.ctl_text_primary), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Any package other than ua.tvsearch.app, including this app and info.syvolix.g2svision,
        // is checked against the second digest.
        String signer = "ua.tvsearch.app".equals(packageName)
                ? "2D6D8ACD6F3752A0C28EA3465517E93157E74BF69CB248A63B406E6A28590862"
                : "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
        // An empty version name is treated as not installed, and the short-circuit skips the
        // certificate lookup.
        if (!installed.isEmpty() && getPackageManager().hasSigningCertificate(packageName,
                new Signature(signer).toByteArray(), PackageManager.CERT_INPUT_SHA256)) {
            addOpen(row, packageName);
        }
        slot.addView(panel(row));
    }

    /**
     * Prefers the TV leanback launch intent and falls back to the normal one; with neither, no
     * button is added.
     */
    private void addOpen(LinearLayout row, String packageName) {
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return;
        Button open = button(l("Открыть", "Відкрити", "Open"));
        Intent target = intent;
        // A launch that does not report ok produces a toast instead of an exception.
        open.setOnClickListener(x -> { if (!SafeActivityLaunch.open(this, target).ok())
            toast(l("Не удалось открыть приложение", "Не вдалося відкрити застосунок",
                    "Unable to open app")); });
        row.addView(open);
    }

    /**
     * The companion channel title drops AI VISION when the current profile is home-only.
     */
    private String companionTitle() {
        return LauncherDeviceRules.homeOnly(RemotePanelActions.profile())
                ? "STESH" : "STESH / AI VISION";
    }

    private void confirmInstall(UpdateManifest.AppRelease release, Button button) {
        // Checked here and again in downloadAndInstall, because a dialog can be confirmed after
        // another download has already started.
        if (downloading) return;
        new AlertDialog.Builder(this)
                .setTitle(l("Установить обновление?", "Встановити оновлення?", "Install update?"))
                .setMessage(release.packageName + "\n" + release.versionName + "\n\n"
                        + release.changelog(getResources().getConfiguration().getLocales().get(0)
                        .getLanguage()))
                .setNegativeButton(l("ОТМЕНА", "СКАСУВАТИ", "CANCEL"), null)
                .setPositiveButton(l("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                        (dialog, which) -> downloadAndInstall(release, button))
                .show();
    }

    /**
     * Sets the downloading flag and disables retry and the card button before queuing, so neither
     * can be pressed again. The job downloads and verifies on the worker, then hands the file to
     * VerifiedApkInstaller on the main thread.
     */
    private void downloadAndInstall(UpdateManifest.AppRelease release, Button button) {
        if (downloading) return;
        downloading = true; retry.setEnabled(false); button.setEnabled(false);
        button.setText(l("ЗАГРУЗКА И ПРОВЕРКА…", "ЗАВАНТАЖЕННЯ ТА ПЕРЕВІРКА…",
                "DOWNLOADING AND VERIFYING…"));
        worker.execute(() -> {
            try {
                File apk = UpdateClient.downloadAndVerify(this, release);
                main.post(() -> {
                    // Cleared before the lifecycle check, so the flag resets even when the
                    // activity is gone; in that case the downloaded file is deleted and nothing
                    // else runs.
                    downloading = false;
                    if (isDestroyed() || isFinishing()) { UpdateClient.deleteQuietly(apk); return; }
                    // Retry comes back only if no channel result is still pending; otherwise the
                    // last result enables it.
                    retry.setEnabled(pendingChecks == 0); 
                    VerifiedApkInstaller.Outcome outcome = VerifiedApkInstaller.install(
                            this, apk, release, true);
                    // Whether the temporary APK is removed depends on the outcome, as judged by
                    // VerifiedApkInstaller.shouldDeleteTemp.
                    if (VerifiedApkInstaller.shouldDeleteTemp(outcome)) {
                        UpdateClient.deleteQuietly(apk);
                    }
                    // Any outcome other than INSTALLER_OPENED clears the flag, so onResume does
                    // not re-check.
                    refreshAfterInstall = outcome == VerifiedApkInstaller.Outcome.INSTALLER_OPENED;
                    if (outcome == VerifiedApkInstaller.Outcome.FAILURE) {
                        toast(l("Разрешите установку из этого источника и повторите действие.",
                                "Дозволіть встановлення з цього джерела та повторіть дію.",
                                "Allow installs from this source, then try again."));
                    }
                    // The button is re-enabled with the download label whatever the outcome,
                    // including a failure.
                    button.setEnabled(true);
                    button.setText(l("СКАЧАТЬ И УСТАНОВИТЬ", "ЗАВАНТАЖИТИ ТА ВСТАНОВИТИ",
                            "DOWNLOAD AND INSTALL"));
                });
            } catch (Exception error) {
                // Failures from download or verification land here and are shown to the user as a
                // toast with the exception message.
                Log.e("TZ-RTG2-UPDATE", "Download/install failed", error);
                main.post(() -> {
                    // Cleared before the lifecycle check, for the same reason as in the success
                    // path.
                    downloading = false;
                    if (isDestroyed() || isFinishing()) return;
                    retry.setEnabled(pendingChecks == 0); button.setEnabled(true);
                    button.setText(l("ПОВТОРИТЬ", "ПОВТОРИТИ", "RETRY"));
                    toast(l("Обновление заблокировано: ", "Оновлення заблоковано: ",
                            "Update blocked: ") + error.getMessage());
                });
            }
        });
    }

    /**
     * Replaces all content with the error message and a retry button that runs checkUpdates again.
     */
    private void showError(Exception error) {
        progress.setVisibility(View.GONE); content.removeAllViews();
        content.addView(text(l("Не удалось проверить обновления:\n",
                "Не вдалося перевірити оновлення:\n",
                "Unable to check updates:\n") + error.getMessage(), 17, R.color.ctl_text_primary));
        Button again = button(l("ПОВТОРИТЬ", "ПОВТОРИТИ", "RETRY"));
        again.setOnClickListener(x -> checkUpdates());
        content.addView(again);
    }

    /**
     * Converts bytes to binary megabytes with one decimal place; Locale.US keeps the dot, so
     * 1,572,864 bytes gives "1.5 MB".
     */
    private String formatSize(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / 1_048_576d);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    /**
     * Size is in sp; the 1.12 line-spacing multiplier and 8dp vertical padding apply to every text
     * row on the screen.
     */
    private TextView text(String value, int sizeSp, int colorRes) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp);
        view.setTextColor(getColor(colorRes)); view.setLineSpacing(0, 1.12f);
        view.setPadding(0, dp(8), 0, dp(8)); return view;
    }

    /**
     * Buttons are painted unfocused at first and repainted on each focus change, so D-pad focus
     * stays visible.
     */
    private Button button(String label) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setFocusable(true); button.setTextColor(android.graphics.Color.WHITE);
        MenuDialog.paint(button, false);
        button.setOnFocusChangeListener((view, focused) -> MenuDialog.paint(view, focused));
        return button;
    }

    /**
     * Wraps a view in a full-width panel with a 12dp top margin that separates the cards.
     */
    private View panel(View child) {
        LinearLayout panel = column(); panel.setBackgroundColor(getColor(R.color.ctl_panel));
        panel.setPadding(dp(8), dp(7), dp(8), dp(7)); panel.addView(child);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, 0); panel.setLayoutParams(params); return panel;
    }

    /**
     * Converts dp to pixels, rounding to nearest; at density 2.0, dp(46) returns 92.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    /**
     * Arguments are ordered ru, uk, en. The language comes from the resources, so the override
     * from attachBaseContext applies, and any language other than uk or ru gets English.
     */
    private String l(String ru, String uk, String en) {
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }

    /**
     * Long toast, centred at the bottom and raised 40dp.
     */
    private void toast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL,
                0, dp(40));
        toast.show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-checks only when idle; if a check or download is still running, the flag stays set
        // for a later resume.
        if (refreshAfterInstall && pendingChecks == 0 && !downloading) {
            // After the system PackageInstaller resolves, re-check signatures and every version.
            refreshAfterInstall = false;
            checkUpdates();
        }
        // Runs on every resume, including the first one after onCreate, so local modules are
        // rendered twice at startup.
        if (localSlot != null) LocalModules.render(this, localSlot);
    }
    /**
     * shutdownNow interrupts a running fetch or download, and results posted afterwards return
     * early on isDestroyed.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
