/*
 * Pure rules for optional components. The vision package is barred only on home-only profiles. An
 * install is needed when the installed version code is below the required one. A component is
 * ready only when all three checks hold.
 */
package info.syvolix.g2modifier;

final class ComponentPolicy {
    static boolean allowed(String profile, String packageName) {
        return !LauncherDeviceRules.homeOnly(profile) || !"info.syvolix.g2svision".equals(packageName);
    }

    static boolean needsInstall(long installedVersionCode, long requiredVersionCode) {
        return installedVersionCode < requiredVersionCode;
    }

    static boolean ready(boolean packageInstalled, boolean signatureTrusted,
            boolean exactInstalledHash) {
        return packageInstalled && signatureTrusted && exactInstalledHash;
    }
}
