/*
 * Maps keys from one remote, identified by vendor and product ID, to button slots, and maps slot
 * gestures to launcher action strings.
 */
package info.syvolix.g2modifier;

import android.view.KeyEvent;

final class X11RemotePolicy {
    /**
     * A slot needs both a matching key code and a matching scan code; three slots accept two key
     * codes each. Any other key or device gives the empty string.
     */
    static String slot(int vendorId, int productId, int keyCode, int scanCode) {
        if (vendorId != 7514 || productId != 49281) return "";
        if (keyCode == KeyEvent.KEYCODE_MENU && scanCode == 127) return "menu";
        if ((keyCode == 319 || keyCode == 139) && scanCode == 67) return "apps";
        if ((keyCode == 321 || keyCode == 141) && scanCode == 240) return "live";
        if ((keyCode == 318 || keyCode == 140) && scanCode == 62) {
            return "settings";
        }
        return "";
    }

    /**
     * Names are a slot with an optional .double or .hold suffix; null, live and any unlisted
     * combination give the empty string.
     */
    static String action(String action) {
        if (action == null) return "";
        return switch (action) {
            case "menu" -> "syvolix:quick-settings";
            case "menu.double" -> "syvolix:recent-apps";
            case "menu.hold" -> "syvolix:info-overlay";
            case "apps", "apps.hold" -> "syvolix:stesh-app";
            case "apps.double" -> "syvolix:all-apps";
            case "settings.double" -> "intent:#Intent;action=info.syvolix.g2svision.TOGGLE_PANEL;component=info.syvolix.g2svision/.MoviePanelEntryActivity;end";
            case "settings", "settings.hold" -> "intent:#Intent;action=android.settings.SETTINGS;end";
            default -> "";
        };
    }

    static boolean visible(String slot) {
        return slot.equals("menu") || slot.equals("apps") || slot.equals("live") ||
                slot.equals("settings");
    }
}
