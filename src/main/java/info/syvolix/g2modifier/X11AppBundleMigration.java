/*
 * For the X11 profile with a detected root shell, copies a bundled migration script into app
 * storage and runs it with "apply", or "restore" for rollback. It succeeds only if the shell
 * reports success and the output carries the success marker; otherwise it throws with that output.
 * For any other profile, or with no shell, it does nothing.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class X11AppBundleMigration {
    static void run(Context context, boolean rollback) throws Exception {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        String shell = X11RootShell.detect(context);
        if (shell == null) return;

        // Rewritten on every run, so the bundled resource version is always the one executed.
        File script = new File(context.getFilesDir(), "x11-app-bundle-migration.sh");
        try (InputStream input = context.getResources()
                .openRawResource(R.raw.ctl_x11_app_bundle_migration);
             FileOutputStream output = new FileOutputStream(script)) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            // Flushed to disk before the shell reads it.
            output.getFD().sync();
        }

        LocalAdbShell.Result result = X11RootShell.run(context, shell,
                "sh " + script.getAbsolutePath() + (rollback ? " restore" : " apply"));
        if (!result.ok() || !X11MigrationPolicy.hasMarker(result.output, "TZ_X11_APPS_OK")) {
            throw new IllegalStateException("X11 app bundle migration: " + result.output);
        }
    }
}
