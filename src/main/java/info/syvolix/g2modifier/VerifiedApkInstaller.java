/*
 * Final check before handing a staged APK to the system installer. install hashes the file and
 * verifies it against the release, then combines that result with the user's confirmation and the
 * unknown-sources permission in decide. Only READY opens the session installer. The pure helpers
 * let the order of the rules and the temp-file cleanup be tested on their own.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/** Applies the single APK trust boundary immediately before the system installer. */
final class VerifiedApkInstaller {
    enum Decision {REJECT_UNVERIFIED, NEED_CONFIRMATION, NEED_PERMISSION, READY}
    enum Outcome {INSTALLER_OPENED, SUCCESS, FAILURE}

    private VerifiedApkInstaller() {}

    /**
     * Checks run in a fixed order: verification first, then confirmation, then permission, so an
     * unverified APK is rejected before any prompt.
     */
    static Decision decide(
            boolean cryptographicallyVerified,
            boolean userConfirmed,
            boolean unknownSourceAllowed
    ) {
        if (!cryptographicallyVerified) return Decision.REJECT_UNVERIFIED;
        if (!userConfirmed) return Decision.NEED_CONFIRMATION;
        if (!unknownSourceAllowed) return Decision.NEED_PERMISSION;
        return Decision.READY;
    }

    /**
     * Only final outcomes allow deletion. INSTALLER_OPENED keeps the staged file.
     */
    static boolean shouldDeleteTemp(Outcome outcome) {
        return outcome == Outcome.SUCCESS || outcome == Outcome.FAILURE;
    }

    static boolean isCryptographicallyVerified(
            String expectedHash,
            String actualHash,
            boolean signedApkMatches
    ) {
        // All three must hold, and a missing expected hash never verifies.
        return expectedHash != null && expectedHash.equals(actualHash) && signedApkMatches;
    }

    static Outcome install(
            Activity activity,
            File stagedApk,
            UpdateManifest.AppRelease release,
            boolean userConfirmed
    ) {
        // These defaults keep the APK unverified when the file is missing or any step throws.
        String actualHash = "";
        boolean signedPackageVerified = false;
        try {
            if (stagedApk != null && stagedApk.isFile()) {
                actualHash = UpdateClient.sha256(stagedApk);
                UpdateClient.verifyApk(activity, stagedApk, release);
                // Reached only if both calls above returned without throwing.
                signedPackageVerified = true;
            }
        } catch (Exception error) {
            Log.w("TZ-RTG2-UPDATE", "Installer boundary rejected APK", error);
        }

        Decision decision = decide(
                isCryptographicallyVerified(release.sha256, actualHash, signedPackageVerified),
                userConfirmed, activity.getPackageManager().canRequestPackageInstalls());
        // Opens this package's unknown-sources settings page, but still reports FAILURE. install
        // must be called again once the permission is granted.
        if (decision == Decision.NEED_PERMISSION) {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return Outcome.FAILURE;
        }
        // Covers REJECT_UNVERIFIED and NEED_CONFIRMATION.
        if (decision != Decision.READY) return Outcome.FAILURE;

        try {
            SessionApkInstaller.install(activity, stagedApk, release);
            return Outcome.INSTALLER_OPENED;
        } catch (Exception error) {
            Log.w("TZ-RTG2-UPDATE", "System installer failed", error);
            return Outcome.FAILURE;
        }
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /** The ADB fallback requires all three conditions. */
    static boolean canUseAdbFallback(boolean hasKey, boolean hasShell, boolean optedIn) {
        return hasKey && hasShell && optedIn;
    }
}
