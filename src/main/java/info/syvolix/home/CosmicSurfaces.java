/*
 * Animates chosen regions of a wallpaper bitmap, picked by its file name. Each Globe samples a
 * rectangle given in a 1280×720 reference space and splits its fine luminance detail from a
 * blurred base. On every draw it slides that detail across a tilted ellipse. Lava recolours
 * selected red-dominant pixels with travelling waves of emission. The constructor builds all
 * per-pixel tables once; draw only reads them, rewrites reusable pixel arrays and bitmaps, and
 * paints with one shared Paint whose alpha and colour filter callers may change between frames.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

final class CosmicSurfaces {
    /**
     * Layers are built once in the constructor; an unrecognised or null name leaves an empty array
     * and null lava, so draw paints nothing.
     */
    private final Globe[] globes;
    private final Lava lava;
    /**
     * Filtering smooths the upscale of globes read at reduced resolution; setAlpha and
     * setColorFilter change this one Paint, so they affect every layer at once.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    CosmicSurfaces(Bitmap source, String fileName) {
        // Globe arguments are surface, ellipse centre x/y, radii x/y, tilt in degrees, the crop
        // left/top/right/bottom in reference coordinates, and drift depth.
        Globe[] globes = new Globe[0]; Lava lava = null;
        switch (fileName == null ? "" : fileName) {
            case "space-006.webp" -> {
                globes = new Globe[]{new Globe(source, Surface.BLUE_GIANT, 975, 194, 183, 183, -20, 792, 1, 994, 190, 34),
                        moon(source, 1131, 157, 31, 0, 1098, 123, 1162, 188)};
                lava = new Lava(source);
            }
            case "space-008.webp" -> globes = new Globe[]{moon(source, 278, 230, 34, 8, 244, 197, 313, 263)};
            case "space-013.webp" -> globes = new Globe[]{new Globe(source, Surface.ICE_GIANT, 582, 298, 351, 351, -22, 246, 0, 485, 180, 34),
                    moon(source, 222, 89, 19, 0, 203, 70, 241, 108)};
            case "space-018.webp" -> globes = new Globe[]{moon(source, 368, 249, 57, 4, 311, 194, 426, 302)};
            case "space-028.webp" -> globes = new Globe[]{moon(source, 299, 244, 38, 5, 261, 205, 338, 281)};
            case "space-048.webp" -> globes = new Globe[]{new Globe(source, Surface.GALLERY_MOON, 456, 551, 80, 80, 4, 409, 473, 538, 551, 6)};
            case "space-earth.webp" -> globes = new Globe[]{new Globe(source, Surface.EARTH, 642, 2940, 2680, 2680, 0, 0, 262, 1280, 720, 34)};
            case "space-saturn.webp" -> globes = new Globe[]{new Globe(source, Surface.SATURN, 694, 353, 280, 257, -15, 420, 98, 840, 592, 58)};
            default -> {}
        }
        this.globes = globes; this.lava = lava;
    }

    /**
     * Circular globe whose depth is 13% of the radius but at least 3: radius 57 gives 7.41, radius
     * 19 gives 3.
     */
    private static Globe moon(Bitmap source, int x, int y, int radius, int rotate, int l, int t, int r, int b) {
        return new Globe(source, Surface.MOON, x, y, radius, radius, rotate, l, t, r, b, Math.max(3f, radius * .13f));
    }
    void setAlpha(int alpha) { paint.setAlpha(alpha); }
    void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    void draw(Canvas canvas, float seconds) {
        // Globes are drawn in array order, and lava always goes on top of them.
        for (Globe globe : globes) globe.draw(canvas, paint, seconds);
        if (lava != null) lava.draw(canvas, paint, seconds);
    }

    private enum Surface { SATURN, BLUE_GIANT, ICE_GIANT, EARTH, MOON, GALLERY_MOON }
    /**
     * Clamped linear ramp used to turn a margin into a soft mask: value 7 over width 14 gives 0.5,
     * and zero or negative values give 0.
     */
    private static float ramp(float value, float width) { return Math.max(0f, Math.min(1f, value / width)); }

    /**
     * Maps the reference rectangle onto the real source size, rounding the far edges up, then
     * resamples it into a width×height ARGB array. For a 2560×1440 source, reference
     * (244,197)-(313,263) crops (488,394)-(626,526). The temporary bitmap is recycled before
     * returning.
     */
    private static int[] read(Bitmap source, Rect referenceRect, int width, int height) {
        Rect crop = new Rect(referenceRect.left * source.getWidth() / 1280, referenceRect.top * source.getHeight() / 720,
                (int) Math.ceil(referenceRect.right * source.getWidth() / 1280.0), (int) Math.ceil(referenceRect.bottom * source.getHeight() / 720.0));
        Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(source, crop, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height]; copy.getPixels(pixels, 0, width, 0, 0, width, height); copy.recycle(); return pixels;
    }

    private static int channel(int value, int amount) {
        return Math.max(0, Math.min(255, value + amount));
    }

    /**
     * Weights 54, 183 and 19 sum to 256, so >> 8 keeps the result in 0..255; pure white gives 255.
     */
    private static int luma(int p) { return ((p >> 16 & 255) * 54 + (p >> 8 & 255) * 183 + (p & 255) * 19) >> 8; }

    private static final class Globe {
        private final Bitmap bitmap;
        private final RectF destination;
        private final int w, h;
        /**
         * original keeps the unmodified pixels and output is rewritten each frame; visibility is a
         * per-pixel alpha, left at zero outside the disc.
         */
        private final int[] original, output; private final byte[] visibility;
        /**
         * residual is luma minus its blur, the signed fine detail; dx and dy are drift vectors in
         * globe pixels stored ×256; cycle is the loop period in seconds.
         */
        private final short[] residual, dx, dy; private final float cycle;

        Globe(Bitmap source, Surface surface, int cx, int cy, int rx, int ry, int tiltDegrees, int left, int top, int right, int bottom, float depth) {
            Rect referenceRect = new Rect(left, top, right, bottom); destination = new RectF(referenceRect);
            // EARTH is read at 44% and any globe with rx ≥ 150 at 72%, which bounds the per-frame
            // loop; the 1280×458 EARTH crop becomes 563×202.
            float scaleToRead = surface == Surface.EARTH ? .44f : rx >= 150 ? .72f : 1f; w = Math.max(1, Math.round(referenceRect.width() * scaleToRead)); h = Math.max(1, Math.round(referenceRect.height() * scaleToRead));
            original = read(source, referenceRect, w, h); output = new int[w * h]; bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Blur radius is a tenth of rx, capped at 18, scaled like the image and never below 2:
            // rx 351 gives 18·0.72 ≈ 13.
            int blurRadius = Math.max(2, Math.round(Math.min(18f, rx * .10f) * scaleToRead)); byte[] smooth = blurLuma(original, w, h, blurRadius); residual = new short[w * h]; visibility = new byte[w * h]; dx = new short[w * h]; dy = new short[w * h];
            cycle = rx < 100 ? 9f : 14f; double radians = Math.toRadians(tiltDegrees); float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
            for (int y = 0; y < h; y++) {
                // Pixel centres are mapped back to reference coordinates so the ellipse test uses
                // the same units as cx, cy, rx and ry.
                float sourceY = top + (y + .5f) * referenceRect.height() / h;
                for (int x = 0; x < w; x++) {
                    // residual is filled for every pixel, including those outside the disc,
                    // because detail() interpolates across neighbours.
                    float sourceX = left + (x + .5f) * referenceRect.width() / w; int i = y * w + x; residual[i] = (short) (luma(original[i]) - (smooth[i] & 255));
                    float offsetX = sourceX - cx, offsetY = sourceY - cy, projectedX = (offsetX * cos + offsetY * sin) / rx, projectedY = (-offsetX * sin + offsetY * cos) / ry;
                    // After rotating by the tilt and normalising by the radii, points where the
                    // squared sum reaches 1 lie outside the ellipse and keep zero visibility and
                    // drift.
                    float dome = 1f - projectedX * projectedX - projectedY * projectedY; if (dome <= 0f) continue;
                    float domeDepth = Math.min(rx, ry) * dome; float far = Math.min(Math.min(x, w - 1 - x), Math.min(y, h - 1 - y));
                    // Alpha is the product of three soft masks: depth past 4 units inside the rim,
                    // distance from the bitmap edge, and featureMask. Small globes use ramp widths
                    // 4 and 2, and large ones 13 and 8, so neither limb nor crop border shows a
                    // hard edge.
                    visibility[i] = (byte) Math.round(ramp(domeDepth - 4f, rx < 100 ? 4f : 13f) * ramp(far, rx < 100 ? 2f : 8f) * featureMask(surface, sourceX, sourceY, rx, smooth[i] & 255) * 255f);
                    // Drift along the tilt direction, strongest at the centre of the disc.
                    float drift = (float) Math.sqrt(dome) * depth;
                    // Drift is converted from reference units to globe pixels. For EARTH at depth
                    // 34 and tilt 0, the centre value is 34·563/1280·256 ≈ 3828, which fits a
                    // short.
                    dx[i] = (short) Math.round(drift * cos * w / referenceRect.width() * 256f); dy[i] = (short) Math.round(drift * sin * h / referenceRect.height() * 256f);
                }
            }
        }

        /**
         * Returns 0..1 in reference coordinates, choosing which pixels animate. Plain moons keep
         * pixels whose blurred luma exceeds 12, or 19 when the radius is 25 or more, fading in
         * over 28 levels.
         */
        private static float featureMask(Surface surface, float x, float y, int radius, int lum) {
            return switch (surface) {
                case SATURN -> { float rx = 280f, ry = 260f, u = (x - 695f) / rx, v = (y - 353f) / ry, top = 422f - .17f * (x - 500f) - .00013f * (x - 500f) * (x - 500f), bottom = 485f - .19f * (x - 500f) - .00016f * (x - 500f) * (x - 500f); yield ramp((1f - u * u - v * v) * 130f - 14f, 15f) * ramp(Math.max(top - y, y - bottom) - 7f, 10f) * ramp(lum - 23, 48f); }
                case BLUE_GIANT -> ramp(189f - (x - 792f) * .36f - y - 8f, 15f) * ramp(996f - x, 56f);
                case ICE_GIANT -> ramp(180f - y, 32f) * ramp(480f - x, 84f);
                case EARTH -> ramp(y - (260f + .00015f * (x - 642f) * (x - 642f)) - 12f, 55f);
                // Pixels below the sloped line are cut off outright; above it they fade in over 6
                // units and with brightness.
                case GALLERY_MOON -> { float groundLine = 531f + (x - 408f) * .17f; yield y > groundLine ? 0f : ramp(groundLine - y, 6f) * ramp(lum - 16, 30f); }
                default -> ramp(lum - (radius < 25 ? 12 : 19), 28f);
            };
        }

        /**
         * Box blur through a (w+1)×(h+1) summed-area table, so each window costs four lookups.
         * Windows are clipped at the borders and divided by their true area, so edge pixels
         * average fewer samples.
         */
        private static byte[] blurLuma(int[] pixels, int w, int h, int radius) {
            int[] sum = new int[(w + 1) * (h + 1)]; for (int y = 0; y < h; y++) { int rowSum = 0; for (int x = 0; x < w; x++) { rowSum += luma(pixels[y * w + x]); sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + rowSum; } }
            byte[] out = new byte[w * h]; for (int y = 0; y < h; y++) { int top = Math.max(0, y - radius), bottom = Math.min(h, y + radius + 1); for (int x = 0; x < w; x++) { int left = Math.max(0, x - radius), right = Math.min(w, x + radius + 1); int total = sum[bottom * (w + 1) + right] - sum[top * (w + 1) + right] - sum[bottom * (w + 1) + left] + sum[top * (w + 1) + left]; out[y * w + x] = (byte) (total / ((bottom - top) * (right - left))); } }
            return out;
        }

        void draw(Canvas canvas, Paint paint, float seconds) {
            // t runs 0..1 over the cycle, shift is t in 8-bit fixed point, and smooth is a
            // smoothstep weight.
            float t = (seconds % cycle) / cycle; int shift = (int) (t * 256f); float smooth = t * t * (3f - 2f * t);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int i = y * w + x, alpha = visibility[i] & 255; if (alpha == 0) continue;
                // a is sampled at the pixel moved back by t·drift, and b one full drift further
                // on. At t=0 a reads the pixel's own position, and as t nears 1 b returns to it,
                // so the crossfade loops without a seam.
                int sx = (x << 8) - ((dx[i] * shift) >> 8), sy = (y << 8) - ((dy[i] * shift) >> 8); int base = residual[i], a = detail(sx, sy, base), b = detail(sx + dx[i], sy + dy[i], base), animated = Math.round(a + (b - a) * smooth), delta = animated - base, p = original[i];
                // delta is added equally to all three channels, clamped per channel. Skipped
                // pixels keep the zero the array started with, so they stay transparent.
                output[i] = alpha << 24 | channel(p >> 16 & 255, delta) << 16 | channel(p >> 8 & 255, delta) << 8 | channel(p & 255, delta); }
            bitmap.setPixels(output, 0, w, 0, 0, w, h); canvas.drawBitmap(bitmap, null, destination, paint);
        }

        /**
         * Bilinear sample of residual at an 8-bit fixed-point position. Positions off the last row
         * or column, or on pixels with alpha under 16, return the caller's own residual. The
         * weights multiply to 65536, hence >> 16.
         */
        private int detail(int fixedX, int fixedY, int fallback) {
            int x = fixedX >> 8, y = fixedY >> 8; if (x < 0 || y < 0 || x >= w - 1 || y >= h - 1) return fallback;
            int i = y * w + x; if ((visibility[i] & 255) < 16) return fallback; int fx = fixedX & 255, fy = fixedY & 255;
            return ((residual[i] * (256 - fx) + residual[i + 1] * fx) * (256 - fy) + (residual[i + w] * (256 - fx) + residual[i + w + 1] * fx) * fy) >> 16;
        }
    }

    private static final class Lava {
        /**
         * Fixed 625×439 region at (32,85) in reference coordinates; qualifying pixels are kept as
         * parallel arrays, with active[k] holding the pixel index.
         */
        private static final int W = 625, H = 439, LEFT = 32, TOP = 85;
        private final Bitmap bitmap;
        private final RectF destination;
        private final int[] pixels;
        private final int[] active; private final float[] phase, speed, heat;

        Lava(Bitmap source) {
            bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            destination = new RectF(LEFT, TOP, LEFT + W, TOP + H); pixels = new int[W * H];
            int[] original = read(source, new Rect(LEFT, TOP, LEFT + W, TOP + H), W, H);
            // The first pass counts qualifying pixels to size the arrays exactly and the second
            // fills them; both agree because heat depends only on pixel and index.
            int count = 0; for (int i = 0; i < original.length; i++) if (heat(original[i], i) > 0) count++;
            active = new int[count]; phase = new float[count]; speed = new float[count]; heat = new float[count];
            for (int i = 0, next = 0; i < original.length; i++) { float value = heat(original[i], i); if (value <= 0) continue;
                int x = i % W + LEFT, y = i / W + TOP; active[next] = i; heat[next] = value;
                // Phase is a piecewise linear gradient chosen by region plus two sine wobbles, so
                // emission sweeps across the area instead of pulsing in unison. Speed varies
                // around 1.55 ± 0.38.
                float b = x < 400 && y < 466 ? x * .055f + y * .096f : y <= 445 ? x * .038f + y * .120f : x * .055f + y * .060f;
                phase[next] = b + (float) Math.sin(x * .029f - y * .019f) * 1.65f + (float) Math.sin(y * .063f + x * .022f) * .72f;
                speed[next] = 1.55f + (float) Math.sin(x * .006f + y * .003f) * .38f; next++; }
        }

        private float heat(int p, int i) {
            int x = i % W + LEFT, y = i / W + TOP;
            // A pixel needs to fall in one of four regions and have ramped margins of red over
            // 130, red over green by 30, and green over blue by 9.
            boolean main = x < 403 && y > Math.max(89f, x * .72f + 78f) && y < Math.min(477f, x * 1.28f + 204f);
            boolean cap = x > 223 && x < 470 && y > 256 && y < 297;
            boolean lip = x > 383 && x < 592 && y > 274 && y > .5f * x + 62f && y < .83f * x + 35f;
            boolean tongue = y > 403 && y < 519 && x > 300;
            if (!(main || cap || lip || tongue)) return 0f;
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            return ramp(r - 130, 70f) * ramp(r - g - 30, 62f) * ramp(g - b - 9, 26f);
        }

        void draw(Canvas canvas, Paint paint, float seconds) {
            for (int k = 0; k < active.length; k++) {
                // A distorted cosine mapped to 0..1; squaring it sharpens the peaks.
                float wave = (float) Math.cos(phase[k] - speed[k] * seconds + Math.sin((phase[k] - speed[k] * seconds) * .68f) * .4f) * .5f + .5f;
                float emission = wave * wave, alpha = heat[k] * (24f + emission * 155f);
                // Alpha spans 24·heat to 179·heat. Colour runs from (255,64,12) at emission 0 to
                // (255,222,95) at 1, and pixels never listed stay transparent.
                pixels[active[k]] = Math.round(alpha) << 24 | 255 << 16 | (64 + Math.round(emission * 158f)) << 8 | (12 + Math.round(83f * emission * emission));
            }
            bitmap.setPixels(pixels, 0, W, 0, 0, W, H); canvas.drawBitmap(bitmap, null, destination, paint);
        }
    }
}
