/*
 * Runs the activation that gives remote-control ownership to this app, runs the matching
 * restoration, and reports progress as a Bundle. start checks permissions and local ADB on a
 * background thread before calling activateOwnership. activateLocal runs the same ownership work
 * synchronously after an action the caller supplies. Both paths and restoreRemotes share one
 * RemoteSetupGate: each activation takes a generation from begin() and applies its changes through
 * run() under that generation. The static state and detail strings carry progress from these paths
 * to status().
 */
package info.syvolix.g2modifier;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DesktopSetup {
    /**
     * One thread runs queued setup jobs one at a time, in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds "idle", "running", "ready" or "error", the values set in this class; it is volatile
     * because the worker writes it and other threads read it.
     */
    private static volatile String state = "idle";
    private static volatile String detail = "";
    private static final RemoteSetupGate transactions = new RemoteSetupGate();

    private DesktopSetup() {}

    /**
     * The method is synchronized, so the running check and the switch to "running" happen
     * together. A call made while a job runs only returns the current status and queues nothing.
     */
    public static synchronized Bundle start(Context context) {
        if ("running".equals(state)) return status(context);
        Context app = context.getApplicationContext();
        int generation = transactions.begin();
        state = "running";
        boolean needsAdb = LauncherDeviceRules.adbPort(RemotePanelActions.profile()) > 0;
        detail = needsAdb ? "Confirm Android debugging on the TV if prompted" :
                "Checking control permissions";
        worker.execute(() -> {
            try {
                // If any of these checks fails, the exception reaches the catch below and becomes
                // the "error" state with its message as detail.
                if (!DeviceGuard.isTrusted(app) ||
                        app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                        !Settings.canDrawOverlays(app)) throw new IllegalStateException("Required permissions missing");
                if (needsAdb) {
                    LocalAdbShell.Result account = LocalAdbShell.authorize(app);
                    // The authorize output must contain the text "uid=2000" as well as succeed;
                    // otherwise that output is copied into the error detail shown by status().
                    if (!account.ok() || !account.output.contains("uid=2000"))
                        throw new IllegalStateException("Authorize local ADB on TV; " + account.output);
                }
                transactions.run(generation, () -> activateOwnership(app));
            } catch (Exception thrown) {
                // The error is also recorded through the gate under this job's generation.
                // Anything the gate throws is dropped, because no caller waits on this background
                // job.
                try {
                    transactions.run(generation, () -> {
                        detail = thrown.getClass().getSimpleName() + ": " + thrown.getMessage();
                        state = "error";
                    });
                } catch (Exception ignored) {}
            }
        });
        return status(context);
    }

    /**
     * Runs the given action first, then the ownership work under a new generation. A false result
     * from the gate is raised as CancellationException. Every failure is recorded as "error" and
     * then rethrown unchanged.
     */
    static void activateLocal(Context context, RemoteSetupGate.Action activation) throws Exception {
        int generation = transactions.begin();
        try {
            activation.run();
            if (!transactions.run(generation, () -> activateOwnership(context)))
                throw new CancellationException("Activation cancelled by restoration");
        } catch (Exception failure) {
            try {
                transactions.run(generation, () -> {
                    detail = failure.getClass().getSimpleName() + ": " + failure.getMessage();
                    state = "error";
                });
            } catch (Exception ignored) {}
            throw failure;
        }
    }

    /**
     * "activated" is committed only after every migration and setup step succeeds. commit() writes
     * synchronously and reports success, so a failed write stops before the overlay service starts
     * and before "ready" is set. The ADB check is read again from the profile here.
     */
    private static void activateOwnership(Context context) throws Exception {
        boolean needsAdb = LauncherDeviceRules.adbPort(RemotePanelActions.profile()) > 0;
        if (needsAdb) stopLegacyListeners(context);
        new RemoteBindingStore(context).initializeInstallerDefaults(context);
        X11LegacyMigration.suspend(context);
        X11AppBundleMigration.run(context, false);
        X11Runtime.migrate(context);
        X11RemoteSetup.run(context, false);
        LegacyRemoteMigration.suspend(context);
        if (!context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                .putBoolean("activated", true).commit())
            throw new IllegalStateException("Cannot save control activation");
        context.startForegroundService(new android.content.Intent(context, InfoOverlayService.class));
        detail = needsAdb ? "Local ADB and control activated" : "Control activated";
        state = "ready";
    }

    /**
     * Each listed package that is installed (version code above zero) must have exactly one APK
     * signer whose SHA-256 fingerprint matches. A missing or different signer aborts with
     * SecurityException before any force-stop.
     */
    private static void stopLegacyListeners(Context context) throws Exception {
        for (String pkg : new String[]{"info.syvolix.g2modifier", "info.syvolix.steshmodifier"}) {
            if (UpdateClient.installedVersionCode(context, pkg) <= 0) continue;
            PackageInfo legacy = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signers = legacy.signingInfo == null ? null : legacy.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length != 1) throw new SecurityException("Legacy signer missing");
            // Only stop a legacy package signed with the expected certificate
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte is masked to 0..255 and written as two uppercase hex digits, so -1 becomes
            // "FF".
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
            if (!"A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E".contentEquals(hex))
                throw new SecurityException("Legacy signer mismatch");
            // Under the X11 profile no shell command runs; a result with code 0 and empty output
            // is used instead.
            LocalAdbShell.Result result = "X11".equals(RemotePanelActions.profile()) ?
                    new LocalAdbShell.Result(0, "") :
                    LocalAdbShell.run(context, "am force-stop --user 0 " + pkg);
            if (!result.ok()) throw new IllegalStateException("Legacy listener could not stop");
        }
    }

    /**
     * Every step runs inside the gate's restore(), and any failure is rethrown as
     * IllegalStateException with the cause attached. A profile that neither restores native
     * remotes nor is "G2" or "X11" returns with nothing changed.
     */
    public static void restoreRemotes(Context context) {
        if (LauncherDeviceRules.restoresNativeRemotes(RemotePanelActions.profile())) {
            try {
                transactions.restore(() -> {
                    if (!context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                            .putBoolean("activated", false).commit())
                        throw new IllegalStateException("Could not release AM9 remote control");
                    context.stopService(new android.content.Intent(context, InfoOverlayService.class));
                    CompanionService.stopAccess(context);
                    state = "idle";
                    detail = "Stock remote ownership restored";
                });
            } catch (Exception failure) {
                throw new IllegalStateException("Remote restoration failed", failure);
            }
            return;
        }
        if (!"G2".equals(RemotePanelActions.profile()) &&
                !"X11".equals(RemotePanelActions.profile())) return;
        try {
            transactions.restore(() -> {
                // Only "X11" clears the flag, stops the overlay and reruns remote setup and the
                // app-bundle migration with true, where activation passed false. "G2" goes
                // straight to the legacy restores.
                if ("X11".equals(RemotePanelActions.profile())) {
                    if (!context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                            .putBoolean("activated", false).commit())
                        throw new IllegalStateException("Cannot release X11 control");
                    context.stopService(new android.content.Intent(context,
                            InfoOverlayService.class));
                    X11Runtime.restore(context);
                    X11RemoteSetup.run(context, true);
                    X11AppBundleMigration.run(context, true);
                }
                LegacyRemoteMigration.restore(context);
                X11LegacyMigration.restore(context);
                state = "idle";
                detail = "Stock remote ownership restored";
            });
        } catch (Exception failure) {
            throw new IllegalStateException("Remote restoration failed", failure);
        }
    }

    /**
     * A stored "ready" is reported as "starting" until the overlay service is alive and, on
     * profiles with an ADB port, the key watcher is connected. For example, on an ADB profile with
     * the service alive but the watcher disconnected, the state reads "starting".
     */
    public static Bundle status(Context context) {
        Bundle result = new Bundle();
        result.putString("xcpeBoot", context.getSharedPreferences("home-control",
                Context.MODE_PRIVATE).getString("xcpeBootResult", "pending"));
        boolean connected = InfoOverlayService.alive &&
                (LauncherDeviceRules.adbPort(RemotePanelActions.profile()) <= 0 ||
                        LocalAdbKeyWatcher.connected);
        result.putString("state", "ready".equals(state) && !connected ? "starting" : state);
        result.putBoolean("service", InfoOverlayService.alive);
        result.putBoolean("remoteBound", RemoteKeysService.connected);
        result.putBoolean("watcher", LocalAdbKeyWatcher.connected);
        result.putBoolean("xiaomiVoiceWatcher", XiaomiVoiceWatcher.connected);
        result.putBoolean("nativeBlue", RemotePanelActions.ownsNativeBlue(context));
        result.putString("detail", detail);
        result.putBoolean("overlay", OverlayUpdateRecovery.ownPermission(context));
        result.putBoolean("activated", context.getSharedPreferences("home-control",
                Context.MODE_PRIVATE).getBoolean("activated", false));
        return result;
    }
}
