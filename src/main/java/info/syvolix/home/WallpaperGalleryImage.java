/*
 * Decodes one gallery scene at a target size chosen by SaverPolicy.decodeSize, which is told
 * whether the device counts as memory-constrained. Bundled scenes come from the screensaver asset
 * folder, downloaded ones from their local file when present, and otherwise from the scene-motion
 * asset folder.
 */
package info.syvolix.home;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import java.io.IOException;

/** Memory-bounded target-size decode for bundled and downloaded gallery scenes. */
final class WallpaperGalleryImage {
    static Bitmap decode(Context context, SaverGallery.Scene scene, int maxWidth, int maxHeight)
            throws IOException {
        ImageDecoder.Source source = scene.bundled
                ? ImageDecoder.createSource(context.getAssets(), "screensaver/" + scene.file)
                : scene.available(context)
                        ? ImageDecoder.createSource(scene.local(context))
                        : ImageDecoder.createSource(context.getAssets(), "scene-motion/" + scene.file);
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // Constrained means no ActivityManager, a low-RAM device, or a per-app memory class under
        // 256 MB.
        boolean constrained = activityManager == null || activityManager.isLowRamDevice()
                || activityManager.getMemoryClass() < 256;
        return ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
            int[] size = SaverPolicy.decodeSize(info.getSize().getWidth(), info.getSize().getHeight(),
                    maxWidth, maxHeight, constrained);
            decoder.setTargetSize(size[0], size[1]);
            // The software allocator keeps pixels in app memory rather than in a hardware bitmap.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
    }
}
