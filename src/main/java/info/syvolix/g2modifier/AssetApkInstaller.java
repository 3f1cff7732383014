/*
 * Copies an APK from the app's assets into an "apk" subfolder of the cache and opens the system
 * package installer on it through a FileProvider content URI, so the user confirms the install.
 * Results use LocalAdbShell.Result: code 0 with the file name once the installer activity is
 * started, or code 1 with the exception message on any failure.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Extracts the bundled APK and asks the user to confirm installation locally. */
final class AssetApkInstaller {
    private AssetApkInstaller() {}

    static LocalAdbShell.Result install(Context context, String assetPath) {
        try {
            UpdaterStorage.prepareAsset(context);
            File directory = new File(context.getCacheDir(), "apk");
            if (!directory.exists() && !directory.mkdirs()) {
                return new LocalAdbShell.Result(1, "Cannot create APK cache");
            }
            // Keeps only the part after the last slash, e.g. "bundle/app.apk" gives "app.apk". A
            // path without a slash is used whole, since lastIndexOf returns -1. An existing file
            // of that name is overwritten.
            String name = assetPath.substring(assetPath.lastIndexOf('/') + 1);
            File apk = new File(directory, name);
            try (InputStream source = context.getAssets().open(assetPath);
                 FileOutputStream target = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536];
                int size;
                while ((size = source.read(buffer)) >= 0) target.write(buffer, 0, size);
            }
            Uri uri = FileProvider.getUriForFile(context, "info.syvolix.home.control.files", apk);
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return new LocalAdbShell.Result(0, name);
        } catch (Exception e) {
            return new LocalAdbShell.Result(1, e.getMessage());
        }
    }
}
