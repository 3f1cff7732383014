/*
 * Device actions for volume, HDMI-CEC volume control and animation speed, plus a text audit of
 * device and accessibility state. The action methods return a LocalAdbShell.Result: code 0 with a
 * status message on success, or code 1 with the error message instead of throwing. The three
 * animation scales are changed together, with a one-time backup of their earlier values kept in
 * SharedPreferences until a successful restore clears it.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

final class RtG2Actions {
    /**
     * Holds the backed-up scale under each settings key, plus a "captured" flag.
     */
    private static final String PREFS = "animation_scale_backup";
    /**
     * Written in this order; a rejected write stops the loop, so earlier keys keep the new value.
     */
    private static final String[] SCALE_KEYS = {
            Settings.Global.WINDOW_ANIMATION_SCALE,
            Settings.Global.TRANSITION_ANIMATION_SCALE,
            Settings.Global.ANIMATOR_DURATION_SCALE,
    };

    private RtG2Actions() {}

    static LocalAdbShell.Result shell(Context context, String command) {
        return LocalAdbShell.run(context, command);
    }

    /**
     * Turns CEC volume control off both through the global setting and through the shell, waits
     * one second, then sends key event 24 thirty times. The reported volume is read after the
     * shell returns, and CEC stays off until restoreCec runs.
     */
    static LocalAdbShell.Result prepareVolume(Context context) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Settings.Global.putInt(context.getContentResolver(), "hdmi_control_volume_control_enabled", 0);
            LocalAdbShell.Result disable = LocalAdbShell.run(context,
                    "cmd hdmi_control cec_setting set volume_control_enabled 0 >/dev/null; sleep 1; " +
                    "i=0; while [ $i -lt 30 ]; do input keyevent 24; i=$((i+1)); done");
            // A failed shell result is returned unchanged so its code and output reach the caller.
            if (!disable.ok()) return disable;
            return new LocalAdbShell.Result(0, "Android volume " + audio.getStreamVolume(
                    AudioManager.STREAM_MUSIC) + "/" + max + "\nCEC Volume Control disabled temporarily.");
        } catch (Exception e) { return new LocalAdbShell.Result(1, e.getMessage()); }
    }

    static LocalAdbShell.Result restoreCec(Context context) {
        try {
            // Re-enables the setting and the shell option in the same order prepareVolume disabled
            // them; the success message appears only when the shell succeeds.
            Settings.Global.putInt(context.getContentResolver(), "hdmi_control_volume_control_enabled", 1);
            LocalAdbShell.Result enable = LocalAdbShell.run(context,
                    "cmd hdmi_control cec_setting set volume_control_enabled 1 >/dev/null");
            return enable.ok() ? new LocalAdbShell.Result(0, "CEC Volume Control enabled") : enable;
        } catch (Exception e) { return new LocalAdbShell.Result(1, e.getMessage()); }
    }

    static LocalAdbShell.Result setAnimationScale(Context context, float scale) {
        // Exact matches only, so e.g. 0.25 is rejected before any backup or setting changes.
        if (scale != 0f && scale != 0.5f && scale != 1f) {
            return new LocalAdbShell.Result(1, "Unsupported animation scale: " + scale);
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The backup is captured once, so repeated calls keep the values from before the first
            // change; a missing setting is stored as 1.
            if (!prefs.getBoolean("captured", false)) {
                for (String key : SCALE_KEYS) {
                    editor.putFloat(key, Settings.Global.getFloat(context.getContentResolver(), key, 1f));
                }
                editor.putBoolean("captured", true).apply();
            }
            for (String key : SCALE_KEYS) {
                // Stops at the first rejected key; the backup stays for a later restore.
                if (!Settings.Global.putFloat(context.getContentResolver(), key, scale)) {
                    return new LocalAdbShell.Result(1, "Android rejected setting " + key);
                }
            }
            // The message reports the values read back from settings, not the requested scale.
            return new LocalAdbShell.Result(0, animationScaleState(context));
        } catch (SecurityException e) {
            return new LocalAdbShell.Result(1,
                    "WRITE_SECURE_SETTINGS is missing. Run the on-device Setup wizard.\n" + e.getMessage());
        } catch (Exception e) { return new LocalAdbShell.Result(1, e.getMessage()); }
    }

    static LocalAdbShell.Result restoreAnimationScale(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            for (String key : SCALE_KEYS) {
                // Without a captured backup, every scale is reset to 1.
                float value = prefs.getBoolean("captured", false) ? prefs.getFloat(key, 1f) : 1f;
                if (!Settings.Global.putFloat(context.getContentResolver(), key, value)) {
                    return new LocalAdbShell.Result(1, "Android rejected setting " + key);
                }
            }
            // Cleared only after all three writes succeed, so the next setAnimationScale captures
            // afresh; a failed write keeps the backup.
            prefs.edit().clear().apply();
            return new LocalAdbShell.Result(0, animationScaleState(context));
        } catch (SecurityException e) {
            return new LocalAdbShell.Result(1,
                    "WRITE_SECURE_SETTINGS is missing. Run the on-device Setup wizard.\n" + e.getMessage());
        } catch (Exception e) { return new LocalAdbShell.Result(1, e.getMessage()); }
    }

    /**
     * Missing keys show as 1.0, and each value is formatted with one decimal place, e.g. 0.5
     * becomes "0.5x".
     */
    private static String animationScaleState(Context context) {
        return String.format(Locale.US, "Animations: window %.1fx / transition %.1fx / animator %.1fx",
                Settings.Global.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 1f),
                Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1f),
                Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f));
    }

    /**
     * Builds KEY=value lines. Unlike the actions it does not catch exceptions.
     */
    static String audit(Context context) {
        StringBuilder output = new StringBuilder();
        output.append("DEVICE=").append(Build.BRAND).append(' ').append(Build.MODEL).append('\n');
        output.append("PROFILE=").append(Build.PRODUCT).append('/').append(Build.DEVICE).append('\n');
        output.append("ANDROID=").append(Build.VERSION.RELEASE).append(" SDK ")
                .append(Build.VERSION.SDK_INT).append('\n');
        output.append("BUILD=").append(Build.VERSION.INCREMENTAL).append('\n');
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        output.append("VOLUME=").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).append('/')
                .append(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append('\n');
        // Drops the prefix, leaving e.g. "window 1.0x / transition 1.0x / animator 1.0x".
        output.append("ANIMATION=").append(animationScaleState(context).replace("Animations: ", "")).append('\n');
        output.append("OUTPUTS=");
        AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Each output type is followed by a space, so the line ends with a trailing space before
        // the newline.
        for (AudioDeviceInfo device : outputs) output.append(audioType(device.getType())).append(' ');
        output.append('\n');
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A plain substring test: any enabled service whose entry contains this package name
        // counts as enabled.
        output.append("OVERLAY=").append(services != null && services.contains(context.getPackageName())
                ? "enabled" : "disabled").append('\n');
        return output.toString();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context.
     */
    static Intent settings(String action) {
        return new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * USB device and USB headset both become "USB"; any type not listed appears as "type" followed
     * by its number.
     */
    private static String audioType(int type) {
        return switch (type) {
            case AudioDeviceInfo.TYPE_HDMI -> "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI-ARC";
            case AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI-eARC";
            case AudioDeviceInfo.TYPE_LINE_ANALOG -> "SPDIF/Line";
            case AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth";
            default -> String.format(Locale.US, "type%d", type);
        };
    }
}
