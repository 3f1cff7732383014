/*
 * Static lookup rules for remote controls: whether a vendor/product pair is a model's native
 * remote, which four key codes such a remote maps to, whether a key keeps a fallback, and which
 * key/scan combinations the is-predicates recognise. For the shared model list, nativeDevice
 * relies on keys, so a pair that keys does not know is not native there.
 */
package info.syvolix.g2modifier;

public final class RemoteProfile {

    private RemoteProfile() {}

    /**
     * Branches are tried in order and the first matching model decides. KICKPI_KP3 and
     * HOMATICS_LITE defer wholly to their policy classes, and a model no branch names returns
     * false.
     */
    public static boolean nativeDevice(String model, int vendor, int product) {
        if ("KICKPI_KP3".equals(model)) return G11RemotePolicy.device(vendor, product);
        if ("HOMATICS_LITE".equals(model)) return B21RemotePolicy.device(vendor, product);
        if (LauncherDeviceRules.xiaomi(model)) return vendor == 0x2717 && product == 0x32B9;
        if ("X11".equals(model)) return vendor == 0x1D5A && product == 0xC081;
        return switch (model) {
            case "G2", "G2S", "GX1", "GD1", "GD2", "GB1", "X12", "G2_NEXT" -> keys(vendor, product) != null;
            default -> false;
        };
    }

    public static boolean supportsXiaomiApps(String model) {
        return "MIBOX_S3".equals(model) || "MITV_STICK14".equals(model);
    }

    /**
     * Only vendor 0x957 has tables. Each hit returns a new four-slot array where -1 marks an
     * unused slot, e.g. product 0x0A gives {172, 176, 174, -1}. Products 0x05, 0x0F and 0x24 share
     * one table, and any other pair gives null.
     */
    public static int[] keys(int vendor, int product) {
        if (vendor != 0x957) return null;
        if (product == 0x0A) return new int[]{172, 176, 174, -1};
        if (product == 0x08) return new int[]{193, 200, 174, -1};
        if (product == 0x05) return new int[]{172, 83, 288, -1};
        if (product == 0x01) return new int[]{172, 83, 178, 297};
        if (product == 0x4C) return new int[]{172, 83, 313, 297};
        if (product == 0x0F || product == 0x24) return new int[]{172, 83, 288, -1};
        return null;
    }

    /**
     * -1 means no fallback. It is returned for models matching additionalRemotesOnly or dcolor,
     * and on G2 for every key except 184 and 186: G2 with 184 keeps 184, while G2 with 100 gives
     * -1.
     */
    public static int fallbackKey(String model, int key) {
        return LauncherDeviceRules.additionalRemotesOnly(model) || LauncherDeviceRules.dcolor(model)
                || ("G2".equals(model) && key != 184 && key != 186)
                ? -1
                : key;
    }

    /**
     * Uses the same vendor/product pair as the xiaomi branch of nativeDevice. It shares scan code
     * 0x96 with isXiaomiTvPlus and keyCode 0 with isXiaomiPrime, so both codes must match.
     */
    public static boolean isPatchWall(int vendor, int product, int keyCode, int scanCode) {
        return vendor == 0x2717 && product == 0x32B9 && keyCode == 0 && scanCode == 0x96;
    }

    public static boolean isXiaomiApps(int vendor, int product, int keyCode, int scanCode) {
        return vendor == 0x2717 && product == 0x32B9 && keyCode == 284 && scanCode == 0xD8;
    }

    public static boolean isXiaomiPrime(int vendor, int product, int keyCode, int scanCode) {
        return vendor == 0x2717 && product == 0x32B9 && keyCode == 0 && scanCode == 0xCF;
    }

    public static boolean isXiaomiTvPlus(int vendor, int product, int keyCode, int scanCode) {
        return vendor == 0x2717 && product == 0x32B9 && keyCode == 192 && scanCode == 0x96;
    }

    /**
     * True when the slot has no stored key yet.
     */
    public static boolean shouldSeed(boolean slotHasKey) {
        return !slotHasKey;
    }
}
