/*
 * Maps key events from one specific remote, identified by vendor and product id, to named button
 * slots, and maps slot names to action strings.
 */
package info.syvolix.g2modifier;

/** B21 remote profile: button slots and the actions bound to them. */
public final class B21RemotePolicy {
    private B21RemotePolicy() {}

    public static String slot(int vid, int pid, int keyCode, int scanCode) {
        // Events from any other device yield the empty slot. Within the device, a slot needs both
        // the key code and the scan code to match.
        if (!device(vid, pid)) return "";
        if (keyCode == 0xac && scanCode == 362) return "favorite";
        if (keyCode == 0xb0 && scanCode == 384) return "settings";
        if (keyCode == 0xae && scanCode == 156) return "custom";
        if (keyCode == 0x1402 && scanCode == 229) return "apps";
        return "";
    }

    public static boolean visible(String slot) {
        return slot.equals("favorite") || slot.equals("settings")
                || slot.equals("custom") || slot.equals("apps");
    }

    /**
     * Only the settings slot takes gestures; its variants appear in action as settings.double and
     * settings.hold.
     */
    public static boolean gestures(String slot) { return slot.equals("settings"); }

    public static String action(String slot) {
        switch (slot) {
            case "favorite": return "syvolix:stesh-app";
            case "settings": return "syvolix:quick-settings";
            case "settings.double": return "intent:#Intent;action=android.settings.SETTINGS;end";
            case "settings.hold": return "syvolix:info-overlay";
            case "custom": return "syvolix:recent-apps";
            case "apps": return "syvolix:all-apps";
            // Unknown slots, including the empty one, map to an empty action.
            default: return "";
        }
    }

    public static boolean device(int vid, int pid) { return vid == 0x957 && pid == 0x6; }
}
