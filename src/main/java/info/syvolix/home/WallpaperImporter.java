/*
 * Streams a user-picked image into a temporary cache file, stopping once it passes
 * WallpaperPolicy.MAX_BYTES, then checks its bounds, decodes it with a power-of-two sample and
 * re-encodes it as JPEG into the app's files directory through AtomicFile. importImage is
 * synchronized, so concurrent imports on one instance run one after another. load decodes the kept
 * file sampled for a target size, and reset deletes it.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Copies a user-selected image into atomic app-private storage and reloads decode-sampled pixels. */
public final class WallpaperImporter {
    private final Context context;

    public WallpaperImporter(Context context) {
        // The application context is kept so the importer does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public File file() {
        return new File(context.getFilesDir(), "wallpaper.jpg");
    }

    /** Returns true only after a complete image passes bounded decoding and is atomically promoted. */
    public synchronized boolean importImage(Uri source) {
        File temporary = null;
        try {
            temporary = File.createTempFile("wallpaper-", ".input", context.getCacheDir());
            long total = 0;
            try (InputStream input = context.getContentResolver().openInputStream(source);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                // A null stream returns false; the outer finally still deletes the temporary file.
                if (input == null) return false;
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The size is checked before writing, so a source over 32 MiB is abandoned
                    // without reading the rest.
                    if (total > WallpaperPolicy.MAX_BYTES) return false;
                    output.write(buffer, 0, read);
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode; if decoding fails the width is set to -1, so valid rejects it.
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (!WallpaperPolicy.valid(total, bounds.outWidth, bounds.outHeight)) return false;
            bounds.inJustDecodeBounds = false;
            // For example 8000x6000 needs 4: at 2 it is still 4000x3000, above 3840x2160, and at 4
            // it is 2000x1500.
            bounds.inSampleSize = WallpaperPolicy.sample(bounds.outWidth, bounds.outHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (bitmap == null) return false;
            AtomicFile out = new AtomicFile(file());
            FileOutputStream stream = null;
            try {
                // AtomicFile writes beside the target and finishWrite swaps it in; failWrite
                // discards the partial file, leaving any earlier wallpaper in place.
                stream = out.startWrite();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                    throw new IOException("compression");
                }
                out.finishWrite(stream);
                return true;
            } catch (Exception failed) {
                if (stream != null) out.failWrite(stream);
                return false;
            } finally {
                // Runs whether compression succeeded or not.
                bitmap.recycle();
            }
        } catch (Exception failed) {
            return false;
        } finally {
            // Runs on every exit, including each early return false above.
            if (temporary != null) temporary.delete();
        }
    }

    /** Decodes the retained file sampled for the display size. */
    public Bitmap load() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return load(metrics.widthPixels, metrics.heightPixels);
    }

    /** Returns null when the file is missing or unreadable. */
    Bitmap load(int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A missing file throws on open and returns null before any sampling is computed.
        try (FileInputStream input = new AtomicFile(file()).openRead()) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception missing) {
            return null;
        }
        options.inSampleSize = WeatherPhotoPolicy.sample(
                options.outWidth, options.outHeight, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A second stream is opened because the bounds pass consumed the first.
        try (FileInputStream input = new AtomicFile(file()).openRead()) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception missing) {
            return null;
        }
    }

    public void reset() {
        // AtomicFile.delete removes both the file and any backup it keeps.
        new AtomicFile(file()).delete();
    }
}
