/*
 * Drives a self-update from staging to recovery. With the remote's accessibility service enabled,
 * the test copies an APK into the cache and builds an AppRelease from that file's own size,
 * SHA-256 and signer digest, then hands it to SessionApkInstaller.install. It finds the session id
 * through the "home-install-session" preferences and looks up the installer's status PendingIntent
 * with FLAG_NO_CREATE. It fires a STATUS_PENDING_USER_ACTION result through that PendingIntent and
 * checks that the confirmation intent is started. Finally it reproduces the package replacement
 * and checks that MY_PACKAGE_REPLACED writes REMOTE back into enabled_accessibility_services.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import info.syvolix.ApkShadows;
import info.syvolix.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home's own update: staged in a PackageInstaller session, confirmed by the user, remote service back on after the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkShadows.DataSource.class, ApkShadows.Signers.class})
public class SessionApkInstallerTest {
    // REMOTE is the component string UpdateRecoveryPolicy.HOME. It is enabled before the install
    // and must be present again after the replacement broadcast.
    private static final String REMOTE = UpdateRecoveryPolicy.HOME;

    @Test public void selfUpdateIsConfirmedByTheUserAndKeepsTheRemoteService() throws Exception {
        StandIn.box();
        StandIn.adbd();
        StandIn.servers();
        Application app = RuntimeEnvironment.getApplication();
        // The service starts enabled, with accessibility_enabled set to 1, so the final assertion
        // compares against the state that existed before the update.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", REMOTE);
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        // The stand-in feed's Home 1.1.0 (version 100), as downloaded; the release lists its signer.
        File apk = new File(app.getCacheDir(), "home.apk");
        Files.copy(new File("target/stubs/apk/home.apk").toPath(), apk.toPath());
        PackageInfo parsed = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The signer pin is the hex SHA-256 of the first content signer's certificate bytes, the
        // same kind of digest the release's signer field carries, so this APK's signer matches its
        // own release.
        String signer = UpdateClient.toHex(MessageDigest.getInstance("SHA-256").digest(parsed.signingInfo.getApkContentsSigners()[0].toByteArray()));
        // Version 100, the sha256 and the length are all taken from the copied file, so the
        // release describes this APK exactly; the changelog map is empty.
        UpdateManifest.AppRelease release = new UpdateManifest.AppRelease("home", "info.syvolix.home", 100, "1.1.0",
                "https://updates.example/home-app/downloads/home-1.1.0.apk", UpdateClient.sha256(apk), signer, apk.length(), Map.of());

        SessionApkInstaller.install(app, apk, release);
        // The session is recorded right before it is committed with its status PendingIntent.
        android.content.SharedPreferences sessions = app.getSharedPreferences("home-install-session", 0);
        // The session record appears asynchronously, so the test polls until the preferences hold
        // a key.
        RecentAppsActivityTest.until(() -> !sessions.getAll().isEmpty());
        // Keys have the form "session-<id>", so stripping the prefix gives the PackageInstaller
        // session id; for example "session-7" gives 7. Only the first key is read, so a single
        // session is expected.
        int id = Integer.parseInt(sessions.getAll().keySet().iterator().next().substring("session-".length()));
        Intent result = new Intent(app, SessionApkInstaller.class).setAction("info.syvolix.home.INSTALL_STATUS");
        // FLAG_NO_CREATE returns null until a broadcast PendingIntent with this request code,
        // component and action exists, so the poll waits for the commit. The Intent has to match
        // the installer's for the lookup to find it.
        RecentAppsActivityTest.until(() -> PendingIntent.getBroadcast(app, id, result, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        PendingIntent status = PendingIntent.getBroadcast(app, id, result, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Android's installer asks the user to confirm: the receiver shows its confirmation screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sending the status PendingIntent with fill-in extras plays the installer callback: a
        // pending-user-action status carrying the nested intent that the receiver must start.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling the main looper delivers the broadcast before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // The user confirmed; Android replaced the package and turned its accessibility service off.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("info.syvolix.home").setLongVersionCode(100);
        // The version code is now 100 and both accessibility settings are cleared, which is the
        // state the replacement leaves behind.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "");
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 0);
        // The broadcast is restricted to this package. After the looper idles, the replacement
        // receiver must have re-enabled REMOTE.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(REMOTE, Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services"));
    }
}
