/*
 * Deletes updater downloads and, after a reboot, stale staged installer APKs. cleanOnce runs at
 * most once per process. It clears matching downloads from the external files and cache "updates"
 * directories. It then compares the boot count stored in preferences with the current global boot
 * count, and clears the legacy "apk" cache only when the stored boot is earlier. prepareAsset runs
 * that cleanup first and then stores the current boot, so a newly staged asset survives until the
 * next reboot. Only regular files with recognised names are deleted; links and subdirectories are
 * left alone.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.regex.Pattern;

/**
 * One-shot cleanup of the updater's downloads. Staged installer assets are removed
 * on the first run after a reboot.
 */
public final class UpdaterStorage {
    /**
     * Matches names such as "home-12.apk" or "vision-3-<uuid>.apk": a known prefix, a positive
     * number with no leading zero, and an optional lowercase hyphenated UUID.
     */
    private static final Pattern DOWNLOAD = Pattern.compile(
            "(?:home|modifier|stesh|vision)-[1-9][0-9]*"
                    + "(?:-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})?\\.apk");
    /**
     * Set before any cleanup work, so a failed attempt is not retried within the same process.
     */
    private static boolean cleaned;

    private UpdaterStorage() {}

    public static synchronized void cleanOnce(Context context) {
        if (cleaned) return;
        cleaned = true;
        try {
            cleanDirectory(context.getExternalFilesDir("updates"), false);
            cleanDirectory(new File(context.getCacheDir(), "updates"), false);

            int boot = bootCount(context);
            SharedPreferences preferences = context.getSharedPreferences(
                    "home-installer-cache", Context.MODE_PRIVATE);
            // -1 means no boot has been recorded yet.
            int previous = preferences.getInt("assetBoot", -1);
            // For example, a stored 5 with a current 6 cleans the cache, while a stored -1 or an
            // equal count keeps it.
            if (previousBoot(previous, boot)) {
                // Assets staged during an earlier boot are stale.
                cleanDirectory(new File(context.getCacheDir(), "apk"), true);
            }
            // The write is skipped when the value is unchanged. An unavailable count (-1) is
            // stored as -1, which previousBoot treats as no record.
            if (previous != boot) {
                preferences.edit().putInt("assetBoot", boot).commit();
            }
        } catch (RuntimeException error) {
            Log.w("TZ-HOME-UPDATE", "Unable to finish installer cache cleanup", error);
        }
    }

    /**
     * Runs before a new verified asset is staged and records the current boot as the
     * owner of the installer cache.
     */
    static void prepareAsset(Context context) throws IOException {
        cleanOnce(context);
        int boot = bootCount(context);
        // commit() writes synchronously and returns false on failure, and that failure becomes an
        // IOException here.
        if (!context.getSharedPreferences("home-installer-cache",
                Context.MODE_PRIVATE).edit()
                .putInt("assetBoot", boot).commit()) {
            throw new IOException("Cannot record installer cache ownership");
        }
    }

    /**
     * A negative stored value means no record. A current value of -1 (count unavailable) is never
     * greater, so nothing is treated as stale.
     */
    static boolean previousBoot(int recorded, int current) {
        return recorded >= 0 && recorded < current;
    }

    private static int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * legacyRoot selects the fixed legacy file names; otherwise names must match DOWNLOAD.
     */
    static void cleanDirectory(File dir, boolean legacyRoot) {
        // listFiles returns null when dir is missing, not a directory or unreadable, and the
        // method then does nothing.
        if (dir == null || Files.isSymbolicLink(dir.toPath())) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            boolean managed = legacyRoot
                    ? name.equals("STESH.apk")
                    || name.equals("Subscriptions_v1.0.7.apk")
                    || name.equals("TV_Boxes_v1.0.1.apk")
                    : DOWNLOAD.matcher(name).matches();
            // NOFOLLOW_LINKS makes symlinks fail this test, so only real files are deleted.
            if (managed && Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                UpdateClient.deleteQuietly(child);
            }
        }
    }
}
