/*
 * Opens a TV settings screen for a Settings action by trying three intents in turn: a
 * profile-specific activity, the bare action, then the general settings screen. Each candidate is
 * turned into an intent: URI and checked by RemoteActionValidator.parse. available and open both
 * stop at the first candidate that passes.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

final class Gd1Settings {
    // device-specific activity first, then the plain action, then the generic settings screen
    private static Intent[] candidates(String action) {
        boolean g2 = "G2".equals(RemotePanelActions.profile());
        if (!g2 && !"GD1".equals(RemotePanelActions.profile())) {
            // Thrown outside the callers' try blocks, so available and open propagate it instead
            // of falling back.
            throw new IllegalStateException("Unverified Android TV profile");
        }
        String primary;
        switch (action) {
            case Settings.ACTION_WIFI_SETTINGS:
                primary = "com.android.tv.settings/.connectivity.NetworkActivity";
                break;
            case Settings.ACTION_BLUETOOTH_SETTINGS:
                // Only the Bluetooth screen differs between the two profiles.
                primary = g2
                        ? "com.android.tv.settings/.sei.accessories.AccessoriesActivity"
                        : "com.android.tv.settings/.accessories.AccessoryActivity";
                break;
            case Settings.ACTION_DISPLAY_SETTINGS:
                primary = "com.android.tv.settings/.device.displaysound.DisplaySoundActivity";
                break;
            case Settings.ACTION_SOUND_SETTINGS:
                primary = "com.droidlogic.tv.settings/.SoundActivity";
                break;
            case Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS:
                primary = "com.android.tv.settings/.device.apps.AppsActivity";
                break;
            default:
                // Unknown actions still carry their own action string but aim at the main settings
                // activity.
                primary = "com.android.tv.settings/.MainSettings";
                break;
        }
        return new Intent[]{
                new Intent(action).setComponent(ComponentName.unflattenFromString(primary)),
                new Intent(action),
                new Intent(Settings.ACTION_SETTINGS)
        };
    }

    static boolean available(Context context, String action) {
        for (Intent intent : candidates(action)) {
            try {
                RemoteActionValidator.parse(context, intent.toUri(Intent.URI_INTENT_SCHEME));
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    static void open(Context context, String action) throws Exception {
        Exception last = null;
        for (Intent intent : candidates(action)) {
            try {
                Intent parsed = RemoteActionValidator.parse(context, intent.toUri(Intent.URI_INTENT_SCHEME));
                // The parsed intent is started, not the candidate itself.
                context.startActivity(parsed.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (Exception error) {
                last = error;
            }
        }
        // Reached only after all three candidates failed, so last holds the third one's error.
        throw last;
    }
}
