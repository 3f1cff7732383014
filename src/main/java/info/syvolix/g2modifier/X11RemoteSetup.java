/*
 * Runs X11KeyboardBridge as a separate app_process command over the local adb shell, with this
 * app's APK as the class path. The run counts as successful only if the command succeeds and
 * prints the success marker.
 */
package info.syvolix.g2modifier;

import android.content.Context;

final class X11RemoteSetup {
    static void run(Context context, boolean restore) {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        String source = context.getApplicationInfo().sourceDir.replace("'", "'\\''");
        LocalAdbShell.Result result = LocalAdbShell.run(context,
                "CLASSPATH='" + source + "' app_process /system/bin " +
                        "info.syvolix.g2modifier.X11KeyboardBridge" + " " +
                        (restore ? "restore" : "apply"));
        if (!result.ok() || !X11MigrationPolicy.hasMarker(result.output,
                "TZ_X11_LAYOUT_OK")) {
            throw new IllegalStateException("X11 keyboard setup: " + result.output);
        }
    }
}
