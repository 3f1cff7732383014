/*
 * Decides whether this build may run device setup and whether a factory home screen is present,
 * using the profile that LauncherDeviceRules derives from Build fields. isTrusted combines the
 * package name, a non-empty profile, the debuggable flag and a SHA-256 check of the signing
 * certificate, which hasExpectedCertificate computes with toHex.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class DeviceGuard {
    private static final String EXPECTED_PACKAGE = "info.syvolix.home";
    private static final String EXPECTED_CERT_SHA256 =
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
    private static final String EXPECTED_MODEL = "RT-G2";
    private static final String EXPECTED_DEVICE = "YYJ";
    private static final String EXPECTED_PRODUCT = "SEI804RT";

    private DeviceGuard() {}

    public static String profile() {
        return LauncherDeviceRules.profile(Build.BRAND, Build.MODEL, Build.PRODUCT,
                Build.DEVICE, Build.VERSION.SDK_INT, Build.FINGERPRINT);
    }

    /**
     * For any profile other than "X98_S500" this returns true. For that profile, the selected
     * flattened component must match a system-installed default home activity. A null or
     * unparseable selection becomes null, matches nothing and returns false.
     */
    public static boolean factoryHomeAvailable(Context context, String selected) {
        if (!"X98_S500".equals(profile())) return true;
        ComponentName configured = selected == null ? null :
                ComponentName.unflattenFromString(selected);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Only a system-installed home activity counts as the factory home
        for (ResolveInfo match : context.getPackageManager().queryIntentActivities(home,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            android.content.pm.ActivityInfo activity = match.activityInfo;
            if (activity != null && (activity.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    new ComponentName(activity.packageName, activity.name).equals(configured))
                return true;
        }
        return false;
    }

    public static boolean isKinhankG1() {
        return LauncherDeviceRules.isKinhankG1(Build.BRAND, Build.MODEL, Build.PRODUCT,
                Build.DEVICE, Build.VERSION.SDK_INT, Build.FINGERPRINT);
    }

    /**
     * Because && binds tighter than ||, the package must be "info.syvolix.home" and the profile
     * non-empty. After that, either a debuggable build while isKinhankG1() is false, or a matching
     * certificate, is enough.
     */
    public static boolean isTrusted(Context context) {
        return EXPECTED_PACKAGE.equals(context.getPackageName()) && !profile().isEmpty() &&
                (!isKinhankG1() &&
                        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                        hasExpectedCertificate(context));
    }

    /**
     * Requires exactly one signer. It is taken from the APK contents signers when several signers
     * are reported, and otherwise from the signing certificate history. Any exception, including a
     * missing package, gives false.
     */
    private static boolean hasExpectedCertificate(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return false;
            android.content.pm.Signature[] signers = info.signingInfo.hasMultipleSigners() ?
                    info.signingInfo.getApkContentsSigners() :
                    info.signingInfo.getSigningCertificateHistory();
            if (signers == null || signers.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signers[0].toByteArray());
            return EXPECTED_CERT_SHA256.equals(toHex(digest));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two uppercase digits, so the bytes {0x0A, -1}
     * give "0AFF".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.US, "%02X", b & 0xff));
        return out.toString();
    }
}
