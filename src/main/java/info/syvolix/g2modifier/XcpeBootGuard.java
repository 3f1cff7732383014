/*
 * At boot, checks every package listed in the bundled xcpe-rules.tsv and removes it for user 0
 * only when its APK's SHA-256 matches a listed hash. The removal runs through local ADB as a
 * guarded shell chain that checks the user, path and hash again before uninstalling with data
 * kept. Each package adds a readable summary to parts and a "<state> pkg" entry to states. The
 * joined summary is stored in the home-control preferences and logged, and the states go to
 * AntivirusScan.recordBoot. Outside user 0 it returns without recording anything.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class XcpeBootGuard {
    static void check(Context context) {
        List<String> parts = new ArrayList<>();
        List<String> states = new ArrayList<>();
        // The boot count is -1 when the setting is absent.
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        try {
            // This return is inside the try, so the preference write and recordBoot are skipped as
            // well.
            if (!android.os.Process.myUserHandle().equals(UserHandle.getUserHandleForUid(0))) return;
            Set<String> packages = new HashSet<>();
            Set<String> hashes = new HashSet<>();
            rules(context, packages, hashes);
            for (String pkg : packages) {
                String state = apply(context, pkg, hashes, parts);
                if (state != null) states.add(state);
            }
        } catch (Exception guarded) {
            // A failure in reading the rules records a single incomplete entry, alongside any
            // summaries already collected.
            parts.add("check incomplete (" + guarded.getClass().getSimpleName() + ")");
            states.add("incomplete XCPE");
        }
        // For example, "boot=7 · a.b: removed for user 0; c.d: unrecognized APK, left unchanged".
        String result = "boot=" + boot + " · " + (parts.isEmpty() ? "no listed XCPE packages found" : TextUtils.join("; ", parts));
        context.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit().putString("xcpeBootResult", result).apply();
        Log.i("TZ-XCPE", result);
        AntivirusScan.recordBoot(context, boot, states);
    }

    /** Reads the bundled rules; AntivirusScan's manual scan reads them here too. */
    static void rules(Context context, Set<String> packages, Set<String> hashes) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("xcpe-rules.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // substring(8) drops the eight characters of "package\t", and substring(7) drops
                // "sha256\t". Other lines are ignored, and the sets merge duplicates.
                if (line.startsWith("package\t")) packages.add(line.substring(8));
                if (line.startsWith("sha256\t")) hashes.add(line.substring(7));
            }
        }
    }

    /**
     * Applies the rules to one listed package, adding its summary to parts. Returns "<state> pkg",
     * or null when the package is not on the box.
     */
    static String apply(Context context, String pkg, Set<String> hashes, List<String> parts) {
        try {
            // MATCH_UNINSTALLED_PACKAGES finds a package that was uninstalled for this user with
            // its data kept, which is what the FLAG_INSTALLED test detects.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if ((info.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                parts.add(pkg + ": already removed for user 0");
                return "inactive " + pkg;
            }
            String src = info.sourceDir;
            // Only the base APK at sourceDir is hashed, and the lowercase hex must match a rule
            // line exactly.
            String digest = sha256(src);
            if (!hashes.contains(digest)) {
                parts.add(pkg + ": unrecognized APK, left unchanged");
                return "unknown " + pkg;
            }
            LocalAdbShell.Result result = LocalAdbShell.run(context, removalCommand(pkg, src, digest));
            // A failure of any check in the shell chain gives a nonzero result, which is reported
            // below as "check incomplete (IllegalStateException)".
            if (!result.ok()) throw new IllegalStateException("local ADB or signature check failed");
            try {
                // Without the uninstalled-packages flag, a NameNotFoundException here confirms
                // that the package is gone for this user.
                context.getPackageManager().getApplicationInfo(pkg, 0);
                parts.add(pkg + ": removal unconfirmed");
                return "active " + pkg;
            } catch (PackageManager.NameNotFoundException end) {
                parts.add(pkg + ": removed for user 0");
                return "removed " + pkg;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        } catch (Exception guarded) {
            parts.add(pkg + ": check incomplete (" + guarded.getClass().getSimpleName() + ")");
            return "incomplete " + pkg;
        }
    }

    static String removalCommand(String packageName, String path, String sha) {
        // These patterns keep quotes, spaces and shell metacharacters out of the text that is
        // pasted into single quotes below. The package needs at least two dotted segments, the
        // path must be absolute and end in .apk, and the hash must be 64 lowercase hex characters.
        if (!packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+") || path == null || !path.matches("/[a-zA-Z0-9_./+=@~-]+\\.apk") || path.contains("/../") || !sha.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid package identity");
        }
        // Each step runs only if the previous one succeeds. grep -Fxq needs a whole-line literal
        // match of the path, and ${digest%% *} keeps only the hash field of the sha256sum output
        // before comparing it.
        return "[ \"$(am get-current-user)\" = 0 ] && pm path --user 0 " + packageName + " | grep -Fxq 'package:" + path + "' && digest=$(sha256sum '" + path + "') && [ \"${digest%% *}\" = '" + sha + "' ] && pm uninstall -k --user 0 " + packageName;
    }

    static String sha256(String file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536]; int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
        }
        StringBuilder text = new StringBuilder(64);
        // Masking with 0xff prevents sign extension, so each byte yields two lowercase hex digits,
        // giving 64 characters that fit removalCommand's check.
        for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }
}
