package info.syvolix.g2modifier;

/** The pm verb that puts a package back into a saved PackageManager.COMPONENT_ENABLED_STATE_*. */
final class LegacyRemotePolicy {
    static String packageCommand(int enabledState) {
        switch (enabledState) {
            case 0: return "default-state";
            case 1: return "enable";
            case 2: return "disable";
            case 3: return "disable-user";
            case 4: return "disable-until-used";
            default: throw new IllegalArgumentException("Unknown enabled state " + enabledState);
        }
    }
}
