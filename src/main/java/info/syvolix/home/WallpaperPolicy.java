package info.syvolix.home;

/** Bounds user wallpaper import cost while retaining enough detail for a 4K surface. */
public final class WallpaperPolicy {
    public static final long MAX_BYTES = 32L * 1024 * 1024;

    public static int sample(int width, int height) {
        int sample = 1;
        // Rounds up, so 3841 pixels at sample 1 still doubles; a 7680x4320 image gets sample 2 and
        // an 8000-pixel width gets sample 4.
        while ((width + sample - 1) / sample > 3840 || (height + sample - 1) / sample > 2160) {
            sample *= 2;
        }
        return sample;
    }

    public static boolean valid(long bytes, int width, int height) {
        return bytes >= 0 && bytes <= MAX_BYTES && width > 0 && height > 0
                && (long) width * height <= 100_000_000L;
    }
}
