/*
 * Warps a scene bitmap with a 72×40 vertex grid laid over a 1280×720 coordinate space. Each layer
 * of one of six listed kinds becomes a Wave that picks, once, the interior vertices inside its
 * ellipse, along with their falloff weights and phases. Every frame, draw resets the shared vertex
 * array from the base grid and lets each wave add its time-based offsets. Because the offsets add
 * up, overlapping waves sum. The bent grid then goes to drawBitmapMesh.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("deprecation")
final class AnimatedSceneMesh {
    private static final int COLUMNS = 72;
    private static final int ROWS = 40;
    /**
     * drawBitmapMesh needs (meshWidth + 1) × (meshHeight + 1) vertices, here 73 × 41 = 2993, each
     * stored as an x,y float pair.
     */
    private static final int COUNT = (COLUMNS + 1) * (ROWS + 1);

    private final boolean ringedPlanet;
    private final float[] base = new float[COUNT * 2];
    private final float[] vertices = new float[COUNT * 2];
    private final Wave[] waves;

    AnimatedSceneMesh(String sceneFile, AnimatedSceneCatalog.Layer[] layers) {
        // Only this scene file turns on the ring mask in Wave.
        ringedPlanet = "space-saturn.webp".equals(sceneFile);
        for (int y = 0; y <= ROWS; y++)
            for (int x = 0; x <= COLUMNS; x++) {
                // Row-major pair index, e.g. x = 1, y = 1 gives (1 × 73 + 1) × 2 = 148.
                int i = (y * (COLUMNS + 1) + x) * 2;
                // Grid spacing is 1280 / 72 ≈ 17.8 horizontally and 720 / 40 = 18 vertically.
                base[i] = 1280f * x / COLUMNS;
                base[i + 1] = 720f * y / ROWS;
            }
        ArrayList<Wave> animated = new ArrayList<>();
        // The switch has no default, so a layer of any kind not listed gets no Wave.
        for (AnimatedSceneCatalog.Layer layer : layers)
            switch (layer.kind) {
                case DISK:
                case CURTAIN:
                case RIPPLE:
                case FALL:
                case NEBULA:
                case HOLOGRAM:
                    animated.add(new Wave(layer));
            }
        waves = animated.toArray(new Wave[0]);
    }

    /**
     * False when no layer produced a Wave.
     */
    boolean active() { return waves.length != 0; }

    void draw(Canvas canvas, Bitmap bitmap, Paint paint, float seconds) {
        // The waves add to vertices rather than setting them, so without this reset the offsets
        // would pile up from frame to frame.
        System.arraycopy(base, 0, vertices, 0, base.length);
        for (Wave wave : waves)
            wave.apply(seconds);
        canvas.drawBitmapMesh(bitmap, COLUMNS, ROWS, vertices, 0, null, 0, paint);
    }

    /**
     * An inner class, so each wave reads the outer base grid and writes the shared vertices array.
     */
    private final class Wave {
        final AnimatedSceneCatalog.Layer layer;
        final float cos, sin;
        final int[] points;
        final float[] weight, phase, cross;
        /**
         * Number of selected vertices; it matches the length of the trimmed arrays and bounds the
         * loop in apply.
         */
        int size;

        Wave(AnimatedSceneCatalog.Layer layer) {
            this.layer = layer;
            // Only DISK layers rotate their ellipse, by data[0] degrees; every other kind uses an
            // axis-aligned ellipse.
            double angle = Math.toRadians(layer.kind == AnimatedSceneCatalog.Kind.DISK ? layer.data[0] : 0f);
            cos = (float) Math.cos(angle);
            sin = (float) Math.sin(angle);
            int[] indexes = new int[COUNT];
            float[] weights = new float[COUNT];
            float[] phases = new float[COUNT];
            float[] crosses = new float[COUNT];
            for (int i = 0; i < base.length; i += 2) {
                float x = base[i], y = base[i + 1];
                // Border vertices are never moved, so the mesh edges stay pinned to the frame
                // edges.
                if (x == 0f || x == 1280f || y == 0f || y == 720f) continue;
                float dx = x - layer.x, dy = y - layer.y;
                // The offset is rotated into the ellipse frame and divided by the radii. For rx =
                // 100, ry = 50, angle 0 and an offset of (50, 25), along and across are both 0.5.
                float along = (cos * dx + sin * dy) / layer.rx;
                float across = (-sin * dx + cos * dy) / layer.ry;
                // the upper half of the ring stays still where it lies over the planet body
                if (ringedPlanet && layer.kind == AnimatedSceneCatalog.Kind.DISK && across < 0) {
                    float rx = x - 671f, ry = y - 342f;
                    if (rx * rx / 69000f + ry * ry / 62000f < 1f) continue;
                }
                float distance = along * along + across * across;
                // Only vertices strictly inside the unit ellipse take part; continuing the
                // example, the distance is 0.5.
                if (distance >= 1f) continue;
                indexes[size] = i;
                float edge = 1f - distance;
                // Squared falloff gives 1 at the centre and 0 at the rim; the example gives edge
                // 0.5 and weight 0.25.
                weights[size] = edge * edge;
                // RIPPLE phase comes from absolute position and changes mostly with y, so rows
                // move out of step; other kinds take their phase from ellipse-local coordinates.
                phases[size] = layer.kind == AnimatedSceneCatalog.Kind.RIPPLE ? x * .008f + y * .104f : along * 5f + across * 2.4f;
                crosses[size] = across;
                size++;
            }
            // The arrays were sized for every vertex and are trimmed to the vertices actually
            // chosen.
            points = Arrays.copyOf(indexes, size);
            weight = Arrays.copyOf(weights, size);
            phase = Arrays.copyOf(phases, size);
            cross = Arrays.copyOf(crosses, size);
        }

        /**
         * Adds to each selected vertex a displacement that depends on the kind and on the time t,
         * scaled by that vertex's weight.
         */
        void apply(float t) {
            for (int i = 0; i < size; i++) {
                float w = weight[i], p = phase[i], dx, dy;
                switch (layer.kind) {
                    case DISK:
                        // Swing along the rotated major axis; since across runs from -1 to 1, the
                        // amplitude goes from 5 to 15, on top of a small 2.2 vertical bob.
                        float turn = (float) Math.sin(p - .7f * t) * (10f + cross[i] * 5f);
                        dx = cos * turn;
                        dy = (float) Math.cos(p - .78f * t) * 2.2f + sin * turn;
                        break;
                    case CURTAIN:
                        dx = (float) Math.sin(p * .72f - .41f * t) * 9f;
                        dy = (float) Math.sin(p * 1.3f + .54f * t) * 4.4f;
                        break;
                    case RIPPLE:
                        dx = (float) Math.cos(p - .92f * t) * 2.8f;
                        dy = (float) Math.sin(p - 1.24f * t) * 3.6f;
                        break;
                    case FALL:
                        dx = (float) Math.sin(p * 2.5f + 1.7f * t) * 1.3f;
                        // FALL drives its large vertical motion from the vertex's across position,
                        // so bands at different depths move out of phase.
                        dy = (float) Math.sin(cross[i] * 9f - 2.8f * t + p * .3f) * 7f;
                        break;
                    case NEBULA:
                        dx = (float) Math.cos(p * .8f + .24f * t) * 5f;
                        dy = (float) Math.sin(p + .27f * t) * 5.5f;
                        break;
                    // HOLOGRAM is the only kind left that can reach this branch, since the other
                    // five are handled above.
                    default:
                        dx = (float) Math.sin(p * 2.4f - 1.4f * t) * 2.7f;
                        dy = (float) Math.cos(p - .8f * t) * 1.7f;
                }
                int point = points[i];
                // The largest shift is amplitude × weight, e.g. a 10-unit CURTAIN swing at weight
                // 0.25 moves the vertex at most 2.25 units.
                vertices[point] += dx * w;
                vertices[point + 1] += dy * w;
            }
        }
    }
}
