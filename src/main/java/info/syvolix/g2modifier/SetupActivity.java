/*
 * Setup screen that, on a device DeviceGuard accepts, either shows PC-installer instructions (when
 * the profile has no ADB port) or offers buttons to open developer settings, activate, install
 * bundled components and check status. Each button action runs as a Job on one background thread
 * through run, which disables every button, saves the resulting text under the preference key
 * "last", and re-enables the buttons on the UI thread. Activation grants this package
 * secure-settings and overlay rights through a local ADB shell. Installation requires those rights
 * first, then copies each allowed, outdated APK from assets, checks its hash and signer, and
 * installs it through the shell.
 */
package info.syvolix.g2modifier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SetupActivity extends Activity {
    /**
     * Unit of work for run; its returned text becomes the status message, and a thrown exception
     * is turned into a localized error line instead.
     */
    private interface Job { String go() throws Exception; }
    /**
     * A single thread, so button jobs run strictly one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Filled by add; run disables and re-enables all of them together.
     */
    private final List<Button> buttons = new ArrayList<>();
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Closes at once on a device DeviceGuard does not accept, before any view is built.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(48, 24, 48, 32);
        root.setBackgroundColor(Color.rgb(7, 17, 31)); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText("SYVOLIX Home · Setup"); title.setTextSize(27); title.setTextColor(Color.WHITE); root.addView(title);
        TextView body = new TextView(this);
        // A negative ADB port for the profile means no on-box activation: only the installer text
        // and a status report are shown, with no buttons, and onCreate returns early.
        if (LauncherDeviceRules.adbPort(DeviceGuard.profile()) < 0) {
            body.setText(l("Для установки компонентов и восстановления штатного экрана подключите Tanix W2 по USB к ПК и откройте установщик SYVOLIX Home.", "Для встановлення компонентів і відновлення штатного екрана підключіть Tanix W2 через USB до ПК і відкрийте інсталятор SYVOLIX Home.", "To install components or restore the factory home screen, connect Tanix W2 to your PC by USB and open the SYVOLIX Home installer."));
            body.setTextSize(17); body.setTextColor(Color.LTGRAY); root.addView(body);
            status = new TextView(this); status.setTextColor(Color.WHITE); status.setText(check()); root.addView(status); return;
        }
        body.setText(l("""
                1. Включите режим разработчика и отладку USB/по сети.
                2. Нажмите «Активировать» и подтвердите запрос Android «Разрешить отладку» с отметкой «Всегда разрешать». Затем повторите активацию, если потребуется.
                3. Установите компоненты. Все действия выполняются на боксе без компьютера. Текущие данные приложений сохраняются.""",
            """
                1. Увімкніть режим розробника та налагодження USB/мережею.
                2. Натисніть «Активувати» та підтвердьте запит Android «Дозволити налагодження» з позначкою «Завжди дозволяти». За потреби повторіть активацію.
                3. Встановіть компоненти. Комп'ютер не потрібен; дані застосунків зберігаються.""",
            """
                1. Enable developer options and USB/network debugging.
                2. Select Activate and accept Android's debugging prompt with Always allow; retry activation if needed.
                3. Install components. Everything runs on the box without a computer; existing app data is preserved."""));
        body.setTextSize(17); body.setTextColor(Color.LTGRAY); root.addView(body);
        add(root, l("НАСТРОЙКИ РАЗРАБОТЧИКА", "НАЛАШТУВАННЯ РОЗРОБНИКА", "DEVELOPER SETTINGS"), () -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
            catch (Exception ignored) { startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)); }
        });
        add(root, l("АКТИВИРОВАТЬ", "АКТИВУВАТИ", "ACTIVATE"), () -> run(this::activate));
        add(root, l("УСТАНОВИТЬ / ОБНОВИТЬ КОМПОНЕНТЫ", "ВСТАНОВИТИ / ОНОВИТИ КОМПОНЕНТИ", "INSTALL / UPDATE COMPONENTS"), () -> run(this::installComponents));
        add(root, l("ПРОВЕРИТЬ СОСТОЯНИЕ", "ПЕРЕВІРИТИ СТАН", "CHECK STATUS"), () -> run(this::check));
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(16);
        // Shows the message saved by the previous job, so the last result survives the activity
        // being recreated; it is empty before any job has run.
        status.setTextIsSelectable(true); root.addView(status); status.setText(getPreferences(MODE_PRIVATE).getString("last", ""));
    }

    /**
     * Locks every button and shows a working label on the UI thread, then hands the job to the
     * worker thread.
     */
    private void run(Job job) {
        for (Button b : buttons) b.setEnabled(false);
        status.setText(l("Выполняется…", "Виконується…", "Working…"));
        worker.execute(() -> {
            // Any exception becomes the message, so the buttons are re-enabled even when a job
            // fails.
            String message; try { message = job.go(); } catch (Exception error) { message = l("Ошибка: ", "Помилка: ", "Error: ") + error.getMessage(); }
            // The message is saved before it is shown, so onCreate can restore it later.
            getPreferences(MODE_PRIVATE).edit().putString("last", message).apply(); Log.i("TZ-G2-SETUP", message);
            // Views may only be touched on the UI thread; shown is a separate final copy because
            // message is assigned in two places and cannot be captured by the lambda.
            String shown = message; runOnUiThread(() -> { status.setText(shown); for (Button b : buttons) b.setEnabled(true); });
        });
    }
    private void add(LinearLayout root, String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setOnClickListener(v -> action.run()); root.addView(b); buttons.add(b);
    }

    private String activate() throws Exception {
        // authorizeControl is passed in as the step for activateLocal to use; the status report is
        // built only if activateLocal returns, and any exception goes back to run as an error.
        DesktopSetup.activateLocal(this, this::authorizeControl);
        return l("АКТИВИРОВАНО\n", "АКТИВОВАНО\n", "ACTIVATED\n") + check();
    }

    /**
     * Requires the local shell to run as uid 2000 before granting anything, then grants
     * WRITE_SECURE_SETTINGS and the overlay and install-packages app-ops in one && chain, so one
     * failing step skips the rest.
     */
    private void authorizeControl() throws Exception {
        if (!DeviceGuard.isTrusted(this)) throw new SecurityException("Unsupported device");
        LocalAdbShell.Result identity = LocalAdbShell.run(this, "id");
        if (!identity.ok() || !identity.output.contains("uid=2000")) throw new IOException("Local ADB: " + identity.output);
        String pkg = getPackageName();
        LocalAdbShell.Result granted = LocalAdbShell.run(this, "pm grant " + pkg
                + " android.permission.WRITE_SECURE_SETTINGS && appops set " + pkg
                + " SYSTEM_ALERT_WINDOW allow && appops set " + pkg
                + " REQUEST_INSTALL_PACKAGES allow");
        if (!granted.ok()) throw new IOException(granted.output);
        // Permissions are read back instead of trusting the shell exit code; the check text is
        // used only in the error message.
        String observed = check();
        if (!ready()) throw new IOException("Permissions readback failed: " + observed);
    }

    /**
     * True only when ComponentPolicy accepts the combination of device trust, the secure-settings
     * permission and the overlay permission; installComponents refuses to run without it.
     */
    private boolean ready() {
        return ComponentPolicy.ready(DeviceGuard.isTrusted(this),
                checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED,
                Settings.canDrawOverlays(this));
    }

    /**
     * Failures while listing components are appended as text rather than thrown, so check never
     * fails the job that calls it.
     */
    private String check() {
        StringBuilder out = new StringBuilder("Model: ").append(Build.MODEL).append("\nProfile: ")
                .append(Build.PRODUCT).append('/').append(Build.DEVICE)
                .append("\nSecure settings: ").append(checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED)
                .append("\nOverlay: ").append(Settings.canDrawOverlays(this));
        try {
            for (JSONObject component : components()) {
                String installed = UpdateClient.installedVersionName(this, component.getString("packageName"));
                out.append('\n').append(component.getString("label")).append(": ").append(installed);
            }
        } catch (Exception error) { out.append('\n').append(error); }
        return out.toString();
    }

    /**
     * Reads the whole components.json asset into memory, parses it as a JSON array, and keeps, in
     * file order, only the entries ComponentPolicy allows for the current profile.
     */
    private List<JSONObject> components() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = getAssets().open("components.json")) {
            byte[] buffer = new byte[4096]; int n;
            while ((n = input.read(buffer)) != -1) bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
        List<JSONObject> allowed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject component = array.getJSONObject(i);
            if (ComponentPolicy.allowed(RemotePanelActions.profile(), component.getString("packageName")))
                allowed.add(component);
        }
        return allowed;
    }

    /**
     * Handles allowed components in order and throws on the first failure, leaving later
     * components untouched; results already appended for earlier ones are lost with the exception.
     */
    private String installComponents() throws Exception {
        if (!ready()) throw new IOException(l("Сначала активируйте модификатор", "Спочатку активуйте модифікатор", "Activate Modifier first"));
        StringBuilder result = new StringBuilder();
        for (JSONObject component : components()) {
            String pkg = component.getString("packageName");
            int version = component.getInt("versionCode");
            long installed = UpdateClient.installedVersionCode(this, pkg);
            // A positive installed code means the package is present; its signer is checked even
            // when the install will be skipped, so a package signed by another key stops the whole
            // run.
            if (installed > 0) verifyInstalledSigner(pkg, component.getString("signerSha256"));
            if (!ComponentPolicy.needsInstall(installed, version)) {
                result.append(component.getString("label")).append(": current/newer\n"); continue;
            }
            // Null when external app storage is unavailable, which is reported instead of writing
            // anywhere else.
            File dir = getExternalFilesDir("components");
            if (dir == null) throw new IOException("Storage unavailable");
            dir.mkdirs();
            File target = new File(dir, component.getString("file"));
            try (InputStream input = getAssets().open("payload/rtg2/apps/" + component.getString("file"));
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                // Forces the copy to disk before it is hashed and installed.
                output.getFD().sync();
            }
            // Wraps the bundled entry as a release record so UpdateClient.verifyApk can check the
            // file against its expected hash, signer and size; the size is the copied file's own
            // length.
            UpdateManifest.AppRelease release = new UpdateManifest.AppRelease("bundled", pkg, version,
                    component.getString("versionName"), "", component.getString("sha256"),
                    component.getString("signerSha256"), target.length(), Collections.emptyMap());
            if (!UpdateClient.sha256(target).equals(release.sha256)) throw new SecurityException("Component hash mismatch");
            UpdateClient.verifyApk(this, target, release);
            // Stage the APK where the shell user can read it, install it, and always remove the staged copy.
            String stagedPath = "/data/local/tmp/tz-g2-" + component.getString("file");
            // result=$? keeps pm install's status across the rm, and the final test makes the
            // shell's exit status reflect the install rather than the cleanup.
            LocalAdbShell.Result outcome = LocalAdbShell.run(this, "cp '" + target.getAbsolutePath()
                    + "' '" + stagedPath + "' && pm install --user 0 -r '" + stagedPath
                    + "'; result=$?; rm -f '" + stagedPath + "'; test $result -eq 0");
            // The app-storage copy is deleted whether or not the install succeeded.
            target.delete();
            // Success needs both a zero exit status and pm's "Success" text in the output.
            if (!outcome.ok() || !outcome.output.contains("Success")) throw new IOException(component.getString("label") + ": " + outcome.output);
            // Reads the version back so a install that reports success but leaves another version
            // is caught.
            if (UpdateClient.installedVersionCode(this, pkg) != version)
                throw new IOException("Installed version readback failed: " + pkg);
            result.append(component.getString("label")).append(": installed ")
                    .append(component.getString("versionName")).append('\n');
        }
        // Home-only profiles stop here without touching the vision package.
        if (LauncherDeviceRules.homeOnly(RemotePanelActions.profile())) return result + check();
        // The vision package must carry this exact signer digest before it is given
        // secure-settings and overlay rights.
        verifyInstalledSigner("info.syvolix.g2svision",
                "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E");
        LocalAdbShell.Result visionGrant = LocalAdbShell.run(this, "pm grant info.syvolix.g2svision android.permission.WRITE_SECURE_SETTINGS && appops set info.syvolix.g2svision SYSTEM_ALERT_WINDOW allow");
        if (!visionGrant.ok()) throw new IOException(visionGrant.output);
        return result + check();
    }

    /**
     * Throws unless the package has exactly one current signer whose certificate SHA-256, written
     * as 64 uppercase hex characters, equals expected; a digest byte 0x0a, for example, becomes
     * "0A".
     */
    private void verifyInstalledSigner(String pkg, String expected) throws Exception {
        PackageInfo installed = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signing = installed.signingInfo;
        Signature[] signers = signing == null ? null : signing.getApkContentsSigners();
        if (signers == null || signers.length != 1) throw new SecurityException("Installed signer unavailable: " + pkg);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        StringBuilder actual = new StringBuilder(); for (byte b : digest) actual.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        if (!expected.equals(actual.toString())) throw new SecurityException("Installed signer mismatch: " + pkg);
    }

    /**
     * Chooses Russian or Ukrainian text by the default locale's language and falls back to English
     * for any other language.
     */
    private String l(String ru, String uk, String en) {
        String lang = Locale.getDefault().getLanguage();
        return lang.equals("ru") ? ru : lang.equals("uk") ? uk : en;
    }
}
