/*
 * Stores remote-button bindings in the private "home-remote" preferences. Each slot name has a key
 * code (".key"), an input-device descriptor (".device", where "*" means any device), an action
 * string (".intent") and a passthrough flag. The constructor seeds key codes from a connected
 * remote's known layout on certain devices and profiles, then runs a one-time migration of the
 * custom slot's action. Most lookups branch on RemotePanelActions.profile(): the G11, B21, X11 and
 * patch-wall profiles ignore stored key codes, map key events to slots through their own policy
 * classes, and supply their own default actions. Learning mode records a slot with a 30-second
 * deadline, and capture then writes the pressed key to that slot while unbinding the key from
 * other slots.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;

public final class RemoteBindingStore {
    /**
     * SLOTS and KEYS are parallel arrays: KEYS[i] is the built-in key code for SLOTS[i], and -1
     * marks the last four slots as having none. These values are passed to
     * RemoteProfile.fallbackKey when no key is stored.
     */
    public static final String[] SLOTS = {"favorite", "settings", "custom", "live", "green", "blue", "profile", "patchwall", "prime", "apps", "menu"};
    private static final int[] KEYS = {297, 176, 313, 172, 184, 186, 288, -1, -1, -1, -1};

    private final SharedPreferences prefs;

    public RemoteBindingStore(Context context) {
        prefs = context.getSharedPreferences("home-remote", Context.MODE_PRIVATE);
        // Seeding runs only on the listed devices or profiles. It uses the first input device that
        // RemoteProfile recognizes and stops there, so other remotes are not examined.
        if (Build.DEVICE.equals("HPH") || Build.DEVICE.equals("RMQ")
                || "G2".equals(RemotePanelActions.profile())
                || "GB1".equals(RemotePanelActions.profile())
                || LauncherDeviceRules.dcolor(RemotePanelActions.profile())) for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            int[] layout = device == null ? null
                    : RemoteProfile.keys(device.getVendorId(), device.getProductId());
            if (layout == null) continue;
            // Index 3 of the layout is the live slot. Whether it exists is stored for
            // hasLiveTvButton, and the value is rewritten only when it is missing or differs, on
            // every construction, even for a remote that was already seeded.
            boolean measuredLive = layout[3] >= 0;
            if (!prefs.contains("profile.live-present")
                    || prefs.getBoolean("profile.live-present", true) != measuredLive) {
                prefs.edit().putBoolean("profile.live-present", measuredLive).commit();
            }
            String seedKey = "profile:" + device.getDescriptor();
            // A per-descriptor flag limits seeding to once per remote; the loop still ends at this
            // device.
            if (prefs.getBoolean(seedKey, false)) break;
            SharedPreferences.Editor seed = prefs.edit();
            // Layout index k maps to SLOTS[k], so a layout must not be longer than SLOTS. Whether
            // the slot already has a stored key is passed to shouldSeed, which decides whether to
            // overwrite it.
            for (int k = 0; k < layout.length; k++) {
                if (RemoteProfile.shouldSeed(prefs.contains(SLOTS[k] + ".key"))) {
                    seed.putInt(SLOTS[k] + ".key", layout[k])
                            .putString(SLOTS[k] + ".device",
                                    "GB1".equals(RemotePanelActions.profile())
                                            ? "*" : device.getDescriptor());
                }
            }
            seed.putBoolean(seedKey, true).commit();
            break;
        }
        // The migration runs once, only while the custom slot's key is 288. The profile-recents-v1
        // flag is written whether or not the action changes.
        if (key("custom") == 288 && !prefs.getBoolean("profile-recents-v1", false)) {
            boolean oldDefault = false;
            try {
                // oldDefault is true only when the saved custom action equals the g2svision launch
                // intent under filterEquals and carries no extras. Any parse or lookup failure
                // leaves it false.
                Intent saved = Intent.parseUri(prefs.getString("custom.intent", ""),
                        Intent.URI_INTENT_SCHEME);
                Intent def = launch(context, "info.syvolix.g2svision");
                oldDefault = def != null && def.filterEquals(saved)
                        && (saved.getExtras() == null || saved.getExtras().isEmpty());
            } catch (Exception ignored) {}
            SharedPreferences.Editor migrate = prefs.edit();
            if (RemotePanelPolicy.migrateProfile(key("custom"), prefs.contains("custom.intent"),
                    prefs.getBoolean("custom.passthrough", false), oldDefault)) {
                migrate.putString("custom.intent", "syvolix:recent-apps");
            }
            migrate.putBoolean("profile-recents-v1", true).commit();
        }
    }

    /**
     * Returns -1 for profiles that classify events themselves, and also for names not in SLOTS,
     * such as "favorite.hold". Otherwise it returns the stored key or the profile fallback.
     */
    public int key(String slot) {
        if (g11Profile() || b21Profile()) return -1;
        if (x11Profile()) return -1;
        if (patchWallProfile()) return -1;
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i].equals(slot)) {
            return prefs.getInt(slot + ".key", RemoteProfile.fallbackKey(RemotePanelActions.profile(), KEYS[i]));
        }
        return -1;
    }

    public boolean hasLiveTvButton() {
        return prefs.getBoolean("profile.live-present", true);
    }

    public String device(String slot) {
        return prefs.getString(slot + ".device", "*");
    }

    /**
     * A stored ".intent" always wins over these defaults. The fallback is chosen from the first
     * branch whose profile matches.
     */
    public String action(String slot) {
        if (g11Profile()) return prefs.getString(slot + ".intent", G11RemotePolicy.action(slot));
        if (b21Profile()) return prefs.getString(slot + ".intent", B21RemotePolicy.action(slot));
        if (x11Profile()) return prefs.getString(slot + ".intent",
                X11RemotePolicy.action(slot));
        if (patchWallProfile()) {
            // Example: "patchwall.double" gives recent-apps, and "apps.hold" gives the policy
            // default, or "" when the profile lacks Xiaomi apps support.
            String fallback = slot.equals("apps") || slot.startsWith("apps.")
                    ? (RemoteProfile.supportsXiaomiApps(RemotePanelActions.profile())
                    ? RemotePanelPolicy.defaultAction(slot, RemotePanelActions.profile()) : "") :
                    slot.equals("prime") && "MIBOX9".equals(RemotePanelActions.profile())
                    ? "syvolix:stesh-search" : slot.equals("patchwall")
                    ? "syvolix:quick-settings" : slot.equals("patchwall.double")
                    ? "syvolix:recent-apps" : slot.equals("patchwall.hold") ? "syvolix:info-overlay" : "";
            return prefs.getString(slot + ".intent", fallback);
        }
        // Only dotted gesture slots use these defaults; plain slot names fall through to the
        // general default. Example: "custom.double" gives the system settings URI on dcolor
        // profiles and native-ai on other three-button profiles.
        if (threeButtonProfile() && slot.contains(".")) {
            String fallback = slot.equals("favorite.hold") ? "syvolix:remote-buttons"
                    : slot.equals("settings.double") ? new Intent(Settings.ACTION_SETTINGS).toUri(Intent.URI_INTENT_SCHEME)
                    : slot.equals("settings.hold") || slot.equals("custom.hold") || slot.equals("profile.hold") ? "syvolix:info-overlay"
                    : (slot.equals("custom.double") || slot.equals("profile.double"))
                    ? LauncherDeviceRules.dcolor(RemotePanelActions.profile())
                    ? new Intent(Settings.ACTION_SETTINGS).toUri(Intent.URI_INTENT_SCHEME)
                    : "syvolix:native-ai" : "";
            return prefs.getString(slot + ".intent", fallback);
        }
        // A custom slot bound to key 288 defaults to recent-apps, which matches the migration
        // above.
        String fallback = slot.equals("custom") && key(slot) == 288
                ? "syvolix:recent-apps" : RemotePanelPolicy.defaultAction(slot, RemotePanelActions.profile());
        return prefs.getString(slot + ".intent", fallback);
    }

    public boolean threeButtonProfile() {
        String profile = RemotePanelActions.profile();
        return "X12".equals(profile) || "GB1".equals(profile)
                || LauncherDeviceRules.dcolor(profile);
    }

    public boolean patchWallProfile() {
        return LauncherDeviceRules.xiaomi(RemotePanelActions.profile());
    }

    public boolean x11Profile() {
        return "X11".equals(RemotePanelActions.profile());
    }

    public boolean g11Profile() {
        return "KICKPI_KP3".equals(RemotePanelActions.profile());
    }

    public boolean b21Profile() {
        return "HOMATICS_LITE".equals(RemotePanelActions.profile());
    }

    public boolean hasGestures() {
        return g11Profile() || b21Profile() || x11Profile() || threeButtonProfile()
                || patchWallProfile();
    }

    /**
     * && binds tighter than ||, so each profile's slot list applies only when that profile is
     * active.
     */
    public boolean gestures(String slot) {
        return (g11Profile() || b21Profile()) && B21RemotePolicy.gestures(slot)
                || x11Profile() && (slot.equals("menu") || slot.equals("apps")
                || slot.equals("settings"))
                || patchWallProfile() && (slot.equals("patchwall")
                || (slot.equals("apps") && "MIBOX_S3".equals(RemotePanelActions.profile())))
                || threeButtonProfile() && (slot.equals("favorite") || slot.equals("settings")
                || slot.equals("custom") || slot.equals("profile"));
    }

    public boolean doubles() {
        return prefs.getBoolean("gestures.doubles", true);
    }

    public void setDoubles(boolean enabled) {
        prefs.edit().putBoolean("gestures.doubles", enabled).commit();
    }

    /**
     * Saving an action also clears passthrough, so the stored action is used.
     */
    public void save(String slot, String action) {
        prefs.edit().putString(slot + ".intent", action)
                .putBoolean(slot + ".passthrough", false).commit();
    }

    /**
     * Sets defaults for favorite, settings and custom, but only where defaultAllowed permits given
     * an existing action and the passthrough state. Each slot is committed as it is handled, so a
     * later throw leaves earlier slots saved.
     */
    public void initializeInstallerDefaults(Context context) throws Exception {
        if (LauncherDeviceRules.additionalRemotesOnly(RemotePanelActions.profile())
                || patchWallProfile() || x11Profile() || b21Profile() || g11Profile()) return;
        String[] slots = {"favorite", "settings", "custom"};
        // The launch lookups run up front and return null for a missing app; the check below
        // throws only when that slot actually needs its action.
        Intent[] actions = {launch(context, "ua.tvsearch.app"), new Intent(Settings.ACTION_SETTINGS),
                launch(context, "info.syvolix.g2svision")};
        for (int i = 0; i < slots.length; i++) {
            if (!RemoteMappingPolicy.defaultAllowed(prefs.contains(slots[i] + ".intent"),
                    passthrough(slots[i]))) continue;
            if (threeButtonProfile() && slots[i].equals("settings")) {
                save("settings", "syvolix:quick-settings");
                continue;
            }
            if (("G2".equals(RemotePanelActions.profile())
                    || LauncherDeviceRules.dcolor(RemotePanelActions.profile()))
                    && slots[i].equals("custom")) {
                save("custom", "syvolix:recent-apps");
                continue;
            }
            Intent action = actions[i];
            if (action == null) throw new IllegalStateException(
                    "Default remote app unavailable: " + slots[i]);
            String uri = action.toUri(Intent.URI_INTENT_SCHEME);
            // The result is discarded; only the exception matters, as it keeps an invalid action
            // from being saved.
            RemoteActionValidator.parse(context, uri);
            save(slots[i], uri);
        }
    }

    /**
     * The leanback launch intent is preferred, with the normal launcher intent as a fallback.
     */
    private static Intent launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        return intent != null ? intent
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public boolean passthrough(String slot) {
        // Without a stored flag, only the blue slot with an empty action counts as passthrough.
        return prefs.getBoolean(slot + ".passthrough", slot.equals("blue") && action(slot).isEmpty());
    }

    public void restore(String slot) {
        // Removes the custom action and marks the slot as passthrough, so action() returns the
        // default again.
        prefs.edit().remove(slot + ".intent").putBoolean(slot + ".passthrough", true).commit();
    }

    /**
     * Returns the first slot, in SLOTS order, whose key matches and whose device is "*" or equal
     * to the given one, or "" when none matches.
     */
    public String slot(int key, String device) {
        for (String slot : SLOTS) {
            if (key(slot) == key && (device(slot).equals("*") || device(slot).equals(device))) {
                return slot;
            }
        }
        return "";
    }

    /**
     * The profile-specific branches classify by vendor, product, key code and scan code, and
     * return "" when the event has no device. Other profiles look up the key code.
     */
    public String slot(KeyEvent event, String device) {
        if (g11Profile()) {
            InputDevice source = event.getDevice();
            return source == null ? "" : G11RemotePolicy.slot(source.getVendorId(),
                    source.getProductId(), event.getKeyCode(), event.getScanCode());
        }
        if (b21Profile()) {
            InputDevice source = event.getDevice();
            return source == null ? "" : B21RemotePolicy.slot(source.getVendorId(),
                    source.getProductId(), event.getKeyCode(), event.getScanCode());
        }
        if (x11Profile()) {
            InputDevice source = event.getDevice();
            return source == null ? "" : X11RemotePolicy.slot(source.getVendorId(),
                    source.getProductId(), event.getKeyCode(), event.getScanCode());
        }
        if (patchWallProfile()) {
            InputDevice source = event.getDevice();
            // On MIBOX9 the prime button is checked first, then apps. The last test uses
            // isPatchWall on MIBOX9 and isXiaomiTvPlus on other Xiaomi profiles.
            if (source != null && "MIBOX9".equals(RemotePanelActions.profile()) && RemoteProfile.isXiaomiPrime(
                    source.getVendorId(), source.getProductId(), event.getKeyCode(), event.getScanCode())) {
                return "prime";
            }
            if (source != null && RemoteProfile.supportsXiaomiApps(RemotePanelActions.profile())
                    && RemoteProfile.isXiaomiApps(source.getVendorId(), source.getProductId(),
                    event.getKeyCode(), event.getScanCode())) return "apps";
            return source != null && ("MIBOX9".equals(RemotePanelActions.profile())
                    ? RemoteProfile.isPatchWall(source.getVendorId(), source.getProductId(),
                    event.getKeyCode(), event.getScanCode())
                    : RemoteProfile.isXiaomiTvPlus(source.getVendorId(), source.getProductId(),
                    event.getKeyCode(), event.getScanCode())) ? "patchwall" : "";
        }
        return slot(event.getKeyCode(), device);
    }

    public void learn(String slot) {
        // The deadline uses elapsedRealtime, which is measured from boot.
        prefs.edit().putString("learning", slot)
                .putLong("learning-until", SystemClock.elapsedRealtime() + 30_000).commit();
    }

    public String learning() {
        return SystemClock.elapsedRealtime() < prefs.getLong("learning-until", 0)
                ? prefs.getString("learning", "") : "";
    }

    public void capture(String slot, int key, String device) {
        SharedPreferences.Editor editor = prefs.edit();
        // Any other slot holding the same key on an overlapping device is set to -1, so slot(key,
        // device) resolves to this slot alone. Example: capturing 297 for green while favorite
        // holds 297 on "*" sets favorite.key to -1.
        for (String other : SLOTS) {
            if (!other.equals(slot) && key(other) == key && (device(other).equals("*")
                    || device(other).equals(device))) editor.putInt(other + ".key", -1);
        }
        editor.putInt(slot + ".key", key).putString(slot + ".device", device)
                .remove("learning").remove("learning-until").commit();
    }

    public void cancelLearning() {
        // This uses apply, which writes asynchronously, unlike the commit calls elsewhere.
        prefs.edit().remove("learning").remove("learning-until").apply();
    }
}
