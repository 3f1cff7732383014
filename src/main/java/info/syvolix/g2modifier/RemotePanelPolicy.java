/*
 * Names the built-in "syvolix:" action targets and per-device-profile rules: the default action of
 * each slot, which targets gesture menus offer, and how to strip the Vision service from the
 * enabled-services list.
 */
package info.syvolix.g2modifier;

import java.util.ArrayList;

final class RemotePanelPolicy {
    static final String APPS = "syvolix:all-apps";
    static final String INFO = "syvolix:info-overlay";
    static final String NATIVE_AI = "syvolix:native-ai";
    static final String POWER = "syvolix:power-menu";
    static final String STESH_APP = "syvolix:stesh-app";
    static final String STESH_SEARCH = "syvolix:stesh-search";
    static final String BUTTONS = "syvolix:remote-buttons";
    static final String PLAYER = "syvolix:player";
    static final String QUICK = "syvolix:quick-settings";
    static final String RECENTS = "syvolix:recent-apps";
    static final String VISION =
            "info.syvolix.g2svision/info.syvolix.g2svision.MoviePanelKeysService";

    /**
     * Device-specific rules come first, e.g. MIBOX_S3 "apps.double" gives APPS before the generic
     * green and profile rules; "" means no default, which opens the button picker.
     */
    static String defaultAction(String slot, String device) {
        if ("MITV_STICK14".equals(device) && "apps".equals(slot)) return STESH_APP;
        if ("G2".equals(device) && "blue".equals(slot))
            return STESH_SEARCH;
        if ("MIBOX_S3".equals(device)) {
            if ("apps".equals(slot) || "apps.hold".equals(slot)) return STESH_APP;
            if ("apps.double".equals(slot)) return APPS;
        }
        if ("green".equals(slot)) return QUICK;
        if ("profile".equals(slot)) return RECENTS;
        if ("blue".equals(slot) && nativePictureProfile(device)) return NATIVE_AI;
        return "";
    }

    static boolean nativePictureProfile(String device) {
        return "GX1".equals(device) || "X12".equals(device) || "GB1".equals(device);
    }

    /**
     * GB1 uses "display", the other native profiles "display_item".
     */
    static String nativePicturePath(String device) {
        return "GB1".equals(device) ? "display" : "display_item";
    }

    /**
     * Only X11 and MIBOX_S3 get extra launcher targets; NATIVE_AI is offered only on
     * native-picture profiles.
     */
    static String[] gestureTargets(String device) {
        if ("X11".equals(device))
            return new String[] { STESH_APP, STESH_SEARCH, APPS, QUICK, RECENTS,
                    X11RemotePolicy.action("settings.double"), INFO,
                    BUTTONS, POWER, PLAYER };
        if ("MIBOX_S3".equals(device))
            return new String[] { STESH_APP, APPS, QUICK, RECENTS, INFO, BUTTONS, POWER, PLAYER };
        return nativePictureProfile(device)
                ? new String[] { QUICK, RECENTS, NATIVE_AI, INFO, BUTTONS, POWER, PLAYER }
                : new String[] { QUICK, RECENTS, INFO, BUTTONS, POWER, PLAYER };
    }

    /**
     * Null or the literal "null" counts as empty, and both the full and short component names are
     * removed. Example: "a:info.syvolix.g2svision/.MoviePanelKeysService:b" becomes "a:b".
     */
    static String withoutVision(String stored) {
        ArrayList<String> kept = new ArrayList<>();
        String value = stored == null || "null".equals(stored) ? "" : stored;
        for (String item : value.split(":"))
            if (!item.isEmpty() && !item.equals(VISION)
                    && !item.equals("info.syvolix.g2svision/.MoviePanelKeysService"))
                kept.add(item);
        return String.join(":", kept);
    }

    static boolean migrateProfile(int customKey, boolean hasAction, boolean passthrough,
            boolean oldDefault) {
        // Only migrates a custom button on key 288 that is not passed through, and only when it
        // has no saved action or still has the old default.
        return customKey == 288 && !passthrough && (!hasAction || oldDefault);
    }
}
