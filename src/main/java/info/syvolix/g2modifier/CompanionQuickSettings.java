/*
 * Serves the companion's quick-settings panel. state reports volume, sleep timer and which
 * shortcuts can open on this TV. act validates one action, performs it and returns fresh state.
 * target maps each shortcut name to an Intent, choosing OEM screens or fallbacks, and available
 * resolves that Intent the way act later uses it, so the advertised list agrees with what act
 * accepts. act queues its work on the main looper and waits up to five seconds, so it must not be
 * called on the main thread: the wait would block the looper that runs the task, ending in the
 * timeout.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanionQuickSettings {
    /**
     * Only these shortcuts are advertised in state. apps, diagnostics, voice and stesh pass policy
     * but are never listed here.
     */
    private static final String[] SHORTCUTS = {
            "vision", "network", "bluetooth", "sound", "recent", "info", "saver", "settings"
    };

    static JSONObject state(Context context) throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        SleepTimer.State timer = SleepTimer.state(context);
        JSONArray actions = new JSONArray();
        for (String action : SHORTCUTS) if (available(context, action)) actions.put(action);
        return new JSONObject()
                .put("", true)
                .put("device", DeviceLabel.current())
                .put("actions", actions)
                .put("nativePicture", RemotePanelPolicy.nativePictureProfile(RemotePanelActions.profile()))
                .put("volume", max > min ? Math.round((current - min) * 100f / (max - min)) : 0)
                .put("volumeRaw", current)
                .put("volumeMax", max)
                .put("volumeAdjustable", !audio.isVolumeFixed() && max > min)
                .put("timerAvailable", SleepTimer.canSchedule(context))
                .put("timerActive", timer.active)
                .put("timerRemainingSeconds", timer.remainingMillis / 1_000L);
    }

    private static Intent target(Context context, String action) throws Exception {
        switch (action) {
            case "settings":
                return new Intent(Settings.ACTION_SETTINGS);
            case "saver":
                return new Intent().setClassName(context.getPackageName(),
                        "info.syvolix.home.SaverSettingsActivity");
            // Prefers the OEM sound activity when RemoteActionValidator accepts it, and falls back
            // to the generic sound settings if validation throws.
            case "sound": {
                Intent input = new Intent(Settings.ACTION_SOUND_SETTINGS).setClassName(
                        "com.droidlogic.tv.settings", "com.droidlogic.tv.settings.SoundActivity");
                try { return RemoteActionValidator.parse(context, input.toUri(Intent.URI_INTENT_SCHEME)); }
                catch (Exception unavailable) { return new Intent(Settings.ACTION_SOUND_SETTINGS); }
            }
            case "network":
                return new Intent(Settings.ACTION_WIFI_SETTINGS);
            case "bluetooth": {
                Intent input = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Uses standard Bluetooth settings on OEM profiles or when any activity resolves
                // them; otherwise it falls back to the connect-input action.
                return oemSettings(action) || context.getPackageManager().resolveActivity(input,
                        PackageManager.MATCH_DEFAULT_ONLY) != null ? input
                        : new Intent("com.google.android.intent.action.CONNECT_INPUT");
            }
            case "recent":
                return new Intent(context, RecentAppsActivity.class);
            case "apps":
                return new Intent().setClassName(context.getPackageName(),
                        "info.syvolix.home.MainActivity").putExtra("info.syvolix.home.OPEN_APPS", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            case "diagnostics":
                return new Intent(context, DiagnosticsActivity.class);
            case "stesh":
                return RemoteActionValidator.parse(context, "syvolix:stesh-app");
            case "voice":
                return RemoteActionValidator.parse(context, "syvolix:stesh-search");
            case "vision":
                // Throwing here makes available report false and makes act refuse the action on
                // profiles that forbid the vision package.
                if (!ComponentPolicy.allowed(RemotePanelActions.profile(),
                        "info.syvolix.g2svision")) throw new IllegalArgumentException("VISION is unavailable on this TV box");
                // Native picture profiles open the built-in picture action instead of the separate
                // vision panel.
                if (RemotePanelPolicy.nativePictureProfile(RemotePanelActions.profile())) {
                    return RemoteActionValidator.parse(context, "syvolix:native-ai");
                }
                return RemoteActionValidator.parse(context, new Intent("info.syvolix.g2svision.TOGGLE_PANEL")
                        .setClassName("info.syvolix.g2svision", "info.syvolix.g2svision.MoviePanelEntryActivity")
                        .toUri(Intent.URI_INTENT_SCHEME));
            default:
                throw new IllegalArgumentException("Unknown shortcut");
        }
    }

    /**
     * True only for network, bluetooth and sound, and only when the current profile matches one of
     * the profiles compared here. Those actions are then checked and opened through Gd1Settings by
     * action string instead of startActivity.
     */
    private static boolean oemSettings(String action) {
        return (action.equals("network") || action.equals("bluetooth") || action.equals("sound"))
                && ("".equals(RemotePanelActions.profile())
                || "".equals(RemotePanelActions.profile()));
    }

    /**
     * Any exception, including target throwing for an unknown or forbidden action, counts as
     * unavailable. info depends only on the overlay permission. An activity from another package
     * must be exported, and any permission it declares must already be granted to this app.
     */
    private static boolean available(Context context, String action) {
        try {
            if (action.equals("info")) return Settings.canDrawOverlays(context);
            Intent input = target(context, action);
            if (oemSettings(action)) return Gd1Settings.available(context, input.getAction());
            ResolveInfo result = context.getPackageManager()
                    .resolveActivity(input, PackageManager.MATCH_DEFAULT_ONLY);
            if (result == null || result.activityInfo == null) return false;
            if (!result.activityInfo.packageName.equals(context.getPackageName()) && !result.activityInfo.exported) return false;
            return result.activityInfo.permission == null
                    || context.checkSelfPermission(result.activityInfo.permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception unavailable) { return false; }
    }

    static JSONObject act(Context context, String action, int value,
            BooleanSupplier active) throws Exception {
        // Runs on the caller's thread before anything is queued, so bad input fails at once
        // without touching the main looper.
        CompanionQuickPolicy.validate(action, value);
        FutureTask<JSONObject> task = new FutureTask<>(() -> {
            // Rechecked on the main thread because the companion session may have ended while the
            // task waited in the queue.
            if (!active.getAsBoolean()) throw new IOException("Companion access stopped");
            if (action.equals("volume")) {
                AudioManager audio = context.getSystemService(AudioManager.class);
                if (audio.isVolumeFixed()) throw new IllegalStateException("Volume is controlled by the TV or receiver");
                int min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
                // Inverse of the percentage in state. For example, min 0, max 15 and value 50 give
                // 0 + round(7.5) = 8.
                int target = min + Math.round((audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - min) * value / 100f);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                JSONObject state = state(context);
                // If the stream did not land on the target, the reply marks volume as not
                // adjustable and unchanged instead of failing.
                if (state.optInt("volumeRaw") != target)
                    state.put("volumeAdjustable", false).put("volumeUnchanged", true);
                return state.put("openedOnTv", false);
            }
            if (action.equals("timer")) SleepTimer.afterMinutes(context, value);
            else if (action.equals("timer_cancel")) {
                if (!SleepTimer.cancel(context)) throw new IllegalStateException("Sleep command is already in progress");
            } else {
                // Uses the same check as the advertised list, so a shortcut that is unavailable is
                // refused even when a client sends it directly.
                if (!available(context, action)) throw new IllegalStateException("Action is unavailable on this TV box");
                if (action.equals("info")) RemotePanelActions.launch(context, "syvolix:info-overlay");
                else if (oemSettings(action)) {
                    Gd1Settings.open(context, target(context, action).getAction());
                } else context.startActivity(target(context, action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // openedOnTv is true only for actions that brought up something on screen, not for
            // volume or either timer action.
            return state(context).put("openedOnTv",
                    !action.equals("volume") && !action.startsWith("timer"));
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // cancel(false) only prevents a task that has not started; an action already running
            // on the main thread still completes.
            task.cancel(false);
            Thread.currentThread().interrupt();
            throw new IOException("Quick action cancelled");
        } catch (ExecutionException failed) {
            // Unwraps the task's own exception so callers see the original message, such as the
            // unavailable-action error.
            Throwable cause = failed.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw failed;
        } catch (TimeoutException timeout) {
            // The action may still take effect after this point, which is why the message asks the
            // user to check the TV before retrying.
            task.cancel(false);
            throw new IOException("TV response timed out. Check the TV before retrying.");
        }
    }
}
