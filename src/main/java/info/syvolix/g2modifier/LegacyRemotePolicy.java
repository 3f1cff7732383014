/*
 * One switch turns each of the five enabled-state constants into a pm subcommand, which
 * LegacyRemoteMigration.restore places before "--user 0" and the package name.
 */
package info.syvolix.g2modifier;

import android.content.pm.PackageManager;

/** The pm verb that puts a package back into a saved PackageManager.COMPONENT_ENABLED_STATE_*. */
final class LegacyRemotePolicy {
    static String packageCommand(int enabledState) {
        switch (enabledState) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT: return "default-state";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: return "enable";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: return "disable";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER: return "disable-user";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED: return "disable-until-used";
            // Any other value throws before restore runs its shell command, so restore's "active"
            // record stays set.
            default: throw new IllegalArgumentException("Unknown enabled state " + enabledState);
        }
    }
}
