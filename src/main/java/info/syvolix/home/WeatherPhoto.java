/*
 * Loads a weather photo asset by id on one background thread, downsampled to about screen size,
 * and draws it scaled to cover a 1920x1080 canvas with a slow drift, a cross-fade from the
 * previous photo and a seasonal tint. The decode result is posted back to the main looper. There
 * the busy, wanted, loaded and failed fields decide whether the bitmap becomes current or is
 * recycled. When the id changed during a decode, the callback calls select again with the latest
 * id, so at most one decode runs and rapid changes collapse into one load. The changed callback
 * runs after each accepted result or failure, and close stops later results from being used.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WeatherPhoto {
    /**
     * Indexed by scene.season, so the season must be 0 to 3 or draw throws.
     */
    private static final int[] SEASON_TINT = {0x101899CF, 0x0C46A58C, 0x0CF6BC4E, 0x14BA682C};
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    /**
     * current is the photo on screen; previous is the outgoing photo, kept only while the fade
     * runs.
     */
    private Bitmap current, previous;
    private boolean busy, closed;
    /**
     * wanted is the last requested id, loaded is the id shown in current, and failed is the id
     * whose decode returned null.
     */
    private String wanted = "", loaded = "", failed = "";
    /**
     * Uptime in milliseconds when current was replaced; the 600 ms fade is measured from here.
     */
    private long changedAt;

    WeatherPhoto(Context context, Runnable changed) {
        this.context = context.getApplicationContext();
        this.changed = changed;
    }

    void select(String id) {
        if (closed) return;
        wanted = id;
        // An empty id clears both images and records at once and starts no decode.
        if (id.isEmpty()) {
            current = previous = null; loaded = failed = ""; return;
        }
        // A failed id is not retried until retryOnResume() clears it.
        if (busy || id.equals(loaded) || id.equals(failed)) return;
        // Dropping previous here means the fade starts from whatever is current when the new
        // bitmap arrives.
        previous = null;
        busy = true;
        worker.execute(() -> {
            Bitmap result = null;
            try {
                String path = "weather-photos/" + id + ".png";
                // The first pass reads only the dimensions; the stream is opened again for the
                // real decode because the first pass consumes it.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getAssets().open(path)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                DisplayMetrics metrics =
                        context.getResources().getDisplayMetrics();
                // For example, a 3840x2160 asset on a 1920x1080 display decodes at sample 2,
                // giving 1920x1080.
                bounds.inSampleSize = WeatherPhotoPolicy.sample(
                        bounds.outWidth, bounds.outHeight,
                        metrics.widthPixels, metrics.heightPixels);
                bounds.inJustDecodeBounds = false;
                bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try (InputStream in = context.getAssets().open(path)) {
                    result = BitmapFactory.decodeStream(in, null, bounds);
                }
            } catch (Exception | OutOfMemoryError ex) {
                // Invalid decode = safe missing-file state
            }
            Bitmap decoded = result;
            main.post(() -> {
                busy = false;
                // A result is used only if its id is still the wanted one.
                if (!closed && wanted.equals(id)) {
                    if (decoded == null) {
                        // Recording the id in failed stops select from decoding it again on every
                        // call.
                        failed = id; current = previous = null;
                        loaded = ""; changed.run(); return;
                    }
                    previous = current; current = decoded; loaded = id; failed = ""; changedAt = SystemClock.uptimeMillis(); changed.run();
                } else {
                    if (decoded != null) decoded.recycle();
                    // busy is already false here, so this starts the load for the newer id, or
                    // clears the images if that id is empty.
                    if (!closed) select(wanted);
                }
            });
        });
    }
    boolean ready() { return current != null; }
    void retryOnResume() { failed = ""; }
    String loaded() { return loaded; }
    int retainedBytes() {
        return (current == null ? 0 : current.getAllocationByteCount()) +
                (previous == null ? 0 : previous.getAllocationByteCount());
    }

    boolean draw(Canvas canvas, float seconds, WeatherScene scene, boolean transitionDue) {
        Bitmap image = current;
        if (image == null) return false;
        // For example, 300 ms after a change progress is 0.5, so the new photo is drawn at alpha
        // 127 over the old one; without transitionDue, progress is 1 and the old photo is dropped
        // at once.
        float progress = transitionDue
                ? Math.min(1f, (SystemClock.uptimeMillis() - changedAt) / 600f) : 1f;
        if (previous != null && progress < 1f) drawImage(canvas, previous, seconds, 255);
        else previous = null;
        drawImage(canvas, image, seconds, previous == null ? 255 :
                (int) (progress * 255));
        paint.setAlpha(255);
        paint.setColor(SEASON_TINT[scene.season]);
        // The tint is painted over the whole 1920x1080 area after the photos, whatever their
        // alpha.
        canvas.drawRect(0, 0, 1920, 1080, paint);
        return true;
    }

    private void drawImage(Canvas canvas, Bitmap image, float seconds, int alpha) {
        // Cover scaling with 2.5% overscan. A 1000x1000 image gets scale 1.92 x 1.025 = 1.968, so
        // it is 1968 px wide with 24 px hidden on each side, more than the 8 px sine drift.
        float scale = Math.max(1920f / image.getWidth(), 1080f / image.getHeight()) * 1.025f;
        float width = image.getWidth() * scale, height = image.getHeight() * scale;
        float left = (1920f - width) / 2f + (float) Math.sin(seconds * .025) * 8f;
        float top = (1080f - height) / 2f + (float) Math.sin(seconds * .018) * 4f;
        bounds.set(left, top, left + width, top + height);
        paint.setColor(0xFFFFFFFF); paint.setAlpha(alpha);
        canvas.drawBitmap(image, null, bounds, paint);
    }

    void close() {
        // A decode still running finishes, but its callback sees closed and recycles the bitmap.
        closed = true; wanted = ""; current = previous = null; worker.shutdown();
    }
}
