/*
 * Animates chosen regions of a scene photo by redrawing pieces of it over itself on every frame,
 * using a 1280x720 coordinate space that source() maps onto the bitmap's real size. The
 * constructor reads the scene name and builds a fixed set of layers: rotating wheels, flickering
 * glows, mesh-warped flow regions, surf overlays and, for two scenes, a sweeping beam. draw paints
 * them in a fixed order each frame, all driven by the same time value. The shared photo and light
 * paints carry the alpha and color filter set from outside, so every layer fades and tints
 * together. A sprite sheet, decoded once into a static cache, gives extra textures for three
 * scenes.
 */
package info.syvolix.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

final class SteampunkMotion {
    /**
     * Shared by all instances and filled at most once by the synchronized parts method; it stays
     * null until a call with non-null resources decodes the sheet.
     */
    private static Bitmap cachedParts;

    /**
     * The scene every layer samples; its pixel size can differ from 1280x720, so source() rescales
     * areas before reading it.
     */
    private final Bitmap original;
    /**
     * Non-null only for the three names checked in the constructor, and only when the sheet has
     * been decoded.
     */
    private final Bitmap parts;
    /**
     * Carries the public alpha and color filter; beam and Surf lower its alpha for one draw and
     * set it back to alpha afterwards.
     */
    private final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Used for gradient glows; halo and beam set its shader and alpha on each call, because the
     * two features share it.
     */
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Wheel> wheels = new ArrayList<>();
    private final ArrayList<Flame> flames = new ArrayList<>();
    private final ArrayList<Flow> flows = new ArrayList<>();

    /**
     * Region of the sprite sheet that draw paints into skyArea, in scene coordinates, when beacon
     * is 49.
     */
    private final Rect skySource = new Rect(0, 200, 396, 339);
    private final RectF skyArea = new RectF(532f, 55f, 1072f, 244f);
    private final Path beam = new Path();

    /**
     * Sheet region stretched over beamShape, a unit box from x 0 to 1 and y -1 to 1, so the canvas
     * transform in beam alone sets the beam's length, width and bend.
     */
    private final Rect beamSource = new Rect(0, 347, 240, 443);
    private final RectF beamShape = new RectF(0f, -1f, 1f, 1f);
    /**
     * Unit-radius gradient at the origin; halo scales the canvas so that it fills an ellipse of
     * any size.
     */
    private final RadialGradient warm = new RadialGradient(0f, 0f, 1f,
            new int[]{0xffffe9b3, 0xbaffb455, 0x58f68c38, 0x00ff9237},
            new float[]{0f, .24f, .57f, 1f}, Shader.TileMode.CLAMP);
    /**
     * Runs along x from 0 to 1, matching the unit path built in beam, and fades to transparent at
     * the far end.
     */
    private final LinearGradient beamLight = new LinearGradient(0f, 0f, 1f, 0f,
            new int[]{0xd0ffdb92, 0xc4ffcc83, 0x72ffbe72, 0x00ffbb74},
            new float[]{0f, .21f, .61f, 1f}, Shader.TileMode.CLAMP);
    private final ArrayList<Surf> breakers = new ArrayList<>();
    /**
     * 0 means no beam; 49 picks the night values in beam and any other nonzero value picks the
     * other set.
     */
    private int beacon;
    /**
     * Clamped to 0..255 by setAlpha; at 0 draw returns at once.
     */
    private int alpha = 255;

    /**
     * With no resources the sheet is used only if an earlier instance has already decoded it into
     * the cache.
     */
    SteampunkMotion(Bitmap original, String name) {
        this(null, original, name);
    }

    SteampunkMotion(Resources resources, Bitmap original, String name) {
        this.original = original;
        // Only these three scenes ask for the sheet; for any other name parts is null and the
        // sheet is never decoded.
        parts = "steampunk-021.webp".equals(name) || "steampunk-029.webp".equals(name)
                || "steampunk-049.webp".equals(name) ? parts(resources) : null;
        // Without a name or a photo no layers are built, and draw returns early for a null photo
        // anyway.
        if (name == null || original == null) return;
        // A name not listed here leaves every list empty and beacon at 0, so draw paints nothing.
        switch (name) {
            case "steampunk-workshop.webp":
                wheel(1060f, 237f, 27.3f, 28.4f, 13f);
                wheel(1160f, 238.5f, 23.7f, 24f, -15f);
                wheel(667f, 384f, 13f, 21f, 20f);
                wick(95f, 287f, 17f, 26f);
                wick(1118f, 408f, 29f, 38f);
                flow(1071, 347, 1152, 437, 3, 7f, .80f);
                break;
            case "steampunk-airship.webp":
                wheel(760f, 280f, 13f, 20f, 21f);
                wheel(707f, 297f, 7f, 14f, -28f);
                wheel(795.5f, 321f, 8f, 12f, 31f);
                wick(628f, 283f, 5f, 8f);
                wick(38f, 460f, 12f, 20f);
                flow(249, 1, 487, 159, 1, 22f, .055f);
                flow(886, 549, 1086, 612, 2, 3f, .42f);
                break;
            case "steampunk-observatory.webp":
                // wheel returns the new instance so fields such as tilt or mask can be set right
                // after it is added.
                wheel(930f, 284f, 37f, 55f, 7f).tilt = 11f;
                wick(1042f, 511f, 15f, 26f);
                wick(1188f, 224f, 8f, 12f);
                wick(92f, 151f, 18f, 17f);
                flow(532, 316, 624, 346, 1, 8f, .07f);
                break;
            case "steampunk-011.webp":
                wheel(54.4f, 303f, 72f, 71f, 10f).mask = polygon(
                        1, 249, 43, 235, 88, 242, 113, 264, 128, 291, 126, 319, 107, 346, 75, 368, 43, 369, 15, 356, 1, 344);
                wheel(77.7f, 561f, 28f, 29f, -22f);
                wheel(148f, 578.1f, 42f, 43f, 14f);
                wheel(481f, 73.5f, 22f, 24f, -17f);
                wick(256f, 137f, 11f, 19f);
                wick(278f, 137f, 11f, 18f);
                break;
            case "steampunk-021.webp":
                // With the sheet, this wheel takes its texture from a sheet region, its tile is
                // widened past the 622.5..693.3 face, and the foreground strip is clipped out so
                // the photo shows through there; without the sheet a plain photo wheel with
                // smaller radii is used.
                if (parts != null) {
                    Wheel clockWheel = new Wheel(657.9f, 214.8f, 35.4f, 35.2f, 12f, new Rect(0, 0, 136, 135));
                    clockWheel.tile.set(616f, 173f, 700f, 256f);
                    clockWheel.foreground = polygon(661, 178, 673, 180, 673, 246, 662, 249);
                    wheels.add(clockWheel);
                } else {
                    wheel(657.9f, 214.8f, 33f, 34f, 12f);
                }
                wheel(547.6f, 165.5f, 16.8f, 16.8f, -24f);
                wheel(635f, 145f, 9f, 11f, 32f);
                wick(131f, 144f, 13f, 20f);
                wick(151f, 145f, 12f, 19f);
                wick(224f, 302f, 8f, 11f);
                wick(1044f, 372f, 7f, 9f);
                flow(900, 135, 1007, 229, 3, 8f, .32f);
                flow(350, 545, 749, 698, 2, 2f, .46f);
                break;
            case "steampunk-024.webp":
                wheel(339.7f, 389f, 20.3f, 34.8f, 12f);
                wick(608f, 558f, 8f, 15f);
                wick(625f, 558f, 7f, 14f);
                wick(424f, 476f, 7f, 11f);
                break;
            case "steampunk-029.webp":
                // Turns on the beam with the non-night parameters.
                beacon = 29;
                wheel(875.7f, 309.6f, 31f, 34f, 14f);
                // This wheel exists only when the sheet loaded; otherwise nothing moves at this
                // spot.
                if (parts != null) {
                    Wheel sheetWheel = new Wheel(1106f, 551f, 76f, 73f, -9f, new Rect(144, 0, 294, 150));
                    sheetWheel.mask = polygon(1031, 572, 1029, 551, 1032, 533, 1041, 513, 1053, 499, 1068, 490,
                            1084, 483, 1104, 481, 1123, 482, 1141, 487, 1153, 494, 1163, 504, 1165, 521,
                            1156, 526, 1144, 518, 1123, 510, 1102, 511, 1082, 518, 1066, 531, 1054, 546,
                            1049, 569, 1052, 580, 1037, 579);
                    wheels.add(sheetWheel);
                }
                flow(0, 0, 791, 168, 1, 34f, .05f);
                // The mask limits the warp to this polygon inside the flow's rectangle.
                flow(12, 252, 540, 336, 1, 18f, .046f).mask = polygon(
                        12, 252, 540, 252, 540, 290, 461, 290, 408, 301, 373, 315, 346, 336, 12, 336);
                wick(1187f, 440f, 12f, 16f);
                wick(1246f, 408f, 6f, 9f);
                break;
            case "steampunk-031.webp":
                Wheel crown = wheel(108f, 241f, 64f, 88f, 12f);
                crown.mask = polygon(53, 180, 74, 164, 104, 155, 140, 177, 167, 210, 174, 248,
                        164, 289, 143, 317, 111, 330, 54, 300);
                crown.foreground = polygon(98, 242, 109, 239, 101, 326, 90, 323);
                wheel(140.4f, 372.5f, 33f, 37.5f, -28f).mask = polygon(
                        115, 343, 136, 335, 158, 343, 172, 360, 174, 378, 162, 400, 140, 409, 115, 400);
                wick(370f, 119f, 17f, 25f);
                wick(990f, 226f, 12f, 14f);
                flow(739, 83, 877, 189, 3, 9f, .35f);
                break;
            case "steampunk-041.webp":
                wheel(343f, 70.4f, 57f, 56f, 14f).mask = polygon(
                        328, 14, 351, 14, 374, 24, 392, 43, 400, 66, 396, 91, 385, 113, 363, 126, 327, 127);
                wick(284f, 263f, 13f, 28f);
                wick(842f, 76f, 16f, 19f);
                wick(1135f, 422f, 11f, 12f);
                flow(942, 204, 1075, 294, 3, 10f, .34f);
                break;
            case "steampunk-049.webp":
                beacon = 49;
                wheel(515f, 271f, 16.6f, 24.4f, 16f);
                wheel(499.4f, 313f, 20.6f, 23.8f, -15f);
                wheel(529.3f, 343.6f, 14.3f, 21f, 19f);
                flow(810, 1, 1111, 110, 1, 16f, .054f);
                flow(876, 323, 1279, 716, 2, 7f, .26f).mask = polygon(
                        891, 369, 939, 395, 947, 415, 925, 432, 966, 438, 994, 435, 1019, 437, 1040, 431,
                        1062, 446, 1098, 441, 1132, 439, 1144, 424, 1123, 412, 1110, 390, 1082, 382,
                        1065, 389, 1048, 392, 1035, 408, 1017, 425, 977, 409, 955, 410, 922, 386, 898,
                        358, 891, 336, 1279, 324, 1279, 717, 944, 717, 946, 680, 973, 665, 1015, 650,
                        1028, 644, 1042, 637, 1059, 648, 1078, 644, 1083, 627, 1092, 607, 1105, 595,
                        1123, 600, 1142, 611, 1157, 618, 1169, 633, 1180, 641, 1163, 622, 1148, 608,
                        1124, 592, 1100, 586, 1080, 605, 1062, 625, 1051, 610, 1046, 573, 1036, 558,
                        1025, 548, 1023, 525, 1013, 507, 986, 493, 946, 494, 924, 516, 900, 500, 879, 478);
                // Each surf overlay gets its own speed and phase, so the three pulse out of step.
                breakers.add(new Surf(1014, 496, 1146, 618, 10f, 7f, .21f, 0f));
                breakers.add(new Surf(956, 608, 1217, 704, 12f, 8f, .18f, 2.7f));
                breakers.add(new Surf(923, 419, 1168, 469, 6f, 2.8f, .14f, 1.5f));
                wick(334f, 528f, 5f, 8f);
                break;
        }
    }

    /**
     * Synchronized so that concurrent constructors decode the sheet only once; inScaled false
     * keeps its pixels at their stored size, so the fixed Rects above address the right pixels. If
     * decoding fails the cache stays null and the next call tries again.
     */
    private static synchronized Bitmap parts(Resources resources) {
        if (cachedParts == null && resources != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            cachedParts = BitmapFactory.decodeResource(resources, R.drawable.motion_steam_parts, options);
        }
        return cachedParts;
    }

    /**
     * Out-of-range input is clamped, e.g. 300 becomes 255 and -5 becomes 0; the light paint takes
     * its alpha from this field on each draw.
     */
    void setAlpha(int value) {
        alpha = Math.max(0, Math.min(255, value));
        photo.setAlpha(alpha);
    }

    /**
     * Applied to both paints so that glows are tinted the same way as the photo layers.
     */
    void setColorFilter(ColorFilter value) {
        photo.setColorFilter(value);
        light.setColorFilter(value);
    }

    /**
     * Later layers cover earlier ones, so wheels and flames sit above flows and surf and the beam
     * sits on top of everything; time is one clock that every layer multiplies by its own speed.
     */
    void draw(Canvas canvas, float time) {
        // Android throws when asked to draw a recycled bitmap, and several layers read the photo
        // lazily, so drawing stops here instead.
        if (alpha == 0 || original == null || original.isRecycled()) return;
        for (int i = 0; i < flows.size(); i++) flows.get(i).draw(canvas, time);
        if (beacon == 49 && parts != null) canvas.drawBitmap(parts, skySource, skyArea, photo);
        for (int i = 0; i < breakers.size(); i++) breakers.get(i).draw(canvas, time);
        for (int i = 0; i < wheels.size(); i++) wheels.get(i).draw(canvas, time);
        for (int i = 0; i < flames.size(); i++) flames.get(i).draw(canvas, time);
        if (beacon != 0) beam(canvas, time);
    }

    /**
     * A null sheet source makes the wheel sample its texture from the photo itself.
     */
    private Wheel wheel(float x, float y, float rx, float ry, float speed) {
        Wheel gear = new Wheel(x, y, rx, ry, speed, null);
        wheels.add(gear);
        return gear;
    }

    /**
     * Reads x,y pairs and closes the shape, e.g. polygon(1,2,3,4,5,6) is a triangle; an odd count
     * of values fails with an index error on the last pair.
     */
    private static Path polygon(float... xy) {
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
        return path;
    }

    /**
     * Start edges are floored and end edges ceiled so the rect covers the whole area, then clamped
     * to the bitmap. For a 640x360 bitmap, area 1071..1152 by 347..437 gives left 535, right 576,
     * top 173, bottom 219.
     */
    private Rect source(RectF area) {
        float sx = original.getWidth() / 1280f;
        float sy = original.getHeight() / 720f;
        return new Rect(
                Math.max(0, (int) Math.floor(area.left * sx)),
                Math.max(0, (int) Math.floor(area.top * sy)),
                Math.min(original.getWidth(), (int) Math.ceil(area.right * sx)),
                Math.min(original.getHeight(), (int) Math.ceil(area.bottom * sy)));
    }

    private void wick(float x, float y, float rx, float ry) {
        flames.add(new Flame(x, y, rx, ry));
    }

    /**
     * brightness is on a 0..255 scale and is multiplied by alpha, e.g. brightness 204 gives light
     * alpha 204 at alpha 255 and 102 at alpha 128.
     */
    private void halo(Canvas canvas, float x, float y, float rx, float ry, float brightness) {
        int state = canvas.save();
        canvas.translate(x, y);
        canvas.scale(rx, ry);
        light.setShader(warm);
        light.setAlpha((int) (alpha * brightness / 255f));
        canvas.drawCircle(0f, 0f, 1f, light);
        canvas.restoreToCount(state);
    }

    /**
     * The angle grows linearly with time; its cosine sets the projected length, so the beam
     * shrinks, vanishes and reappears mirrored as it turns, while its sine bends the beam and
     * warms the halo.
     */
    private void beam(Canvas canvas, float time) {
        boolean nightLighthouse = beacon == 49;
        float x = nightLighthouse ? 477f : 883f;
        float y = nightLighthouse ? 144f : 95f;
        float angle = time * (nightLighthouse ? .51f : .448f) + (nightLighthouse ? 0f : .43f);
        float cosine = (float) Math.cos(angle);
        float sine = (float) Math.sin(angle);
        // A negative length mirrors the drawing to the other side of the pivot through the scale
        // below.
        float length = cosine * (nightLighthouse ? 630 : 556);
        // The beam is drawn only while its projected length is visible.
        if (Math.abs(length) > 2f) {
            // Width is 62% to 100% of the base width, e.g. night beam at cosine .5 gives
            // 65*(.62+.19) = 52.65.
            float coreWidth = (nightLighthouse ? 65 : 53) * (.62f + .38f * Math.abs(cosine));
            float curve = sine * (nightLighthouse ? 30 : 21);
            int state = canvas.save();
            canvas.translate(x, y);
            // Canvas steps apply to points in reverse order: y is scaled by coreWidth, then
            // shifted by curve*x, then x is stretched by length, so the far end is offset by curve
            // and spans coreWidth each way.
            canvas.scale(length, 1f);
            if (parts != null) {
                canvas.skew(0f, curve);
                canvas.scale(1f, coreWidth);
                // Lowered for this one bitmap and restored just after, so later users of photo get
                // the normal alpha.
                photo.setAlpha((int) (alpha * (nightLighthouse ? 0.89f : 0.65f)));
                canvas.drawBitmap(parts, beamSource, beamShape, photo);
                photo.setAlpha(alpha);
            } else {
                light.setShader(beamLight);
                // rewind reuses the path's storage; the path branch starts 6 units wide at the
                // pivot and widens to 2*coreWidth at the far end.
                beam.rewind();
                beam.moveTo(0f, -3f);
                beam.lineTo(1f, curve - coreWidth);
                beam.lineTo(1f, curve + coreWidth);
                beam.lineTo(0f, 3f);
                beam.close();
                light.setAlpha((int) (alpha * .52f));
                canvas.drawPath(beam, light);
            }
            canvas.restoreToCount(state);
        }
        // Warmth counts only while sine is positive, so halo brightness runs from 78 when sine is
        // 0 or less up to 222 at sine 1.
        float warmth = Math.max(0f, sine);
        halo(canvas, x, y, nightLighthouse ? 33f : 27f, nightLighthouse ? 26f : 23f,
                144f * warmth * warmth + 78f);
    }

    /**
     * Returns the flow so that a mask can be attached after it is added.
     */
    private Flow flow(int left, int top, int right, int bottom, int mode, float amplitude, float speed) {
        Flow result = new Flow(left, top, right, bottom, mode, amplitude, speed);
        flows.add(result);
        return result;
    }

    /**
     * Splits a wheel's area into a fixed backing, with the spokes painted out, and a spoke layer
     * that rotates over it; both are built lazily on the first draw.
     */
    private final class Wheel {
        /**
         * Angular steps per turn, 2.5 degrees each; every angle index is wrapped into this range.
         */
        private static final int SAMPLES = 144;

        final float x;
        final float y;
        final float rx;
        final float ry;
        final float speed;
        final Bitmap texture;
        final Rect src;
        final RectF tile;
        final RectF fixedTile;
        final Rect fixedSrc;
        final Path aperture = new Path();
        private final RectF face = new RectF();
        Path mask;
        Path foreground;
        float tilt;
        private Bitmap spokes;
        private Bitmap backing;

        Wheel(float x, float y, float rx, float ry, float speed, Rect sheetSource) {
            this.x = x;
            this.y = y;
            this.rx = rx;
            this.ry = ry;
            this.speed = speed;
            // Padded 3 units past the ellipse so that scaling and filtering do not clip its edge.
            fixedTile = new RectF(x - rx - 3f, y - ry - 3f, x + rx + 3f, y + ry + 3f);
            fixedSrc = source(fixedTile);
            if (sheetSource == null) {
                texture = original;
                src = fixedSrc;
                // The pixel-aligned source rect is mapped back into scene units, so the sampled
                // pixels and their target area match exactly.
                tile = new RectF(fixedSrc.left * 1280f / original.getWidth(), fixedSrc.top * 720f / original.getHeight(),
                        fixedSrc.right * 1280f / original.getWidth(), fixedSrc.bottom * 720f / original.getHeight());
            } else {
                texture = parts;
                src = sheetSource;
                // A sheet wheel maps its texture onto the face alone unless the caller widens tile
                // afterwards.
                tile = new RectF(x - rx, y - ry, x + rx, y + ry);
            }
            // Default clip when no mask is set.
            aperture.addOval(x - rx, y - ry, x + rx, y + ry, Path.Direction.CW);
        }

        // Finds the spoke angles in the photo, then paints a spoke-free backing ring and a separate spoke layer.
        private void prepare() {
            // Patch side is three times the larger radius, held to 32..240, e.g. rx 72 gives 216
            // and rx 7, ry 14 gives 42.
            int size = Math.max(32, Math.min(240, Math.round(Math.max(rx, ry) * 3f)));
            float center = (size - 1) * .5f;
            face.set(x - rx, y - ry, x + rx, y + ry);
            Bitmap patch = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(patch);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Where tile lands inside the patch, in patch pixels, used when drawing a sheet
            // texture.
            RectF target = new RectF(
                    (tile.left - face.left) * size / face.width(), (tile.top - face.top) * size / face.height(),
                    (tile.right - face.left) * size / face.width(), (tile.bottom - face.top) * size / face.height());
            canvas.save();
            // The whole photo is drawn at 1280x720 through a transform that makes the face fill
            // the patch exactly.
            canvas.translate(-face.left * size / face.width(), -face.top * size / face.height());
            canvas.scale(size / face.width(), size / face.height());
            canvas.drawBitmap(original, null, new RectF(0, 0, 1280, 720), paint);
            canvas.restore();
            int area = size * size;
            int[] sceneColors = new int[area];
            int[] sprite = new int[area];
            int[] shell = new int[area];
            patch.getPixels(sceneColors, 0, size, 0, 0, size, size);
            int[] pixels = sceneColors;
            // Sheet wheels take their spoke colors from the sheet, while spoke detection and the
            // backing still use the scene pixels.
            if (texture != original) {
                patch.eraseColor(0);
                canvas.drawBitmap(texture, src, target, paint);
                pixels = new int[area];
                patch.getPixels(pixels, 0, size, 0, 0, size, size);
            }
            patch.recycle();
            int[] spoke = new int[SAMPLES];
            // For every angle, 9 radii from .45 to about .74 of the radius are scored: strength
            // there minus the smaller of the strengths 9 steps (22.5 degrees) to either side,
            // counting only positive differences.
            for (int angle = 0; angle < SAMPLES; angle++) {
                for (int i = 0; i < 9; i++) {
                    float distance = .45f + i * .036f;
                    int here = strength(polar(sceneColors, size, center, distance, angle));
                    int left = strength(polar(sceneColors, size, center, distance, angle - 9));
                    int right = strength(polar(sceneColors, size, center, distance, angle + 9));
                    spoke[angle] += Math.max(0, here - Math.min(left, right));
                }
            }
            ArrayList<Integer> peaks = new ArrayList<>();
            int strongest = 0;
            for (int angle = 0; angle < SAMPLES; angle++)
                strongest = Math.max(strongest, spoke[angle]);
            for (int angle = 0; angle < SAMPLES; angle++) {
                // A peak must reach both 22 and 20% of the strongest score, e.g. 60 when the
                // strongest is 300.
                if (spoke[angle] < Math.max(22f, strongest * .20f)) continue;
                boolean local = true;
                // Must be a maximum within 5 steps on each side; an equal value on the left
                // disqualifies it, so a flat run keeps only its first sample, and a completely
                // flat score yields no peaks.
                for (int neighbour = -5; neighbour <= 5; neighbour++) {
                    if (spoke[wrap(angle + neighbour)] > spoke[angle] ||
                            neighbour < 0 && spoke[wrap(angle + neighbour)] == spoke[angle])
                        local = false;
                }
                if (local) peaks.add(angle);
            }

            // One ring per patch pixel of radius, e.g. center 107.5 gives 108 rings; index 0 stays
            // unused.
            int ringCount = (int) Math.ceil(center);
            float[][] ringPower = new float[ringCount + 1][SAMPLES];
            int[][] ringColor = new int[ringCount + 1][SAMPLES];
            for (int ring = 1; ring <= ringCount; ring++) {
                float distance = ring / (float) ringCount;
                for (int angle = 0; angle < SAMPLES; angle++) {
                    // 72 is half of SAMPLES, the largest circular gap, so with no peaks every
                    // power is zero and the wheel looks unchanged.
                    int distanceToSpoke = 72;
                    for (int peak : peaks) {
                        int direct = Math.abs(angle - peak);
                        distanceToSpoke = Math.min(distanceToSpoke, Math.min(direct, SAMPLES - direct));
                    }
                    float radian = distanceToSpoke * (float) (Math.PI * 2 / SAMPLES);
                    // Wheels whose center x equals one of these four values get the wider .115
                    // cut.
                    float threshold = x == 108f || x == 343f || x == 54.4f || x == 148f ? .115f : .078f;
                    // Power is 1 near a spoke and falls to 0 once the arc length passes the
                    // threshold, with slope 45. At threshold .078 and distance 1, one step (.0436)
                    // gives 1 and two steps give 0; at distance .5, three steps give about .57.
                    ringPower[ring][angle] = Math.min(1f, Math.max(0f,
                            (threshold - radian * distance) * 45f));
                }
                for (int angle = 0; angle < SAMPLES; angle++) {
                    // Expands left and right, up to 24 steps each way, over the angles the spoke
                    // covers, then blends the ring colors just past both ends to fill the gap.
                    // With start 2 below and end 3 above, the weight is 3/7 towards b.
                    int start = angle;
                    while (angle - start < 24 && ringPower[ring][wrap(start)] > .01f) start--;
                    int end = angle;
                    while (end - angle < 24 && ringPower[ring][wrap(end)] > .01f) end++;
                    int a = polar(sceneColors, size, center, distance, start - 1);
                    int b = polar(sceneColors, size, center, distance, end + 1);
                    ringColor[ring][angle] = blend(a, b, (angle - start + 1f) / (end - start + 2f));
                }
            }

            // u and v are about -1..1 across the patch; the rim factor ramps up from radius .285
            // and down toward .82, so the hub and outer edge keep the photo's own pixels. Radius
            // .3 gives (.015)*24 = .36.
            for (int py = 0; py < size; py++) {
                for (int px = 0; px < size; px++) {
                    int i = py * size + px;
                    float u = (px - center) / (center + .5f);
                    float v = (py - center) / (center + .5f);
                    float radius = (float) Math.sqrt(u * u + v * v);
                    float rim = Math.min(1f, Math.min((radius - .285f) * 24f, (.82f - radius) * 25f));
                    if (rim <= 0f) continue;
                    // Bitmap y grows downward, as in polar, so angle indexes from atan2 match the
                    // ones used in the sampling above.
                    int angle = wrap(Math.round((float) (Math.atan2(v, u) * SAMPLES / (Math.PI * 2))));
                    int ring = Math.max(1, Math.min(ringCount, Math.round(ringCount * radius)));
                    float energy = ringPower[ring][angle];
                    // The backing pixel paints the interpolated ring color over a spoke, with
                    // opacity from the rim and the spoke's power.
                    if (energy > .02f)
                        shell[i] = Math.round(rim * 255f * energy) << 24 | (ringColor[ring][angle] & 0x00ffffff);
                    // Sheet wheels swap the detected power for a fixed petal pattern: 8 spokes
                    // when x is below 800, otherwise 6, turned by 18 degrees. On a spoke's center
                    // line the sine is 0, giving .077*38, which is clamped to 1.
                    if (texture != original) {
                        int petalCount = x < 800f ? 8 : 6;
                        float phase = (float) Math.atan2(v, u) - (float) Math.toRadians(x < 800f ? 0 : 18);
                        energy = Math.max(0f, Math.min(1f, (.077f - Math.abs((float) Math.sin(phase * petalCount * .5f)) * 2f / petalCount * radius) * 38f));
                    }
                    if (energy > .02f)
                        sprite[i] = Math.round(rim * 255f * energy) << 24 | (pixels[i] & 0x00ffffff);
                }
            }
            // Once spokes is non-null the wheel counts as prepared and draw skips prepare from
            // then on.
            spokes = Bitmap.createBitmap(sprite, size, size, Bitmap.Config.ARGB_8888);
            backing = Bitmap.createBitmap(shell, size, size, Bitmap.Config.ARGB_8888);
        }

        /**
         * Also works for negative input, e.g. -3 gives 141 and 150 gives 6.
         */
        private int wrap(int value) {
            return ((value % SAMPLES) + SAMPLES) % SAMPLES;
        }

        /**
         * turn counts sample steps and distance is a fraction of the radius; results are clamped
         * to the patch, e.g. turn 36 (90 degrees) at distance 1 lands on the bottom row in the
         * middle column.
         */
        private int polar(int[] pixels, int size, float center, float distance, int turn) {
            double angle = turn * (Math.PI * 2 / SAMPLES);
            int px = Math.max(0, Math.min(size - 1, Math.round((float) Math.cos(angle) * distance * center + center)));
            int py = Math.max(0, Math.min(size - 1, Math.round(center + (float) Math.sin(angle) * distance * center)));
            return pixels[py * size + px];
        }

        /**
         * Red plus a quarter of green plus red, minus blue. For 0xffc080: (192+255)/4 = 111, then
         * 111+255-128 = 238.
         */
        private int strength(int color) {
            int red = (color >> 16) & 0xff;
            return (((color >> 8) & 0xff) + red) / 4 + red - (color & 0xff);
        }

        /**
         * The alpha byte is dropped, so callers OR their own alpha into the top bits.
         */
        private int blend(int a, int b, float f) {
            float keep = 1f - f;
            int red = Math.round(((a >> 16) & 0xff) * keep + ((b >> 16) & 0xff) * f);
            int green = Math.round(((a >> 8) & 0xff) * keep + ((b >> 8) & 0xff) * f);
            int blue = Math.round((a & 0xff) * keep + (b & 0xff) * f);
            return red << 16 | green << 8 | blue;
        }

        /**
         * Runs prepare on the drawing thread the first time. The backing stays fixed while spokes
         * turn time*speed degrees; the scale to rx, ry before the rotation and the inverse after
         * it make the spokes follow the ellipse, and tilt lines the ellipse axes up with the
         * wheel.
         */
        void draw(Canvas canvas, float time) {
            if (spokes == null) prepare();
            int state = canvas.save();
            canvas.clipPath(mask == null ? aperture : mask);
            if (foreground != null) canvas.clipOutPath(foreground);
            canvas.drawBitmap(backing, null, face, photo);
            canvas.translate(x, y);
            if (tilt != 0f) canvas.rotate(tilt);
            canvas.scale(rx, ry);
            // Taking the angle modulo 360 keeps it small as time grows.
            canvas.rotate((time * speed) % 360f);
            canvas.scale(1f / rx, 1f / ry);
            if (tilt != 0f) canvas.rotate(-tilt);
            canvas.translate(-x, -y);
            canvas.drawBitmap(spokes, null, face, photo);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Each flame draws two pulsing halos: a wide outer glow and a narrow, brighter core.
     */
    private final class Flame {
        final float x;
        final float y;
        final float rx;
        final float ry;
        final float phase;

        Flame(float x, float y, float rx, float ry) {
            this.x = x;
            this.y = y;
            this.rx = rx;
            this.ry = ry;
            // Derived from position so that flames flicker out of step, e.g. (95, 287) gives 29.45
            // + 238.21 = 267.66.
            phase = x * .31f + y * .83f;
        }

        void draw(Canvas canvas, float time) {
            // Three sines of different rates give beat values from about -.03 to .99, so outer
            // brightness stays near 41..202.
            float beat = .48f + sin(time * 5.2f + phase) * .22f
                    + sin(time * 9.8f + phase * .7f) * .19f
                    + sin(time * 15.5f + phase * .24f) * .10f;
            float sway = rx * .14f * sin(time * 5.8f + phase);
            // As beat rises the outer glow grows and moves up by up to .16 of ry.
            halo(canvas, x + sway, y + ry * (.05f - .16f * beat), rx * (.70f + .30f * beat),
                    ry * (.73f + .29f * beat), 46f + 158f * beat);
            halo(canvas, x + sway * .6f, y + ry * .06f, rx * .32f,
                    ry * (.32f + .24f * beat), 70f + 165f * beat);
        }
    }

    /**
     * Copies a photo region and warps it through a bitmap mesh on each frame; border weights are
     * zero, so its edges stay put and blend with the photo.
     */
    private final class Flow {
        final Bitmap region;
        final float[] base;
        final float[] verts;
        final float[] weight;
        final float[] phase;
        final int columns;
        final int rows;
        final int mode;
        final float amplitude;
        final float speed;
        Path mask;

        Flow(int left, int top, int right, int bottom, int mode, float amplitude, float speed) {
            this.mode = mode;
            this.amplitude = amplitude;
            this.speed = speed;
            RectF area = new RectF(left, top, right, bottom);
            Rect source = source(area);
            int width = right - left;
            int height = bottom - top;
            // The copy is capped at the area's size in scene units, so a photo larger than
            // 1280x720 is scaled down into it.
            int safeWidth = Math.min(source.width(), width);
            int safeHeight = Math.min(source.height(), height);
            region = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
            new Canvas(region).drawBitmap(original, source, new Rect(0, 0, safeWidth, safeHeight), photo);
            // One column per 24 units and one row per 19, at least 4 each; an 81x90 area gives a
            // 4x4 grid, i.e. 25 vertices and 50 floats.
            columns = Math.max(4, width / 24);
            rows = Math.max(4, height / 19);
            base = new float[(columns + 1) * (rows + 1) * 2];
            verts = new float[base.length];
            weight = new float[(columns + 1) * (rows + 1)];
            phase = new float[weight.length];
            int at = 0;
            for (int row = 0; row <= rows; row++) {
                for (int column = 0; column <= columns; column++, at++) {
                    float u = column / (float) columns;
                    float v = row / (float) rows;
                    base[at * 2] = left + width * u;
                    base[at * 2 + 1] = top + height * v;
                    // sin(pi*u)*sin(pi*v) is 0 on every border and 1 at the center, so the
                    // movement peaks mid-region.
                    weight[at] = (float) (Math.sin(u * Math.PI) * Math.sin(v * Math.PI));
                    // Mode 1 gets a small phase spread for a broad slow sway; other modes change
                    // phase by 6 over the height, so waves run along the rows.
                    phase[at] = mode == 1 ? u * .24f + v * .13f : u * .80f + v * 6f;
                }
            }
        }

        void draw(Canvas canvas, float time) {
            float moving = time * speed;
            for (int i = 0; i < weight.length; i++) {
                float drift = weight[i] * amplitude;
                // Mode 1 repeats every 2*pi/speed time units, the others every 1/speed, e.g. speed
                // .80 gives 1.25.
                float wave = sin((mode == 1 ? 1f : 6.28f) * moving + phase[i]);
                // Mode 1 moves mostly sideways, mode 2 diagonally and any other mode mostly
                // vertically, opposite to the wave.
                float x = (mode == 1 ? wave : wave * (mode == 2 ? .65f : .25f));
                float y = (mode == 1 ? wave * .09f : (mode == 2 ? wave * .6f : -wave));
                verts[i * 2] = base[i * 2] + x * drift;
                verts[i * 2 + 1] = base[i * 2 + 1] + y * drift;
            }
            int state = canvas.save();
            if (mask != null) canvas.clipPath(mask);
            // columns and rows must match the grid behind verts, (columns+1)*(rows+1) points.
            canvas.drawBitmapMesh(region, columns, rows, verts, 0, null, 0, photo);
            canvas.restoreToCount(state);
        }
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    /**
     * Pulls foam-like pixels out of a photo region and slides that overlay back and forth while
     * fading it in and out.
     */
    private final class Surf {
        final RectF area;
        final Bitmap foam;
        final float advance;
        final float lift;
        final float speed;
        final float phase;

        Surf(int left, int top, int right, int bottom, float advance, float lift, float speed, float phase) {
            this.advance = advance;
            this.lift = lift;
            this.speed = speed;
            this.phase = phase;
            area = new RectF(left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            foam = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(foam).drawBitmap(original, source(area), new Rect(0, 0, width, height), photo);
            int[] pixels = new int[width * height];
            foam.getPixels(pixels, 0, width, 0, 0, width, height);
            // Keeps only bright, bluish pixels, fading them out towards the edges.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = y * width + x;
                    int pixel = pixels[at];
                    int blue = pixel & 255;
                    int green = pixel >> 8 & 255;
                    int red = pixel >> 16 & 255;
                    // Alpha needs green above 69 (full at 130), blue at least 17 above red (full
                    // at 40 above) and a 9-pixel edge fade. Green 100, blue 180, red 150 at the
                    // center gives .508*.565*255 = 73.
                    float foamBright = Math.max(0f, Math.min(1f, (green - 69f) / 61f));
                    float warmAway = Math.max(0f, Math.min(1f, (blue - red - 17f) / 23f));
                    float fade = Math.min(1f, Math.min(Math.min(x, width - 1 - x), Math.min(y, height - 1 - y)) / 9f);
                    pixels[at] = pixel & 0x00ffffff | (int) (fade * 255f * foamBright * warmAway) << 24;
                }
            }
            foam.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        void draw(Canvas canvas, float time) {
            // One full cycle per 1/speed time units, e.g. about 4.76 for speed .21.
            float turn = time * speed * 6.283185f + phase;
            float pulse = .5f - (float) Math.cos(turn) * .5f;
            // Smoothstep eases the pulse in and out at both ends of its 0..1 range.
            pulse = pulse * pulse * (3f - pulse * 2f);
            int state = canvas.save();
            // At the peak the foam sits advance units left and lift units up, with a bob of 1.2
            // units at twice the rate.
            canvas.translate(-advance * pulse, -lift * pulse + sin(turn * 2f) * 1.2f);
            // Opacity runs from 16% to 95% of alpha and is restored right after the draw.
            photo.setAlpha((int) (alpha * (pulse * .79f + .16f)));
            canvas.drawBitmap(foam, null, area, photo);
            photo.setAlpha(alpha);
            canvas.restoreToCount(state);
        }
    }
}
