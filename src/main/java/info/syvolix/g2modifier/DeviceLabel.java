/*
 * Maps a device profile code to a readable product label; current() applies the mapping to the
 * running profile and Build.MODEL.
 */
package info.syvolix.g2modifier;

import android.os.Build;

public final class DeviceLabel {
    private DeviceLabel() {
    }

    public static String current() {
        return forProfile(RemotePanelActions.profile(), Build.MODEL);
    }

    /**
     * profile must be non-null, because a switch on a null String throws NullPointerException. An
     * unknown profile falls back to the model, or to "Android TV" when the model is null or blank.
     * So ("ABC", " ") gives "Android TV" and ("ABC", "Box") gives "Box".
     */
    public static String forProfile(String profile, String model) {
        return switch (profile) {
            case "G2" -> "RockTek G2";
            case "G2S" -> "RockTek G2S / NEXON X14";
            case "GX1" -> "RockTek GX1";
            case "GB1" -> "RockTek GB1";
            case "GD1" -> "Dcolor GD1";
            case "GD2" -> "Dcolor GD2";
            case "X11" -> "NEXON X11";
            case "X12" -> "NEXON X12 / GT1";
            case "MITV_STICK14" -> "Xiaomi Mi TV Stick \u00b7 Android 14";
            case "MIBOX9" -> "Xiaomi Mi Box \u00b7 Android 9";
            case "MIBOX14" -> "Xiaomi MiTV-AFKR0";
            case "TOX1" -> "TOX1";
            case "TOX3" -> "TOX3 \u00b7 Android 11";
            case "G2_NEXT" -> "RockTek G2 Next";
            case "UGOOS_AM6" -> "Ugoos AM6";
            case "UGOOS_X3" -> "Ugoos X3 \u00b7 Android TV 9";
            case "KICKPI_KP3" -> "KICKPI KP3";
            case "MIBOX_S3" -> "Xiaomi TV Box S 3rd Gen";
            case "TANIX_W2" -> "Tanix W2";
            case "MECOOL_KM6" -> "MECOOL KM6";
            case "UGOOS_SK1" -> "Ugoos SK1";
            case "AM9_PRO" -> "Ugoos AM9 Pro";
            case "UGOOS_X2_CUBE" -> "Ugoos X2 Cube";
            case "X98_S500" -> "X98 S500";
            // The model "G1" and the model "KP1" each get their own label; any other model gets
            // this profile's default label.
            case "HOMATICS_LITE" -> "G1".equals(model) ? "KINHANK G1"
                    : "KP1".equals(model) ? "KICKPI KP1" : "Homatics Box R Lite 4K";
            default -> model == null || model.trim().isEmpty() ? "Android TV" : model;
        };
    }
}
