/*
 * Finds a working su form on X11 devices by running id -u through the local adb shell and
 * accepting only the output 0; it returns null on other profiles or when no form works.
 */
package info.syvolix.g2modifier;

import android.content.Context;

final class X11RootShell {
    static String detect(Context context) {
        if (!"X11".equals(RemotePanelActions.profile())) return null;
        return X11RootPolicy.detect(command -> {
            LocalAdbShell.Result result = LocalAdbShell.run(context, command);
            return result.ok() && "0".equals(result.output.trim());
        });
    }

    static LocalAdbShell.Result run(Context context, String mode, String command) {
        return LocalAdbShell.run(context, X11RootPolicy.command(mode, command));
    }
}
