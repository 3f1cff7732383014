/*
 * Chooses the home backdrop from HomeStore settings, decodes the bitmap on one background thread,
 * and posts the result to the activity handler. A string key skips requests that would show the
 * same image again. A generation counter discards results that a newer request, weather mode or
 * close has made stale. Gallery rotation is rescheduled through the handler. An animated scene
 * drawable is started and stopped by resume, pause and navigating. After close, apply does
 * nothing.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackdropController {
    private final MainActivity activity;
    private final ImageView image;
    private final View dim;
    private final HomeStore store;
    /**
     * A single thread means decodes run one at a time, in request order.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Key of the last started request. An empty string means none, so the next apply always
     * decodes.
     */
    private String requested = "";
    /**
     * Incremented for each new decode, for weather mode and on close. A posted result carrying an
     * older value is recycled instead of shown.
     */
    private int generation;
    private boolean resumed;
    private boolean closed;
    private AnimatedSceneDrawable motion;
    private final Runnable continueMotion = () -> {
        if (resumed && motion != null) motion.start();
    };
    private final Runnable rotate = this::apply;

    BackdropController(MainActivity activity,ImageView image,View dim,HomeStore store){
        this.activity=activity;this.image=image;this.dim=dim;this.store=store;
    }
    /**
     * Animation is paused while the user moves around and restarts 280 ms after the last call,
     * because each call pushes the restart back.
     */
    void navigating(){
        if(resumed && motion!=null){
            motion.stop();
            activity.handler.removeCallbacks(continueMotion);
            activity.handler.postDelayed(continueMotion,280);
        }
    }

    void apply() {
        if (closed) return;
        // Any pending rotation is removed first so that at most one is scheduled.
        activity.handler.removeCallbacks(rotate);
        image.setScaleType(store.bool("fit",false)
                ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        // Converts the dim percentage to an alpha value. The default of 40 gives 40*255/100 = 102.
        dim.setBackgroundColor(Color.argb(store.number("dim",40)*255/100,0,0,0));
        if (store.bool("weather-wallpaper",false)) {
            // Weather mode clears the image and bumps the generation so that in-flight decodes are
            // dropped.
            generation++; requested=""; stopMotion(); image.setImageDrawable(null);
            return;
        }
        WallpaperImporter importer = new WallpaperImporter(activity);
        String preset = store.text("wallpaper-preset","aurora");
        // Any unrecognised preset name falls back to aurora.
        if (!preset.equals("facets") && !preset.equals("orbit")) preset="aurora";
        boolean hasCustom = importer.file().exists();
        // Including the modification time and length makes a replaced custom file produce a new
        // key.
        String key = hasCustom
                ? "custom:" + importer.file().lastModified() + ":" + importer.file().length()
                : preset;
        String video = VideoWallpaperPolicy.mode(store.text("video-wallpaper","off"));
        boolean videoPreset = !video.equals("off") && !video.equals("custom");
        // Gallery rotation applies only when video wallpaper is off.
        WallpaperRotation rotation = video.equals("off")
                ? WallpaperRotation.parse(store.text("wallpaper-gallery","")) : null;
        long now = System.currentTimeMillis();
        if (rotation != null) {
            long revision = activity.getSharedPreferences("home-saver",Context.MODE_PRIVATE)
                    .getLong("gallery-revision",0);
            // The current slot and the gallery revision are part of the key, so a new slot or
            // revision forces a decode.
            key = rotation.encode() + ":" + rotation.slot(now) + ":" + revision;
            // The next rotation is scheduled only while resumed and with a positive interval.
            if (resumed && rotation.minutes > 0)
                activity.handler.postDelayed(rotate, rotation.nextDelay(now));
        }
        if (videoPreset) key = "video:" + video;
        if (key.equals(requested)) return;
        requested = key;
        String preferredPreset = preset;
        // Captured so the posted result can tell whether a newer request has replaced it.
        int current = ++generation;
        decoder.execute(() -> {
            Bitmap bitmap = null;
            String motionAsset = null;
            // The gallery scene comes from rotation.index. It is given the position of the saved
            // file as a fallback, or 0 if that file is not found.
            if (rotation != null) {
                try {
                    List<SaverGallery.Scene> scenes = SaverGallery.available(activity,rotation.theme);
                    if (!scenes.isEmpty()) {
                        int fallback = 0;
                        for (int i = 0; i < scenes.size(); i++)
                            if (scenes.get(i).file.equals(rotation.file)) { fallback = i; break; }
                        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                        SaverGallery.Scene active = scenes.get(rotation.index(
                                fallback,scenes.size(),now));
                        bitmap = WallpaperGalleryImage.decode(activity,active,
                                metrics.widthPixels,metrics.heightPixels);
                        if (rotation.theme.startsWith("motion-"))
                            motionAsset = active.file;
                    }
                } catch (Exception | OutOfMemoryError error) {
                    Log.w("TZWallpaper","Gallery image unavailable",error);
                }
            }
            // The fallback order is gallery scene, video preset still image, custom imported file,
            // then built-in preset.
            if (videoPreset) try {
                bitmap = loadPreset("video-wallpapers/" + video + ".jpg");
            } catch (Exception ignored) {
            }
            if (bitmap == null && hasCustom) bitmap = importer.load();
            if (bitmap == null) {
                try {
                    bitmap = loadPreset("wallpapers/" + preferredPreset + ".png");
                } catch (Exception ignored) {
                }
            }
            Bitmap loaded = bitmap;
            String loadedMotion = motionAsset;
            activity.handler.post(() -> {
                // If every source failed, the current image stays in place.
                if (loaded == null) return;
                if (closed || current != generation) {
                    loaded.recycle();
                    return;
                }
                stopMotion();
                // Only themes whose name starts with "motion-" get an animated drawable.
                if (loadedMotion == null) {
                    image.setImageBitmap(loaded);
                    return;
                }
                motion = new AnimatedSceneDrawable(
                        activity.getResources(),loaded,loadedMotion);
                image.setImageDrawable(motion);
                // When paused, the drawable is only set here; resume starts it later.
                if (resumed) motion.start();
            });
        });
    }

    /**
     * Decodes in two passes: first the bounds only, to pick a sample size for the screen, then the
     * pixels. The stream is reopened because the first pass consumes it.
     */
    Bitmap loadPreset(String asset) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = activity.getAssets().open(asset)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = WeatherPhotoPolicy.sample(
                bounds.outWidth,bounds.outHeight,
                metrics.widthPixels,metrics.heightPixels);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream stream = activity.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(stream,null,options);
        }
    }

    private void stopMotion(){
        activity.handler.removeCallbacks(continueMotion);
        if(motion!=null){motion.stop();motion=null;}
    }
    /**
     * apply may schedule rotation or start a decode, and an existing motion drawable is restarted.
     */
    void resume(){resumed=true;apply();if(motion!=null)motion.start();}
    void pause(){resumed=false;activity.handler.removeCallbacks(rotate);activity.handler.removeCallbacks(continueMotion);if(motion!=null)motion.stop();}
    /**
     * Raising the generation makes any result already posted be recycled. shutdownNow stops the
     * decoder from taking further work.
     */
    void close(){pause();stopMotion();closed=true;generation++;decoder.shutdownNow();}
}
