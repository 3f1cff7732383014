/*
 * Renders animated water over chosen regions of a poster. The constructor looks up the poster name
 * to add hard-coded polygons to one clip path and to pick a wave style. It then copies the poster
 * pixels under the polygons' padded bounds into a small patch bitmap and lays a regular vertex
 * grid over those bounds. Each draw call displaces the grid vertices with time-based sine waves,
 * draws the patch through that mesh clipped to the polygons, and adds fading highlight strokes in
 * a style-dependent tint. setAlpha and setColorFilter adjust the shared paints between draws; an
 * unknown poster or a null bitmap leaves the patch null, so draw does nothing.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Animates the authored water areas of a poster with a mesh distortion of the
 * poster itself and drifting highlight streaks.
 */
final class PhotoWater {
    /**
     * Copy of the poster region inside the padded bounds; null makes draw a no-op.
     */
    private final Bitmap patch;
    /**
     * Mesh cell counts; the vertex grid has (columns + 1) × (rows + 1) points, as drawBitmapMesh
     * expects for this mesh size.
     */
    private final int columns, rows;
    /**
     * Per-vertex rest position in design coordinates and wave strength, indexed row * (columns +
     * 1) + column.
     */
    private final float[] sourceX, sourceY, depth;
    /**
     * Interleaved x,y output, rewritten on every draw into the same array.
     */
    private final float[] vertices;
    private final Path surface = new Path();
    /**
     * Padded polygon bounds limited to the 1280x720 frame; set once in the constructor and read by
     * every draw.
     */
    private final RectF bounds = new RectF();
    private final Paint photo = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint reflection = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float amplitude, wavelength, speed;
    /**
     * Overall alpha 0–255, set on the photo paint directly and folded into every streak alpha.
     */
    private int opacity = 255;
    private int tint;

    /** Builds the water mesh over the poster's authored water polygons (1280x720 design space);
     *  the poster name selects one of three wave styles. */
    PhotoWater(Bitmap source, String poster) {
        // Set before map() adds polygons, so where two areas overlap, the overlap is left out of
        // the clip.
        surface.setFillType(Path.FillType.EVEN_ODD);
        // map() both returns the style (0, 1 or 2) and appends the polygons to surface, so it must
        // run before the emptiness check; an unknown or null name adds none.
        int waveStyle = map(poster == null ? "" : poster);
        // Style 2 gives the strongest, longest and fastest waves, style 0 the calmest.
        amplitude = waveStyle == 2 ? 2.45f : waveStyle == 1 ? 1.55f : 0.95f;
        wavelength = waveStyle == 2 ? 32f : waveStyle == 1 ? 23f : 17f;
        speed = waveStyle == 2 ? 0.93f : waveStyle == 1 ? 0.74f : 0.57f;
        // With no polygons or no bitmap, every array stays null and draw() returns at once.
        if (surface.isEmpty() || source == null) {
            patch = null;
            columns = 0;
            rows = 0;
            depth = null;
            sourceX = sourceY = null;
            vertices = null;
            return;
        }

        surface.computeBounds(bounds, true);
        // The 5-unit padding is larger than the largest vertical mesh offset (1.53 × 2.45 ≈ 3.75
        // units), so away from the frame edges the displaced patch still covers the clipped
        // polygons; intersect then keeps the bounds inside the design frame.
        bounds.inset(-5f, -5f);
        bounds.intersect(0f, 0f, 1280f, 720f);
        // Patch size follows the source resolution but never exceeds the design-space size, with
        // at least 2 pixels; e.g. bounds 920 wide on a 1920-wide bitmap give min(920, 1380) = 920,
        // and on a 640-wide one min(920, 460) = 460.
        int patchW = Math.max(2, Math.min((int) Math.ceil(bounds.width()),
                Math.round(bounds.width() * source.getWidth() / 1280f)));
        int patchH = Math.max(2, Math.min((int) Math.ceil(bounds.height()),
                Math.round(bounds.height() * source.getHeight() / 720f)));
        patch = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        Canvas baker = new Canvas(patch);
        // Scaling then translating maps design point (bounds.left, bounds.top) to the patch
        // origin; drawing the whole source into the 1280x720 rect fits the poster to design space
        // whatever its pixel size.
        baker.scale(patchW / bounds.width(), patchH / bounds.height());
        baker.translate(-bounds.left, -bounds.top);
        baker.drawBitmap(source, null,
                new RectF(0, 0, 1280f, 720f), photo);

        // About 34 design units per column and 8 per row; e.g. 920x300 bounds give 28 columns, 38
        // rows and 29 × 39 = 1131 vertices.
        columns = Math.max(2, (int) Math.ceil(bounds.width() / 34f));
        rows = Math.max(2, (int) Math.ceil(bounds.height() / 8f));
        int points = (columns + 1) * (rows + 1);
        sourceX = new float[points];
        sourceY = new float[points];
        depth = new float[points];
        vertices = new float[points * 2];
        for (int row = 0; row <= rows; row++) {
            // v runs from 0 to 1 down the rows, so depth goes from 0.23 on the top row to 1.0 on
            // the bottom row.
            float v = row / (float) rows;
            for (int column = 0; column <= columns; column++) {
                float u = column / (float) columns;
                int index = row * (columns + 1) + column;
                // Rest positions form an even grid exactly over bounds, so an undisplaced mesh
                // draws the patch back where it was copied from.
                sourceX[index] = bounds.left + bounds.width() * u;
                sourceY[index] = bounds.top + bounds.height() * v;
                // Distortion strength grows from the top of the area towards the bottom.
                depth[index] = 0.23f + 0.77f * v;
            }
        }
        if (waveStyle == 2) tint = Color.rgb(160, 209, 225);
        else if (waveStyle == 1) tint = Color.rgb(160, 210, 218);
        else tint = Color.rgb(205, 216, 212);
        // Round caps soften the ends of the short highlight strokes.
        reflection.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Appends one closed polygon from flat x,y pairs in design coordinates; it expects an even
     * count of at least two values.
     */
    private void area(int... polygon) {
        surface.moveTo(polygon[0], polygon[1]);
        for (int index = 2; index < polygon.length; index += 2)
            surface.lineTo(polygon[index], polygon[index + 1]);
        surface.close();
    }

    /**
     * Each case adds its poster's polygons to surface as a side effect and returns the wave style;
     * unknown names add nothing and return 0.
     */
    private int map(String poster) {
        switch (poster) {
            case "nature-milkyway.webp":
                area(368,432,1279,429,1279,638,1229,657,1178,664,1119,663,1049,650,978,654,945,677,947,719,448,719,407,679,377,651,319,633,264,635,215,622,198,585,157,565,163,503,302,454);
                return 0;
            case "nature-autumn.webp":
                area(82,394,1279,397,1279,719,564,719,547,690,482,672,466,670,414,687,383,672,464,651,461,631,414,605,376,593,342,602,319,634,313,650,276,641,269,611,314,590,355,568,349,550,303,536,263,541,251,548,233,525,204,501,141,485,98,463);
                return 0;
            case "nature-sakura.webp":
                area(526,435,635,431,771,426,902,424,1058,430,1167,429,1279,426,1279,719,724,719,701,678,677,656,656,622,613,593,558,579,491,579,479,551,460,535,474,515,453,487,470,465,519,461);
                return 0;
            case "nature-waterfall.webp":
                area(298,569,377,548,454,537,506,530,549,523,620,517,685,509,751,506,790,506,805,516,881,511,918,506,941,511,919,526,874,538,829,541,794,556,749,560,711,578,650,585,630,598,556,607,485,592,424,593,371,603,330,603,301,592);
                return 2;
            case "nature-geyser.webp":
                area(252,351,383,329,559,318,819,316,1016,326,1116,344,1062,361,1055,386,967,404,888,423,758,441,587,449,453,432,334,416,237,386);
                return 0;
            case "nature-coast.webp":
                area(192,270,635,272,643,295,721,305,837,301,887,309,971,315,1022,326,1033,342,972,353,922,362,873,367,850,378,879,395,907,411,984,425,1056,443,1131,448,1154,471,1068,477,939,482,885,499,796,497,710,478,599,474,528,454,456,419,412,393,326,356,268,336,194,323);
                area(574,491,681,517,720,545,771,559,862,558,932,540,1020,560,1013,582,1046,609,1002,643,923,657,866,628,802,620,744,585,674,568,600,527);
                return 2;
            case "nature-lagoon.webp":
                area(426,364,1279,357,1279,719,652,719,625,672,589,643,502,624,435,577,483,556,481,536,412,514,378,492,328,475,283,468,248,454,237,405,309,389,401,384);
                return 1;
            case "nature-aurora.webp":
                area(349,407,1279,404,1279,719,690,719,637,672,562,664,513,591,473,562,423,549,382,559,346,556,343,499,290,494);
                area(781,640,793,613,826,598,871,597,923,608,944,634,910,659,852,675,806,660);
                return 0;
            case "steampunk-024.webp":
                area(665,526,771,521,900,516,977,513,1044,528,1137,531,1201,529,1279,535,1279,566,1202,565,1154,578,1158,596,1186,608,1166,628,1125,615,1085,621,1059,636,1012,637,981,650,958,645,942,617,914,602,874,599,848,575,807,567,765,570,732,579,690,563);
                return 0;
            case "steampunk-029.webp":
                area(0,478,86,478,141,477,195,479,213,482,214,498,196,512,199,517,250,518,301,522,316,530,371,535,415,542,410,551,377,551,368,557,362,565,356,556,348,554,340,560,335,567,327,557,322,546,306,544,297,545,291,539,282,540,275,536,262,536,251,544,247,555,238,557,231,555,219,563,210,572,204,577,196,576,190,580,196,585,208,585,229,590,259,592,285,590,306,589,309,591,303,600,289,609,264,626,246,640,240,649,226,653,221,659,217,648,207,642,204,631,192,629,188,624,178,617,165,619,161,606,151,599,143,600,136,595,119,595,109,601,103,608,91,609,86,615,78,617,73,623,70,638,62,644,57,640,48,641,42,638,33,642,29,632,17,623,18,612,10,601,0,598);
                area(223,666,239,661,255,652,261,645,275,650,291,653,301,653,306,657,299,662,290,668,285,678,278,685,261,689,244,690,228,692,209,687,211,683,225,678);
                return 2;
            case "steampunk-049.webp":
                area(1162,313,1279,303,1279,719,1064,719,1049,676,1039,651,1046,638,1063,652,1081,651,1091,626,1100,610,1113,599,1137,603,1160,629,1189,650,1172,609,1148,594,1120,580,1086,572,1065,565,1049,536,1030,498,1011,481,978,475,936,482,916,488,914,458,961,439,1017,433,1055,446,1081,446,1114,445,1142,436,1148,419,1126,401,1124,386,1140,365);
                return 2;
            case "steampunk-airship.webp":
                area(895,568,971,568,1064,578,1163,593,1279,614,1279,627,1231,638,1191,646,1155,636,1110,630,1081,623,1034,625,1005,611,974,616,952,626,920,629,902,614);
                return 0;
            case "cyberpunk-001.webp":
                area(852,391,903,387,970,391,981,402,1004,408,993,416,963,427,940,438,904,431,853,423);
                area(1080,456,1156,445,1223,438,1279,436,1279,502,1241,495,1188,482,1100,469);
                return 0;
            case "cyberpunk-041.webp":
                area(1106,438,1171,414,1236,407,1260,411,1279,427,1279,719,1192,719,1158,694,1109,679,1095,652,1131,637,1151,613,1140,587,1104,569);
                return 1;
            case "cyberpunk-037.webp":
                area(688,461,771,445,828,435,887,429,905,430,889,456,908,474,998,483,1062,480,1077,493,1034,517,1005,547,985,580,1015,605,1080,617,1178,616,1279,608,1279,719,892,719,831,683,769,658,702,625,622,597,539,555,501,535,510,497,565,481,567,478,585,488,642,486,675,477);
                return 1;
            case "cyberpunk-032.webp":
                area(705,446,760,425,836,405,905,397,958,401,985,423,1003,442,1104,458,1279,493,1279,719,533,719,553,634,588,552,623,492);
                return 1;
            case "cyberpunk-007.webp":
                area(743,474,862,456,988,438,1079,437,1137,448,1134,470,1071,469,1014,483,977,504,969,531,1010,551,1090,563,1162,561,1206,548,1230,537,1279,546,1279,719,833,719,795,665,824,652,834,639,814,621,767,612,704,599,686,568,714,535);
                return 1;
            case "cyberpunk-002.webp":
                area(738,427,794,408,881,394,925,397,938,425,976,441,1066,454,1151,469,1279,492,1279,719,642,719,648,630,680,578,716,556,747,511,751,482,734,460);
                return 1;
            case "space-013.webp":
                area(430,389,584,382,774,379,931,376,1081,376,1154,381,1118,389,1081,391,1071,398,1103,403,1194,401,1247,404,1279,406,1279,444,1220,445,1188,439,1163,440,1132,450,1104,459,1119,465,1196,469,1279,467,1279,530,1172,524,1085,519,1016,518,939,512,859,514,789,516,751,509,712,489,650,477,643,463,598,454,552,441,522,434,475,432,438,423);
                area(1001,430,1012,416,1040,413,1062,420,1070,429,1050,435,1024,434);
                return 0;
            case "space-006.webp":
                area(1014,465,1052,463,1093,464,1108,466,1071,477,1038,493,1025,501,1048,515,1080,521,1101,530,1041,546,991,551,954,551,916,543,873,538,892,529,848,521,838,514,869,505,924,496,965,484);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Clamps to 0–255; the streak paint's alpha is recomputed from opacity on every draw, so only
     * the photo paint is set here.
     */
    void setAlpha(int value) {
        opacity = Math.max(0, Math.min(255, value));
        photo.setAlpha(opacity);
    }

    /**
     * The same filter goes on both paints, so the mesh and the streaks are recoloured together.
     */
    void setColorFilter(ColorFilter filter) {
        photo.setColorFilter(filter);
        reflection.setColorFilter(filter);
    }

    void draw(Canvas canvas, float time) {
        // Skips all work for a missing patch or full transparency.
        if (patch == null || opacity == 0) return;
        // cycle grows linearly with time at the style's speed; every wave and streak term below
        // depends on it.
        float cycle = time * speed;
        for (int index = 0; index < depth.length; index++) {
            float x = sourceX[index], y = sourceY[index], strength = depth[index];
            // Vertical position is divided by an effective wavelength that shrinks with depth:
            // 0.5028 × wavelength on the top row and 0.78 × wavelength on the bottom row, so
            // ripples are tighter higher up; subtracting cycle moves the crests towards larger y
            // as time advances.
            float local = (y - bounds.top) / (wavelength * (0.42f + 0.36f * strength));
            float phase = local - cycle * 0.90f;
            // The main swell is bent slowly across x by a second sine, and a cross wave at 1.89
            // times the phase adds chop.
            float sea = (float) Math.sin(phase + 0.0035f * x +
                    0.53f * (float) Math.sin(0.44f * cycle + 0.016f * x));
            float cross = (float) Math.sin(1.89f * phase - 0.012f * x - 0.36f * cycle);
            // Offsets scale with amplitude and depth, reaching at most 1.06 × amplitude sideways
            // and 1.53 × amplitude vertically; for style 0 on the bottom row that is about 1.0 and
            // 1.45 units.
            vertices[index * 2] = x + amplitude * strength * (0.32f * cross + 0.74f * sea);
            vertices[index * 2 + 1] = y + amplitude * strength * (0.41f * cross + 1.12f * sea);
        }

        // save and restoreToCount bracket the clip, so it does not carry over to later drawing on
        // the caller's canvas.
        int layer = canvas.save();
        canvas.clipPath(surface);
        // Mesh and clip use the same design coordinates as the polygons; with a null colour array,
        // each vertex is drawn as given.
        canvas.drawBitmapMesh(patch, columns, rows, vertices, 0, null, 0, photo);

        reflection.setColor(tint);
        // Roughly one streak row per wavelength of height, at least 4; e.g. 300 units high with
        // wavelength 17 gives 18 rows of 5 streaks each.
        int runs = Math.max(4, Math.round(bounds.height() / wavelength));
        for (int run = 0; run < runs; run++) {
            for (int drop = 0; drop < 5; drop++) {
                // Staggered lanes offset each drop's start, so the streaks of one run do not move
                // in step.
                float lane = (run + drop * 0.41f) / runs;
                float flow = cycle * 0.043f + lane;
                // Keeps flow in [0, 1), so each streak drifts down and then wraps back to the top.
                flow -= (float) Math.floor(flow);
                // Quadratic easing speeds streaks up towards the bottom; flow 0.5 places a streak
                // at 0.18 + 0.14 = 0.32 of the height.
                float y = bounds.top + bounds.height() * (0.72f * flow * flow + 0.28f * flow);
                // Drop d centres near (d + 0.48) / 5 of the width and wobbles by up to 0.36 / 5 of
                // the width over time.
                float slot = (drop + 0.48f + 0.36f *
                        (float) Math.sin(run * 17.72 + drop * 2.17 + cycle * 0.21)) / 5f;
                float x = bounds.left + bounds.width() * slot;
                // fade is 0 at flow 0 and at flow 1, so a streak is invisible when it wraps and
                // does not pop.
                float fade = (float) Math.sin(flow * Math.PI);
                // Example: flow 0.5 with style 0 gives length (5 + 9.5) × 1.35 ≈ 19.6 units.
                float length = (5f + 19f * flow) * (amplitude + 0.4f);
                // At flow 0.5 and full opacity this is round(255 × 0.0735 × 1) = 19.
                reflection.setAlpha(Math.round(opacity * (0.035f + 0.077f * flow) * fade * fade));
                reflection.setStrokeWidth(0.47f + flow * 0.70f);
                // Two slightly rising segments, with a gap between 0.25 and 0.43 of the length,
                // form one broken glint.
                canvas.drawLine(x - length, y, x + length * 0.25f, y - 0.48f, reflection);
                canvas.drawLine(x + length * 0.43f, y - 0.53f,
                        x + length * 0.90f, y - 0.83f, reflection);
            }
        }
        canvas.restoreToCount(layer);
    }
}
