/*
 * Animates overlays on a set of named industrial photographs, working in a 1280 by 720 coordinate
 * space. The constructor uses the file name to build a water outline, a machine footprint, or
 * both. A footprint becomes a Mechanism, which cuts that part out of the source bitmap once and
 * later swings it about a pivot, while a prepared patch hides the gap the part leaves behind. draw
 * takes a phase value and paints, in order, the swinging part, shimmer clipped to the water
 * outline (plus expanding rings on one picture), and falling streaks on another. setAlpha and
 * setColorFilter change the shared paints, and opacity scales every colour that tint sets.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

final class IndustrialMotion {
    /**
     * Selects shapes in the constructor and effects in draw, so both must use the same name
     * literals.
     */
    private final String file;
    /**
     * Paint for the Mechanism bitmaps; the filter flag smooths their scaling into region, and
     * setAlpha sets its alpha directly.
     */
    private final Paint photo = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every vector effect; colour, width and style are set again before each use, so no
     * earlier setting can leak into a later one.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Clip region for the reflections; it stays empty for names without water, and then draw skips
     * that whole block.
     */
    private final Path water = new Path();
    /**
     * Null for names without a footprint, in which case draw skips the swinging part.
     */
    private final Mechanism part;
    /**
     * Last alpha passed to setAlpha, 0 to 255; tint multiplies it into every ink colour because
     * setColor overwrites ink's alpha each time.
     */
    private int opacity = 255;

    IndustrialMotion(Bitmap source, String file) {
        this.file = file;
        Path machine = new Path();
        // With even-odd filling, a small outline that lies inside a larger one becomes a hole in
        // the footprint rather than more solid area.
        machine.setFillType(Path.FillType.EVEN_ODD);
        // Switching on a null String throws NullPointerException, so file must be non-null; names
        // not listed reach default and get no part and no water.
        switch (file) {
            case "industrial-047.webp":
                part = null;
                outline(water, 326, 459, 397, 437, 510, 402, 590, 409, 629, 403, 641, 393,
                        636, 375, 616, 367, 705, 339, 790, 347, 859, 355, 908, 372, 935, 387, 944, 406, 932, 421,
                        892, 437, 821, 453, 738, 466, 641, 477, 537, 484, 426, 484, 347, 479, 323, 473);
                break;
            case "industrial-007.webp":
                part = null;
                outline(water, 446, 385, 480, 367, 565, 356, 700, 351, 879, 350, 877, 383,
                        887, 393, 922, 398, 1000, 403, 1113, 402, 1125, 386, 1278, 394, 1278, 539, 1110, 528, 925,
                        511, 765, 490, 595, 460, 486, 430, 446, 413, 435, 401);
                break;
            case "industrial-steelcity.webp":
                part = null;
                outline(water, 565, 452, 620, 449, 625, 454, 750, 460, 751, 477, 829, 477, 831, 457, 902,
                        463, 901, 470, 960, 471, 1115, 482, 1278, 496, 1278, 706, 969, 696, 930, 680, 856, 657, 801,
                        629, 767, 620, 709, 608, 654, 606, 616, 599, 575, 571, 564, 555);
                break;
            case "industrial-013.webp":
                outline(machine, 409, 283, 407, 287, 409, 294, 408, 298, 406, 300, 400, 300, 398, 297,
                        397, 297, 397, 301, 396, 302, 397, 304, 397, 320, 396, 323, 397, 324, 400, 323, 419, 331,
                        421, 331, 426, 334, 429, 334, 435, 339, 436, 338, 450, 338, 452, 339, 453, 316, 451, 313,
                        447, 313, 446, 314, 442, 310, 442, 306, 444, 300, 442, 296, 441, 297, 439, 296, 438, 298,
                        436, 296, 436, 292, 434, 289, 424, 289, 421, 284, 413, 288);
                outline(machine, 424, 331, 426, 330, 428, 333, 426, 334);
                // Thin slanted strips joined to the same footprint, so they are cut out and rotate
                // together with the main outline.
                wire(machine, 410, 209, 409, 283, .72f);
                wire(machine, 420, 208, 419, 283, .76f);
                wire(machine, 424, 208, 423, 281, .65f);
                wire(machine, 435, 207, 434, 287, .58f);
                wire(machine, 442, 206, 441, 295, .63f);
                // The strips start at y 206 to 209, so the pivot at 423, 207 sits at their upper
                // end and the part hangs from it.
                part = new Mechanism(source, machine, 423, 207, 1.85f, .54f);
                // This is the only name with both a part and water; in draw it reaches the final
                // else branch of the reflections.
                outline(water, 4, 481, 283, 481, 298, 491, 300, 520, 276, 542, 226, 562, 217, 563,
                        218, 547, 209, 533, 194, 524, 141, 524, 116, 531, 108, 540, 108, 568, 79, 580, 4, 591);
                break;
            case "industrial-012.webp":
                outline(machine, 950, 220, 950, 224, 947, 226, 945, 226, 943, 229, 943, 231, 934, 239, 932,
                        239, 914, 254, 908, 258, 906, 258, 902, 263, 902, 277, 904, 278, 905, 295, 906, 296, 906, 309,
                        904, 310, 902, 313, 902, 322, 904, 326, 908, 329, 908, 331, 910, 331, 913, 329, 915, 330, 914,
                        331, 914, 343, 915, 344, 915, 353, 916, 354, 916, 370, 920, 375, 931, 379, 953, 380, 954, 381,
                        956, 380, 970, 380, 971, 379, 979, 379, 984, 377, 990, 377, 993, 374, 995, 374, 1000, 370, 1000,
                        339, 1001, 338, 1001, 331, 1003, 330, 1003, 327, 1004, 326, 1008, 326, 1011, 323, 1011, 311,
                        1010, 311, 1009, 308, 1007, 307, 1007, 287, 1008, 286, 1009, 261, 1004, 255, 1000, 255, 969,
                        234, 966, 231, 966, 227, 965, 226, 960, 227, 956, 222, 954, 222, 952, 219);
                outline(machine, 910, 276, 913, 274, 913, 272, 919, 266, 935, 255, 944, 247, 948, 246,
                        952, 250, 957, 250, 962, 246, 965, 249, 992, 266, 997, 271, 999, 283, 998, 284, 995, 284, 987,
                        281, 979, 281, 972, 279, 969, 279, 968, 280, 946, 280, 945, 281, 937, 281, 936, 282, 926, 283,
                        913, 289, 911, 289, 910, 288);
                outline(machine, 951, 234, 956, 228, 959, 232, 959, 238, 951, 238);
                part = new Mechanism(source, machine, 956, 224, 2.65f, .64f);
                break;
            case "industrial-022.webp":
                outline(machine, 772, 223, 771, 225, 768, 227, 767, 232, 766, 233, 765, 232, 762, 236,
                        762, 240, 757, 250, 755, 257, 750, 262, 745, 263, 742, 265, 742, 279, 744, 281, 743, 288,
                        746, 290, 746, 318, 744, 320, 739, 322, 727, 323, 720, 325, 713, 330, 713, 334, 719, 340, 719,
                        358, 717, 360, 717, 365, 723, 371, 723, 375, 724, 376, 724, 388, 726, 394, 726, 402, 730, 407,
                        734, 408, 740, 412, 747, 413, 748, 414, 756, 414, 757, 415, 775, 415, 777, 417, 783, 417, 784,
                        415, 800, 415, 801, 414, 809, 414, 810, 413, 819, 412, 830, 407, 832, 405, 831, 393, 832, 392,
                        832, 386, 833, 385, 834, 369, 841, 364, 841, 354, 838, 354, 837, 353, 838, 336, 844, 332, 844,
                        325, 840, 322, 833, 320, 821, 319, 820, 318, 808, 318, 806, 316, 806, 275, 808, 273, 808, 264,
                        811, 262, 810, 246, 809, 245, 804, 245, 803, 243, 794, 244, 790, 238, 789, 229, 788, 230, 786,
                        229, 783, 225, 777, 226, 776, 225, 773, 225);
                outline(machine, 790, 267, 791, 268, 791, 273, 794, 275, 794, 305, 795, 306, 795, 316, 794,
                        317, 786, 317, 785, 316, 784, 317, 780, 317, 779, 316, 778, 318, 775, 318, 772, 316, 766, 319,
                        757, 319, 756, 318, 756, 290, 759, 288, 760, 278, 762, 276, 768, 274, 772, 274, 773, 275, 774,
                        273, 776, 273, 779, 271, 781, 271, 783, 269);
                outline(machine, 775, 241, 780, 239, 784, 248, 771, 252);
                outline(machine, 758, 257, 764, 241, 763, 254);
                part = new Mechanism(source, machine, 774, 225, 2.45f, .61f);
                break;
            case "industrial-robotics.webp":
                outline(machine, 379, 299, 368, 299, 367, 300, 360, 301, 357, 303, 349, 305, 338, 311, 338,
                        316, 337, 318, 341, 320, 341, 323, 343, 325, 343, 327, 341, 328, 336, 334, 333, 334, 333, 338,
                        332, 339, 333, 349, 329, 352, 329, 362, 328, 364, 331, 366, 332, 365, 336, 365, 342, 368, 341,
                        380, 342, 383, 344, 384, 344, 387, 346, 392, 346, 397, 347, 398, 350, 397, 353, 398, 353, 400,
                        355, 401, 355, 407, 358, 406, 358, 399, 357, 398, 358, 384, 359, 383, 364, 383, 365, 384, 365,
                        387, 367, 389, 367, 393, 368, 392, 368, 384, 370, 383, 370, 377, 374, 374, 375, 372, 375, 367,
                        374, 366, 377, 364, 376, 337, 378, 334, 377, 333, 377, 330, 372, 326, 372, 322, 374, 319, 377,
                        319, 376, 317, 373, 315, 375, 314, 374, 303, 375, 302, 376, 303);
                outline(machine, 335, 350, 339, 346, 339, 358, 336, 362, 334, 361);
                outline(machine, 343, 372, 347, 371, 347, 383, 344, 382);
                outline(machine, 361, 367, 366, 367, 365, 380, 362, 382);
                part = new Mechanism(source, machine, 357, 306, 2.6f, .83f);
                break;
            case "industrial-032.webp":
                outline(machine, 836, 270, 837, 272, 840, 273, 840, 280, 842, 283, 842, 285, 850, 294,
                        851, 300, 847, 305, 842, 305, 836, 301, 836, 297, 838, 295, 838, 289, 839, 288, 839, 283, 838,
                        283, 835, 287, 832, 288, 830, 287, 831, 291, 828, 297, 828, 305, 830, 310, 836, 316, 841, 318,
                        850, 318, 856, 315, 861, 310, 864, 305, 864, 294, 860, 286, 851, 280, 851, 273, 853, 272, 853,
                        270);
                part = new Mechanism(source, machine, 844, 274, 7.2f, .79f);
                break;
            case "industrial-powerhall.webp":
                outline(machine, 244, 199, 242, 199, 238, 204, 238, 209, 239, 210, 236, 211, 236, 220, 237,
                        220, 240, 224, 242, 222, 247, 223, 246, 217, 248, 216, 248, 212, 244, 209, 244, 206, 246,
                        205);
                outline(machine, 241, 213, 245, 212, 245, 217, 242, 218);
                outline(machine, 241, 224, 245, 223, 246, 228, 244, 231, 241, 229);
                part = new Mechanism(source, machine, 243, 193, 5.6f, .65f);
                break;
            case "industrial-042.webp":
                outline(machine, 641, 228, 639, 229, 634, 236, 632, 246, 628, 250, 606, 250, 605, 249, 602,
                        249, 597, 253, 595, 257, 589, 257, 588, 258, 588, 273, 590, 275, 590, 282, 592, 283, 592, 313,
                        587, 316, 588, 327, 586, 329, 586, 331, 591, 334, 589, 340, 589, 344, 587, 347, 587, 356, 588,
                        357, 588, 360, 596, 367, 597, 370, 597, 388, 600, 392, 602, 400, 611, 406, 621, 405, 627, 407,
                        656, 407, 657, 406, 663, 406, 664, 405, 672, 404, 673, 403, 674, 395, 680, 387, 681, 367, 683,
                        364, 687, 364, 687, 361, 691, 356, 691, 344, 690, 342, 687, 340, 687, 334, 691, 332, 689, 329,
                        691, 315, 688, 313, 686, 313, 684, 311, 685, 305, 684, 304, 684, 297, 683, 296, 683, 285, 685,
                        283, 687, 283, 688, 260, 682, 253, 674, 253, 673, 252, 667, 252, 666, 251, 664, 252, 659, 252,
                        651, 243, 648, 243, 647, 242, 647, 239, 643, 234, 644, 233);
                outline(machine, 603, 267, 607, 263, 608, 264, 617, 264, 618, 265, 635, 265, 636, 267, 642,
                        267, 643, 266, 671, 266, 676, 273, 675, 278, 677, 283, 677, 307, 678, 310, 672, 312, 664, 312,
                        663, 311, 652, 311, 647, 309, 641, 309, 639, 308, 636, 310, 600, 311, 598, 307, 599, 306, 599,
                        283, 602, 281, 602, 274, 603, 273, 602, 272, 602, 269);
                outline(machine, 638, 236, 642, 234, 646, 238, 647, 242, 645, 246, 642, 247, 637, 246, 636,
                        242);
                outline(machine, 687, 345, 689, 349, 690, 353, 689, 359, 686, 362, 686, 358);
                part = new Mechanism(source, machine, 641, 230, 2.8f, .68f);
                break;
            default:
                part = null;
        }
        // Round caps give the short reflection dashes and rain streaks rounded ends; nothing else
        // changes the cap later.
        ink.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Takes x, y pairs and closes the polygon back to the first point; it needs an even count of
     * at least two, because an odd count makes points[i + 1] run past the end.
     */
    private static void outline(Path target, int... points) {
        target.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) target.lineTo(points[i], points[i + 1]);
        target.close();
    }

    /**
     * Adds a closed quadrilateral of the given width, measured horizontally at both ends. For
     * example, 410, 209 to 409, 283 with width .72 spans x 409.64 to 410.36 at the top.
     */
    private static void wire(Path target, float x, float y, float endX, float endY, float width) {
        float half = width / 2f;
        target.moveTo(x - half, y);
        target.lineTo(x + half, y);
        target.lineTo(endX + half, endY);
        target.lineTo(endX - half, endY);
        target.close();
    }

    /**
     * Fractional part in [0, 1), also for negatives: 2.3 gives .3 and -.25 gives .75. This is what
     * lets every animation loop.
     */
    private static float cycle(float phase) { return phase - (float) Math.floor(phase); }

    /**
     * Stores the alpha for tint and also applies it to photo, so bitmaps and vector effects fade
     * together.
     */
    void setAlpha(int alpha) { opacity = alpha; photo.setAlpha(alpha); }

    /**
     * The same filter goes to both paints, so the swinging part and the overlays are tinted alike.
     */
    void setColorFilter(ColorFilter filter) { photo.setColorFilter(filter); ink.setColorFilter(filter); }

    /**
     * The part is drawn first, so the water effects and streaks appear over it wherever they
     * overlap.
     */
    void draw(Canvas canvas, float phase) {
        if (part != null) part.draw(canvas, photo, phase);
        if (!water.isEmpty()) {
            // The save count is kept so that restoreToCount drops exactly this clip after the
            // water effects.
            int layer = canvas.save(); canvas.clipPath(water);
            if ("industrial-047.webp".equals(file)) {
                ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(1.15f);
                for (int ring = 0; ring < 6; ring++) {
                    // Rings are staggered by one sixth of a cycle. At phase 0, ring 3 has spread
                    // .5, which gives half-width 107, half-height 20.5 and alpha 30.5.
                    float spread = cycle(ring / 6f + phase * .22f);
                    float size = 67 + spread * 80f, height = 11 + spread * 19f;
                    // Alpha falls from 61 to 0 as a ring grows, so each ring fades out before it
                    // wraps back to the smallest size.
                    tint(0xB3E7EC, (1 - spread) * 61);
                    // An arc from -18 degrees sweeping 141 degrees around 559, 389 draws only the
                    // lower, front part of each ellipse.
                    canvas.drawArc(559 - size, 389 - height, 559 + size, 389 + height, -18, 141, false, ink);
                }
                // Switches back to FILL after the stroked rings, then adds the shimmer over this
                // water's bounds.
                ink.setStyle(Paint.Style.FILL); reflections(canvas, phase, 340, 339, 943, 484, 0xB3E4EE);
            } else if ("industrial-007.webp".equals(file))
                reflections(canvas, phase, 440, 350, 1280, 530, 0x91D9EF);
            else if ("industrial-steelcity.webp".equals(file))
                reflections(canvas, phase, 565, 465, 1280, 688, 0xFFC481);
            else reflections(canvas, phase, 7, 484, 287, 584, 0xFFB98C);
            // Ends the water clip, so the streaks below are not limited to the water outline.
            canvas.restoreToCount(layer);
        }
        // Streaks for this picture are drawn over the whole width, outside any clip.
        if ("industrial-007.webp".equals(file)) {
            ink.setStrokeWidth(1.1f);
            for (int i = 0; i < 66; i++) {
                // Positions are spaced evenly across (0, 1). Speed varies from .9 to 1.14 through
                // the fractional part of i times .618, so neighbouring streaks fall out of step.
                float position = (i + .5f) / 66, speed = .9f + cycle(i * .618f) * .24f;
                float timing = cycle(phase * speed + i * .38197f);
                float fallen = (float) Math.sqrt(position);
                // The square root bends the starting line downward. For i = 65, position is about
                // .992, the start is about y 571.4, and the streak travels down about 59.6 over
                // one cycle.
                float y = 423 + fallen * 149 + (6 + position * 59 - 5) * timing;
                // sin(timing times pi) is 0 at both ends of a cycle, so each streak fades in and
                // out instead of popping when timing wraps.
                tint(0xA1DEF4, (float) Math.sin(timing * Math.PI) * 88);
                float x = 414 + position * 866 - timing * 2;
                // Each streak is a short line tilted one unit left, 3 to 6 units long, and longer
                // further right.
                canvas.drawLine(x, y, x - 1, y + 3 + position * 3, ink);
            }
        }
    }

    /**
     * Draws 86 short horizontal dashes whose place is fixed per index, jittered by 1.9 units
     * sideways, and which widen, brighten and shrink in turn.
     */
    private void reflections(Canvas canvas, float phase, int startX, int startY, int endX, int endY, int color) {
        ink.setStrokeWidth(.9f);
        for (int i = 0; i < 86; i++) {
            // Fractional parts of multiples of two different constants scatter the dashes across
            // the box without a visible grid; position sets y and position2 sets x.
            float position = cycle(i * .618034f), position2 = cycle(i * .754878f);
            float x = startX + (endX - startX) * position2 + (float) Math.sin(phase + i) * 1.9f;
            float y = startY + (endY - startY) * position;
            // Lower dashes, with larger position, cycle faster, from rate .17 at the top to .27 at
            // the bottom; the i term offsets their start times.
            float timing = cycle(phase * (.17f + position * .1f) + i * .56984f);
            float wave = (float) Math.sin(timing * Math.PI);
            // The half-width grows from 1.2 at the top edge to 6 at the bottom edge, scaled by
            // wave, so each dash shrinks to a point at the ends of its cycle.
            float width = (1.2f + position * 4.8f) * wave;
            // Squaring wave keeps dashes faint for most of their cycle, peaking at alpha 50.
            tint(color, 50 * wave * wave);
            // The extra .25 tilts each dash slightly.
            canvas.drawLine(x - width, y, x + width, y + .25f, ink);
        }
    }

    /**
     * rgb must have a zero top byte, because the alpha is ORed in. For example, alpha 61 at
     * opacity 128 gives round(30.62) = 31.
     */
    private void tint(int rgb, float alpha) {
        ink.setColor(rgb | (Math.round(alpha * opacity / 255f) << 24));
    }

    /**
     * The cut-out sprite and the repair patch are built once in the constructor, so draw only
     * clips, rotates and blits them.
     */
    private static final class Mechanism {
        private final Path footprint, posed = new Path();
        private final Matrix pose = new Matrix();
        private final Bitmap sprite, repair;
        private final RectF region;
        /**
         * The pivot is in 1280 by 720 space; degrees is the swing amplitude and speed scales phase
         * inside the sine.
         */
        private final float pivotX, pivotY, degrees, speed;

        Mechanism(Bitmap source, Path footprint, float pivotX, float pivotY, float degrees, float speed) {
            this.footprint = footprint; this.pivotX = pivotX; this.pivotY = pivotY; this.degrees = degrees; this.speed = speed;
            RectF bounds = new RectF(); footprint.computeBounds(bounds, true);
            // The footprint bounds are padded by 4 and rounded outward, so antialiased edges and
            // the patch margin fit inside the bitmaps.
            region = new RectF((float) Math.floor(bounds.left) - 4, (float) Math.floor(bounds.top) - 4,
                    (float) Math.ceil(bounds.right) + 4, (float) Math.ceil(bounds.bottom) + 4);
            // The scale follows the source size but is capped at 1.5. A 1920 by 1080 source gives
            // 1.5, 2560 by 1440 also gives 1.5, and 640 by 360 gives .5.
            float scale = Math.min(1.5f, Math.min(source.getWidth() / 1280f, source.getHeight() / 720f));
            // At least 2 pixels per side keeps the bitmaps valid for very small regions.
            int width = Math.max(2, Math.round(region.width() * scale));
            int height = Math.max(2, Math.round(region.height() * scale));
            Bitmap working = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(working); Paint copy = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // The source rectangle uses the full ratio, not the capped scale, so large sources are
            // downsampled into the working bitmap.
            canvas.drawBitmap(source, new Rect(Math.round(region.left * source.getWidth() / 1280f), Math.round(region.top * source.getHeight() / 720f),
                    Math.round(region.right * source.getWidth() / 1280f), Math.round(region.bottom * source.getHeight() / 720f)),
                    new Rect(0, 0, width, height), copy);
            int[] pixels = new int[width * height]; int[] mask = new int[pixels.length];
            working.getPixels(pixels, 0, width, 0, 0, width, height); working.eraseColor(Color.TRANSPARENT);
            // After erasing, the same bitmap is mapped to reference coordinates, so drawing the
            // footprint in white leaves an antialiased coverage mask in its alpha.
            canvas.scale(width / region.width(), height / region.height()); canvas.translate(-region.left, -region.top);
            copy.setColor(Color.WHITE); canvas.drawPath(footprint, copy);
            working.getPixels(mask, 0, width, 0, 0, width, height); working.recycle();
            // Background pixels clear of the part seed a fill that spreads their colours into the area the part uncovers
            int[] owner = new int[pixels.length], frontier = new int[pixels.length], filled = new int[pixels.length];
            // Seeds must lie at least radius pixels from any covered pixel. At scale 1 this gives
            // 2 pixels, keeping edge colours that are blended with the part out of the fill.
            int count = 0, radius = Math.max(1, Math.round(2f * scale));
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                // Covered pixels are never seeds; they are only reached later by the spread.
                int index = y * width + x; if (mask[index] >>> 24 != 0) continue;
                boolean edge = true;
                for (int yy = Math.max(0, y - radius); edge && yy <= Math.min(height - 1, y + radius); yy++)
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(width - 1, x + radius); xx++)
                        if (mask[yy * width + xx] >>> 24 != 0) { edge = false; break; }
                // Seeds own themselves and start the queue.
                if (edge) { owner[index] = index + 1; frontier[count++] = index; }
            }
            // The fill runs far enough to cover the arc that the farthest region corner sweeps at
            // full swing. At scale 1, a distance of 50 with 7.2 degrees gives ceil(6.28) = 7, so
            // steps = 2 + 2 + 7 = 11 when radius is 2.
            int steps = radius + 2 + (int) Math.ceil((float) Math.hypot(Math.max(pivotX - region.left, region.right - pivotX),
                    Math.max(pivotY - region.top, region.bottom - pivotY)) * Math.toRadians(degrees) * scale);
            // Each outer step handles one whole ring of the queue, fixed by tail, so steps counts
            // distance in 8-neighbour pixels; the loop also ends early when no new pixels are
            // added.
            for (int step = 0, head = 0; step < steps && head < count; step++) {
                int tail = count;
                while (head < tail) {
                    int source0 = frontier[head++], cx = source0 % width;
                    for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                        int neighbor = source0 + dy * width + dx, nx = cx + dx;
                        // The nx test stops a row wrapping into the next one; the index test stops
                        // reads above the top or below the bottom.
                        if (nx < 0 || nx >= width || neighbor < 0 || neighbor >= owner.length || owner[neighbor] != 0) continue;
                        // owner is set before the push, so each pixel enters the queue at most
                        // once and frontier can never overflow.
                        owner[neighbor] = owner[source0]; frontier[count++] = neighbor;
                    }
                }
            }
            // The mask is dilated by soft pixels, so the patch reaches past the footprint edge.
            // Scale 1 gives round(1.5) = 2.
            int soft = Math.max(1, Math.round(scale * 1.5f));
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int index = y * width + x; if (owner[index] == 0) continue; int alpha = 0;
                for (int yy = Math.max(0, y - soft); yy <= Math.min(height - 1, y + soft); yy++)
                    for (int xx = Math.max(0, x - soft); xx <= Math.min(width - 1, x + soft); xx++)
                        alpha = Math.max(alpha, mask[yy * width + xx] >>> 24);
                // Only pixels within soft of the footprint get patch colour; all others stay
                // transparent and leave the photo untouched.
                if (alpha != 0) filled[index] = (alpha << 24) | (pixels[owner[index] - 1] & 0xFFFFFF);
            }
            // The sprite keeps the copied colours but takes the mask alpha, so only the part
            // itself is opaque.
            for (int index = 0; index < pixels.length; index++) pixels[index] = (mask[index] & 0xFF000000) | (pixels[index] & 0xFFFFFF);
            sprite = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            repair = Bitmap.createBitmap(filled, width, height, Bitmap.Config.ARGB_8888);
        }

        void draw(Canvas canvas, Paint photo, float phase) {
            // The angle swings between plus and minus degrees, for example from 7.2 to -7.2 for
            // industrial-032.
            float angle = degrees * (float) Math.sin(phase * speed);
            // Near rest, the part would cover its own place, so nothing is drawn and the canvas
            // keeps what is already there.
            if (Math.abs(angle) < .015f) return;
            pose.setRotate(angle, pivotX, pivotY); footprint.transform(pose, posed);
            // The patch is clipped away wherever the rotated part will land, so it fills only the
            // gap the part uncovers; posed is overwritten on each call.
            int layer = canvas.save(); canvas.clipOutPath(posed); canvas.drawBitmap(repair, null, region, photo);
            canvas.restoreToCount(layer);
            // The sprite is rotated about the same pivot used for posed, so it lands exactly
            // inside the clipped-out area.
            layer = canvas.save(); canvas.rotate(angle, pivotX, pivotY);
            canvas.drawBitmap(sprite, null, region, photo); canvas.restoreToCount(layer);
        }
    }
}
