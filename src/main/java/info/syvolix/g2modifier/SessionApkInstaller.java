/*
 * Checks a downloaded update APK against its release manifest, copies it into a PackageInstaller
 * session on a background thread, and commits that session with a broadcast back to this same
 * receiver. The static ACTIVE flag allows one installation at a time: install sets it, and it is
 * cleared on a staging failure or when onReceive handles a final status. A private preferences
 * entry keyed by session id marks sessions made here, so onReceive ignores any other session. On a
 * pending-user-action status the system confirmation screen is started and the flag stays set
 * until the next status arrives.
 */
package info.syvolix.g2modifier;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/** Installs verified update APKs through a PackageInstaller session and handles its status broadcasts. */
public final class SessionApkInstaller extends BroadcastReceiver {
    private static final String ACTION = "info.syvolix.home.INSTALL_STATUS";
    private static final String PREFS = "home-install-session";
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    static void install(Context caller, File apk, final UpdateManifest.AppRelease release) {
        // compareAndSet makes the check and the set one atomic step, so two concurrent callers
        // cannot both proceed.
        if (!ACTIVE.compareAndSet(false, true)) throw new IllegalStateException("Installer busy");
        // The worker thread and the PendingIntent can outlive the caller, so they hold the
        // application context instead.
        final Context context = caller.getApplicationContext();
        new Thread(() -> {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // -1 means no session exists yet, so the catch block abandons a session only after
            // createSession has returned.
            int id = -1;
            try {
                // The file is hashed here and again while it is copied, so a change made before
                // staging or during the copy is caught.
                if (!release.sha256.equals(UpdateClient.sha256(apk)))
                    throw new SecurityException("APK changed before staging");
                UpdateClient.verifyApk(context, apk, release);
                PackageInstaller.SessionParams param = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                param.setAppPackageName(release.packageName);
                param.setSize(release.size);
                param.setOriginatingUri(Uri.parse(release.url));
                // From API 31 on, the user must confirm, which makes onReceive see
                // STATUS_PENDING_USER_ACTION first.
                if (Build.VERSION.SDK_INT >= 31)
                    param.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                if (Build.VERSION.SDK_INT >= 33)
                    param.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
                id = installer.createSession(param);
                try (PackageInstaller.Session session = installer.openSession(id);
                     InputStream input = new FileInputStream(apk)) {
                    try (OutputStream output = session.openWrite("base.apk", 0, release.size)) {
                        // Hash the bytes as they are staged so the session content matches the manifest.
                        byte[] block = new byte[65536];
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        long copied = 0, read;
                        while ((read = input.read(block)) != -1) {
                            copied += read;
                            // The size is checked per block, so an oversized file stops early:
                            // with a size of 100000 and 65536-byte blocks, it fails when copied
                            // reaches 131072.
                            if (copied > release.size) throw new SecurityException("APK size changed");
                            output.write(block, 0, (int) read);
                            digest.update(block, 0, (int) read);
                        }
                        // fsync flushes the staged bytes to storage before they are verified and
                        // committed.
                        session.fsync(output);
                        // The loop only guards against growth, so an exact length check is still
                        // needed to reject a short file.
                        if (copied != release.size || !release.sha256.equals(UpdateClient.toHex(digest.digest())))
                            throw new SecurityException("Staged APK mismatch");
                    }
                    UpdateClient.deleteQuietly(apk);
                    HomeUpdateRecovery.capture(context, release);
                    // commit() writes synchronously, so the marker exists before any status
                    // broadcast; without it onReceive would drop the result and ACTIVE would stay
                    // set.
                    if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean("session-" + id, true).commit())
                        throw new IllegalStateException("Unable to save installer session");
                    Intent result = new Intent(context, SessionApkInstaller.class).setAction(ACTION);
                    // From API 31 on, the intent must be mutable because the installer adds the
                    // status extras to it.
                    int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    // The session id serves as the request code, giving each session its own
                    // PendingIntent.
                    session.commit(PendingIntent.getBroadcast(context, id, result,
                            PendingIntent.FLAG_UPDATE_CURRENT | mutable).getIntentSender());
                }
            } catch (Exception error) {
                UpdateClient.deleteQuietly(apk);
                if (id >= 0) {
                    try {
                        installer.abandonSession(id);
                    } catch (Exception ignored) {
                    }
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().remove("session-" + id).apply();
                }
                // The flag is cleared here only on failure; after a commit it stays set until
                // onReceive.
                ACTIVE.set(false);
                Log.e("TZ-HOME-UPDATE", "Session installation failed", error);
                // This code runs on the worker thread, so the Toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        "SYVOLIX: " + error.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "home-package-session").start();
    }

    @Override public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Drops broadcasts with another action, no session id, or no saved marker.
        if (!ACTION.equals(intent.getAction()) || id < 0
                || !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("session-" + id, false)) return;
        // A missing status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // A receiver context has no activity task, so NEW_TASK is required; the return
                    // keeps the marker and flag for the status that follows.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (RuntimeException error) {
                    Log.e("TZ-HOME-UPDATE", "Cannot show system confirmation", error);
                }
            }
            // If no confirmation screen can be shown, the session is abandoned and the shared
            // cleanup below runs.
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(id);
            } catch (RuntimeException ignored) {
            }
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove("session-" + id).apply();
        ACTIVE.set(false);
        Log.i("TZ-HOME-UPDATE", "Package session " + id + " status=" + status);
        // A pending status whose confirmation failed also reaches this point, so it is reported as
        // well.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "SYVOLIX: "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                    Toast.LENGTH_LONG).show();
        }
    }
}
