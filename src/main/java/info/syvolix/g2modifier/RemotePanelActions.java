/*
 * Carries out the actions bound to remote slots and decides when this app owns the blue key.
 * Owning it lets reconcileVisionFilter remove the Vision key-filter service from the enabled
 * accessibility services. launch routes a target to an overlay toggle, a close-if-open panel or a
 * validated intent, and records timing in diagnostics.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

final class RemotePanelActions {
    static String profile() { return DeviceGuard.profile(); }

    /**
     * Throws with a readable message when the profile is unverified or the provider is missing;
     * the slice intent goes through RemoteActionValidator.parse like any stored target.
     */
    static Intent nativePicture(Context context) throws Exception {
        String profile = profile();
        if (!RemotePanelPolicy.nativePictureProfile(profile))
            throw new IllegalStateException("Native AiPQ is not verified on this device");
        if (context.getPackageManager().resolveContentProvider(
                "com.realtek.slices.sliceprovider", 0) == null)
            throw new IllegalStateException("Native display provider is unavailable");
        Intent slice = new Intent().setClassName(
                "com.android.tv.settings", "com.android.tv.settings.slice.SliceActivity")
                .putExtra("slice_uri", "content://com.realtek.slices.sliceprovider/"
                        + RemotePanelPolicy.nativePicturePath(profile));
        return RemoteActionValidator.parse(context, slice.toUri(Intent.URI_INTENT_SCHEME));
    }

    static boolean ownsNativeBlue(Context context) {
        String device = profile();
        // These profiles own blue unconditionally.
        if ("X11".equals(device) || "KICKPI_KP3".equals(device)
                || LauncherDeviceRules.homeOnly(device) || LauncherDeviceRules.xiaomi(device)) return true;
        // A fresh store is read on every call.
        RemoteBindingStore bindings = new RemoteBindingStore(context);
        // Otherwise blue must use key code 186, not pass through and hold NATIVE_AI; no other slot
        // may share that code, and the native picture intent must build.
        if (bindings.key("blue") != 186 || bindings.passthrough("blue")
                || !RemotePanelPolicy.NATIVE_AI.equals(bindings.action("blue"))) return false;
        for (String slot : RemoteBindingStore.SLOTS)
            if (!slot.equals("blue") && bindings.key(slot) == 186)
                return false;
        try {
            nativePicture(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void reconcileVisionFilter(Context context) {
        // Does nothing unless blue is owned and the service is connected.
        if (!ownsNativeBlue(context) || !RemoteKeysService.connected) return;
        try {
            String value = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            String updated = RemotePanelPolicy.withoutVision(value);
            // A null setting is left alone, and it is written only when removal changes it; a
            // failed write is logged, not thrown.
            if (value != null && !value.equals(updated)) {
                if (!Settings.Secure.putString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, updated))
                    throw new IllegalStateException("Cannot release conflicting Vision key filter");
                Log.i("TZRemote", "Native blue: Vision key filter released; other services retained");
            }
        } catch (RuntimeException error) {
            Log.w("TZRemote", "Native blue filter needs attention", error);
        }
    }

    static void launch(Context context, String target) throws Exception {
        // An unlicensed call returns silently, with no diagnostics event.
        if (!RuntimeLicense.permits(context)) return;
        long started = SystemClock.elapsedRealtime();
        String moment = RemotePanelPolicy.STESH_SEARCH.equals(target) ? "voice_launch"
                : RemotePanelPolicy.STESH_APP.equals(target) ? "stesh_launch" : "remote_action";
        try {
            if (RemotePanelPolicy.INFO.equals(target)) {
                Intent overlay = new Intent(context, InfoOverlayService.class)
                        .setAction("info.syvolix.home.action.TOGGLE_OVERLAY");
                context.startForegroundService(overlay);
                return;
            }
            // QUICK and RECENTS act as toggles: an open panel is closed instead of launched again.
            if (RemotePanelPolicy.QUICK.equals(target) && QuickSettingsActivity.closeIfOpen()) return;
            if (RemotePanelPolicy.RECENTS.equals(target) && RecentAppsActivity.closeIfOpen()) return;
            context.startActivity(RemoteActionValidator.parse(context, target));
        } catch (Exception error) {
            // A failure logs remote_action_failed, and the finally block still logs moment, so one
            // failed launch records two events.
            HomeDiagnostics.event(context, "remote_action_failed", SystemClock.elapsedRealtime() - started);
            throw error;
        } finally {
            HomeDiagnostics.event(context, moment, SystemClock.elapsedRealtime() - started);
        }
    }
}
