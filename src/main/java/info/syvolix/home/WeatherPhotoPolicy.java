/*
 * Returns the largest power-of-two sample size, capped at 16, that keeps both sides at least the
 * target size; invalid sizes give 1.
 */
package info.syvolix.home;

final class WeatherPhotoPolicy {
    static int sample(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0 || targetWidth <= 0 ||
                targetHeight <= 0) return sample;
        // 4000x3000 against 1920x1080: 2 gives 2000x1500, 4 would give 1000 wide, so the result is
        // 2.
        while (sample < 16 && width / (sample * 2) >= targetWidth &&
                height / (sample * 2) >= targetHeight) sample *= 2;
        return sample;
    }
}
