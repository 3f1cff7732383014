/*
 * Either opens the separately installed Player module or downloads and installs it. destination
 * sends callers straight to the module's Leanback launcher when canOpen accepts the installed
 * package, and to this screen otherwise. While the activity is visible, a package broadcast
 * receiver and onResume both call refresh, which sets the button and status text. Installing runs
 * in order: the unknown-sources permission, a download on a single worker thread, then
 * installation back on the UI thread. The downloading flag blocks repeat installs and keeps
 * refresh from overwriting progress text.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Explains the separate Player module and hands off to its Leanback launcher.
 */
public final class PlayerModuleActivity extends Activity {
    private static final String SITE = "https://vendor.example/player/";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reacts only to broadcasts whose package: URI names the Player package, such as its install,
     * removal or change.
     */
    private final BroadcastReceiver packageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null
                    && release.packageName.equals(intent.getData().getSchemeSpecificPart())) {
                refresh();
            }
        }
    };
    private Button action;
    private TextView status;
    private UpdateManifest.AppRelease release;
    private boolean downloading;

    /**
     * For package "a.b" the component is "a.b.Main".
     */
    static Intent libraryIntent(String packageName) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(packageName, packageName + ".Main");
    }

    /**
     * Requires both that the installed package is signed by the certificate whose SHA-256 hex
     * string is in the release, and that its launcher activity resolves. A missing package or a
     * wrong signer gives false.
     */
    private static boolean canOpen(Context context, UpdateManifest.AppRelease release) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSigningCertificate(release.packageName,
                new Signature(release.signerSha256).toByteArray(),
                PackageManager.CERT_INPUT_SHA256)
                && libraryIntent(release.packageName)
                .resolveActivityInfo(packageManager, 0) != null;
    }

    public static Intent destination(Context context) {
        UpdateManifest.AppRelease release = ModuleCatalog.require(context, "player").release;
        return canOpen(context, release)
                ? libraryIntent(release.packageName)
                : new Intent(context, PlayerModuleActivity.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Only a stored uk, en or ru choice overrides the locale; any other value, including none,
        // keeps the system configuration. It must run before super.attachBaseContext so this
        // activity's resources use it.
        String language = base.getSharedPreferences("home-language", MODE_PRIVATE)
                .getString("language", "");
        if ("uk".equals(language) || "en".equals(language) || "ru".equals(language)) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        release = ModuleCatalog.require(this, "player").release;
        setContentView(R.layout.ctl_player_module);
        action = findViewById(R.id.ctl_player_action);
        status = findViewById(R.id.ctl_player_status);
        // Opens the module when possible and falls back to refresh if the launch fails; otherwise
        // it starts an install unless a download is already running.
        action.setOnClickListener(view -> {
            if (canOpen(this, release)) {
                try {
                    startActivity(libraryIntent(release.packageName));
                } catch (ActivityNotFoundException e) {
                    refresh();
                }
            } else if (!downloading) {
                requestInstall();
            }
        });
        Button site = findViewById(R.id.ctl_player_site);
        site.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)));
            } catch (ActivityNotFoundException e) {
                // Shows the address as text when no app can open it.
                status.setText(SITE);
            }
        });
        for (Button button : new Button[]{action, site}) {
            MenuDialog.paint(button, false);
            button.setOnFocusChangeListener(MenuDialog::paint);
        }
        action.requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // API 33 and later take an explicit export flag; the receiver is unregistered again in
        // onStop.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(packageChanged, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(packageChanged, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(packageChanged);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        // Returns early while downloading so the progress status stays visible.
        if (downloading) return;
        boolean installed = UpdateClient.installedVersionCode(this,
                release.packageName) > 0L;
        boolean ready = installed && canOpen(this, release);
        // There are three outcomes. Not installed: button enabled with install text and the
        // description. Installed and openable: enabled with open text and the installed version.
        // Installed but rejected by canOpen: button disabled and the unavailable text.
        action.setEnabled(ready || !installed);
        action.setText(installed
                ? getString(R.string.ctl_player_open)
                : getString(R.string.ctl_player_install, release.versionName));
        status.setText(ready
                ? getString(R.string.ctl_player_installed, UpdateClient.installedVersionName(
                this, release.packageName))
                : getString(installed
                ? R.string.ctl_player_unavailable
                : R.string.ctl_player_description));
    }

    private void requestInstall() {
        // Without install permission, sends the user to this app's unknown-sources settings with
        // request code 1, and onActivityResult resumes from there.
        if (!getPackageManager().canRequestPackageInstalls()) {
            try {
                startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), 1);
            } catch (ActivityNotFoundException e) {
                status.setText(R.string.ctl_player_permission);
            }
            return;
        }
        download();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Downloads only if permission is now granted, nothing is downloading and the module is
        // still absent, so returning from settings without a grant does nothing.
        if (request == 1
                && getPackageManager().canRequestPackageInstalls()
                && !downloading
                && UpdateClient.installedVersionCode(this, release.packageName) == 0L) {
            download();
        }
    }

    private void download() {
        // Set before the worker starts so taps and refresh calls during the download are ignored.
        downloading = true;
        action.setEnabled(false);
        status.setText(R.string.ctl_player_downloading);
        worker.execute(() -> {
            try {
                File file = UpdateClient.downloadAndVerify(this, release);
                runOnUiThread(() -> {
                    downloading = false;
                    // The file is deleted instead of installed when the screen is closing by the
                    // time the download completes.
                    if (isFinishing() || isDestroyed()) {
                        UpdateClient.deleteQuietly(file);
                        return;
                    }
                    try {
                        VerifiedApkInstaller.Outcome outcome = VerifiedApkInstaller.install(
                                this, file, release, true);
                        // Whether the temporary APK is kept depends on the install outcome.
                        // refresh runs after downloading is cleared, and a FAILURE outcome then
                        // replaces its status text.
                        if (VerifiedApkInstaller.shouldDeleteTemp(outcome)) {
                            UpdateClient.deleteQuietly(file);
                        }
                        refresh();
                        if (outcome == VerifiedApkInstaller.Outcome.FAILURE) {
                            status.setText(R.string.ctl_player_failed);
                        }
                    } catch (RuntimeException e) {
                        UpdateClient.deleteQuietly(file);
                        showFailure(e);
                    }
                });
            } catch (Exception e) {
                // Download or verification errors, including an interrupt from shutdownNow, report
                // failure on the UI thread.
                runOnUiThread(() -> showFailure(e));
            }
        });
    }

    private void showFailure(Exception e) {
        Log.w("TZ-PLAYER-MODULE", "Player installation failed", e);
        // Cleared before refresh, which would otherwise return early; the UI is only touched while
        // the activity is alive.
        downloading = false;
        if (!isFinishing() && !isDestroyed()) {
            refresh();
            status.setText(R.string.ctl_player_failed);
        }
    }
}
