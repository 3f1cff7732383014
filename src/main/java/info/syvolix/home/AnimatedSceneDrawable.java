/*
 * Renders a 1280×720 scene bitmap scaled to cover its bounds and overlays procedural animation
 * chosen by the scene's file name. The constructor picks helper renderers by file-name prefix and
 * takes per-element layers from AnimatedSceneCatalog. It also seeds three random arrays from the
 * file name, so every launch of the same scene varies its particles the same way. start, stop and
 * setVisible all go through syncClock, which runs a 50 ms tick that calls invalidateSelf. draw
 * turns the accumulated play time into seconds for drawFrame, which draws the plate, the helpers
 * and each layer in a fixed back-to-front order. All layer routines share one Paint, Path and
 * RectF, so each routine sets the style, stroke and shader it needs.
 */
package info.syvolix.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.Random;

final class AnimatedSceneDrawable extends Drawable implements Animatable {
    /**
     * A full turn in radians, used to turn the [0,1) random phases into starting angles.
     */
    private static final float TAU = (float) (Math.PI * 2d);
    /**
     * Design space of every scene: catalog coordinates and the hero rectangles are in these units,
     * and drawFrame maps this rectangle onto the bounds.
     */
    private static final RectF FRAME = new RectF(0f, 0f, 1280f, 720f);
    /**
     * Resting rectangles of the near and far hero sprites, in frame units.
     */
    private static final RectF NEAR = new RectF(214f, 441f, 312f, 499f);
    private static final RectF FAR = new RectF(482f, 492f, 561f, 548f);
    /**
     * Shared empty array, so layers is never null. With no layers the loops draw nothing and
     * syncClock never starts the clock.
     */
    private static final AnimatedSceneCatalog.Layer[] EMPTY = new AnimatedSceneCatalog.Layer[0];

    private final Bitmap bitmap;
    private final String file;
    private final AnimatedSceneCatalog.Layer[] layers;
    /**
     * One unit-radius gradient for each distinct layer tint, keyed by RGB. glow scales it to any
     * ellipse, so the gradients are built once.
     */
    private final SparseArray<RadialGradient> halos = new SparseArray<>();
    /**
     * Paint for every bitmap blit. It carries the drawable's alpha and color filter.
     */
    private final Paint plate = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Paint reused by every layer routine. Routines that switch it to STROKE set it back to FILL.
     * Stroke width and cap stay as last set, so each routine that draws lines sets its own width.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final AnimatedSceneMesh mesh;
    private final ScenicMotion scenery;
    private final SteampunkMotion mechanics;
    private final PhotoWater surfaceWater;
    private final CosmicSurfaces cosmic;
    /**
     * Per-element random values in [0,1). Their length of 56 matches the largest particle loop
     * (rain and snow). Every layer indexes the same arrays, so element i of different layers
     * shares its randomness.
     */
    private final float[] phases = new float[56];
    private final float[] offsets = new float[56];
    private final float[] weights = new float[56];
    private final Bitmap[] heroRocks;
    /**
     * -1 while the clock is paused; otherwise the uptime at which the current running stretch
     * began. elapsed holds the milliseconds of earlier stretches.
     */
    private long started = -1L;
    private long elapsed;
    /**
     * Records the caller's start/stop request. The clock runs only when this is true, the drawable
     * is visible and there are layers.
     */
    private boolean playing;
    /**
     * 0–255 multiplier applied by color() to every layer alpha.
     */
    private int opacity = 255;

    /**
     * Redraws roughly 20 times a second. It stops rescheduling itself once started is negative,
     * and syncClock also unschedules it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (started < 0L) return;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + 50L);
        }
    };

    /**
     * Without resources, no hero sprites are loaded, and SteampunkMotion receives null.
     */
    AnimatedSceneDrawable(Bitmap source, String sourceFile) {
        this(null, source, sourceFile);
    }

    /**
     * Chooses helpers by file-name prefix. PhotoWater is always built, CosmicSurfaces only for
     * "space-" files, and the mesh and SteampunkMotion only for "steampunk-" files.
     */
    AnimatedSceneDrawable(Resources resources, Bitmap source, String sourceFile) {
        bitmap = source;
        file = sourceFile;
        surfaceWater = new PhotoWater(source, sourceFile);
        cosmic = sourceFile != null && sourceFile.startsWith("space-") ? new CosmicSurfaces(source, sourceFile) : null;
        AnimatedSceneCatalog.Layer[] catalog = AnimatedSceneCatalog.layers(sourceFile);
        layers = catalog == null ? EMPTY : catalog;
        mesh = sourceFile == null || !sourceFile.startsWith("steampunk-") ? null
                : new AnimatedSceneMesh(sourceFile, layers);
        boolean steam = sourceFile != null && sourceFile.startsWith("steampunk-");
        mechanics = steam ? new SteampunkMotion(resources, source, sourceFile) : null;
        // ScenicMotion is used only for non-steampunk scenes that have catalog layers.
        scenery = steam || layers.length == 0 ? null
                : new ScenicMotion(source, sourceFile);

        for (AnimatedSceneCatalog.Layer layer : layers) {
            int rgb = layer.tint;
            // Layers that share a tint reuse the gradient already built for it.
            if (halos.get(rgb) != null) continue;
            // The gradient runs from an opaque centre to fully transparent at radius 1, with fixed
            // stops between. glow's paint alpha then scales the whole halo.
            RadialGradient halo = new RadialGradient(0f, 0f, 1f,
                    new int[]{rgb | 0xff000000, rgb | 0xb0000000,
                            rgb | 0x32000000, rgb | 0x00000000},
                    new float[]{0f, 0.22f, 0.65f, 1f},
                    Shader.TileMode.CLAMP);
            halos.put(rgb, halo);
        }

        // String.hashCode is fixed for a given string, so one scene always gets the same particle
        // layout. A null file name seeds with 0.
        Random random = new Random(sourceFile == null ? 0L : sourceFile.hashCode());
        for (int i = 0; i < phases.length; i++) {
            phases[i] = random.nextFloat();
            offsets[i] = random.nextFloat();
            weights[i] = random.nextFloat();
        }
        // Hero sprites exist only for this one space scene, and only when resources were given.
        heroRocks = "space-038.webp".equals(sourceFile) && resources != null
                ? HeroSprites.load(resources) : null;
    }

    String sceneFile() {
        return file;
    }

    /**
     * Process-wide cache: the four sprites are decoded on the first call and shared by every
     * drawable after that. synchronized keeps two threads from decoding them twice.
     */
    private static final class HeroSprites {
        static Bitmap[] cached;

        static synchronized Bitmap[] load(Resources resources) {
            if (cached != null) return cached;
            cached = new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.motion_plate_near),
                    BitmapFactory.decodeResource(resources, R.drawable.motion_plate_far),
                    BitmapFactory.decodeResource(resources, R.drawable.motion_asteroid_near),
                    BitmapFactory.decodeResource(resources, R.drawable.motion_asteroid_far)
            };
            return cached;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Clamps out-of-range input, so 300 becomes 255 and -5 becomes 0.
        opacity = Math.min(255, Math.max(0, alpha));
        plate.setAlpha(opacity);
        surfaceWater.setAlpha(opacity);
        if (cosmic != null) cosmic.setAlpha(opacity);
        if (scenery != null) scenery.setAlpha(opacity);
        if (mechanics != null) mechanics.setAlpha(opacity);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        plate.setColorFilter(colorFilter);
        ink.setColorFilter(colorFilter);
        surfaceWater.setColorFilter(colorFilter);
        if (cosmic != null) cosmic.setColorFilter(colorFilter);
        if (scenery != null) scenery.setColorFilter(colorFilter);
        if (mechanics != null) mechanics.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because layers draw with partial alpha over the plate.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Only records intent; syncClock decides whether the clock actually runs.
        playing = true;
        syncClock();
    }

    @Override
    public void stop() {
        playing = false;
        syncClock();
    }

    @Override
    public boolean isRunning() {
        // Reports the clock, not the request: after start() on a hidden drawable this stays false
        // until it becomes visible.
        return started >= 0L;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // A restart resets played time to zero. If the clock is running, the current stretch
        // restarts from now, so t begins again near 0.
        if (restart) {
            elapsed = 0L;
            if (started >= 0L) started = SystemClock.uptimeMillis();
        }
        syncClock();
        return changed;
    }

    private void syncClock() {
        // All three conditions are needed to run; losing any one of them pauses the clock.
        if (playing && isVisible() && layers.length != 0) {
            // Starts only from the paused state, so repeated calls don't add extra ticks. The
            // immediate invalidate draws the first frame before the tick fires.
            if (started < 0L) {
                started = SystemClock.uptimeMillis();
                scheduleSelf(tick, started + 50L);
                invalidateSelf();
            }
        } else if (started >= 0L) {
            elapsed += SystemClock.uptimeMillis() - started;
            started = -1L;
            unscheduleSelf(tick);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Played milliseconds, converted to seconds for drawFrame.
        long now = elapsed + (started < 0L ? 0L : SystemClock.uptimeMillis() - started);
        drawFrame(canvas, now * 0.001f);
    }

    void drawFrame(Canvas canvas, float t) {
        Rect bounds = getBounds();
        // Nothing is drawn for empty bounds, a recycled plate or full transparency.
        if (bounds.isEmpty() || bitmap.isRecycled() || opacity == 0) return;
        int save = canvas.save();
        canvas.clipRect(bounds);
        // Fill the viewport, accepting a little crop just like ImageView.CENTER_CROP.
        float scale = Math.max(bounds.width() / 1280f, bounds.height() / 720f);
        // Example: for 1080×1920 bounds, scale = max(0.84375, 2.667) = 2.667. The frame becomes
        // about 3413 px wide, so about 1167 px are cropped on each side.
        float focalX = 1280f * 0.5f;
        float focalY = 720f * 0.5f;
        // Places the frame's centre on the bounds' centre before scaling, so the crop is
        // symmetric.
        canvas.translate(bounds.exactCenterX() - focalX * scale,
                bounds.exactCenterY() - focalY * scale);
        canvas.scale(scale, scale);

        // When the mesh is active its warped drawing replaces the plain blit of the plate.
        if (mesh != null && mesh.active()) {
            mesh.draw(canvas, bitmap, plate, t);
        } else {
            canvas.drawBitmap(bitmap, null, FRAME, plate);
        }
        // Fixed back-to-front order: photo water, cosmic surfaces, machinery, hero plates, catalog
        // layers, moving asteroids, then scenery on top.
        surfaceWater.draw(canvas, t);
        if (cosmic != null) cosmic.draw(canvas, t);
        if (mechanics != null) mechanics.draw(canvas, t);
        // The static plates sit under the catalog layers. The moving asteroids are drawn after
        // them.
        if (heroRocks != null) {
            canvas.drawBitmap(heroRocks[0], null, NEAR, plate);
            canvas.drawBitmap(heroRocks[1], null, FAR, plate);
        }
        for (AnimatedSceneCatalog.Layer layer : layers) drawLayer(canvas, layer, t);
        if (heroRocks != null) {
            // At t=0 the near asteroid is at rest with size 1. At near=π (t≈11.6 s) it is back at
            // x=0, 56 units lower, tilted about 16° and scaled to 0.74.
            float near = t * 0.27f;
            rock(canvas, heroRocks[2], NEAR, sin(near) * 147f,
                    sin(near) * 8f + (1f - cos(near)) * 28f,
                    sin(near * 0.83f) * 31f, 1f - (1f - cos(near)) * 0.13f);
            // The far asteroid cycles every 2π/0.34 ≈ 18.5 s and rises by up to 54 units, where
            // the near one sinks.
            float far = t * 0.34f;
            rock(canvas, heroRocks[3], FAR, sin(far) * 98f,
                    sin(far) * 6f + (1f - cos(far)) * -27f,
                    sin(far * 0.93f) * -39f, 1f - (1f - cos(far)) * 0.09f);
        }
        if (scenery != null) scenery.draw(canvas, t);
        canvas.restoreToCount(save);
    }

    // Drifts, rotates and scales a hero asteroid around its resting rectangle.
    private void rock(Canvas canvas, Bitmap sprite, RectF at, float x, float y,
                      float degrees, float size) {
        // The canvas is translated before it is rotated and scaled about the rectangle's centre.
        // The sprite therefore spins and shrinks about its own middle, then shifts by (x, y).
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(degrees, at.centerX(), at.centerY());
        canvas.scale(size, size, at.centerX(), at.centerY());
        canvas.drawBitmap(sprite, null, at, plate);
        canvas.restoreToCount(save);
    }

    private void drawLayer(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // LIGHT and SUN share one pulsing halo; STEAM and VAPOR share steam; five particle kinds
        // share fallOrRise.
        switch (layer.kind) {
            case STARS: stars(canvas, layer, t); break;
            case LIGHT:
            case SUN: {
                // The two sines make the pulse alpha wander between 7 and 49.
                float pulse = 28f + sin(t * 1.77f) * 13f + sin(t * 2.9f) * 8f;
                glow(canvas, layer.x, layer.y, layer.rx, layer.ry, layer.tint, pulse);
                break;
            }
            case DISK: disk(canvas, layer, t); break;
            case NEBULA:
                glow(canvas, layer.x + sin(t * 0.21f) * 44f, layer.y + cos(t * 0.23f) * 18f,
                        layer.rx * 0.56f, layer.ry * 0.48f, layer.tint,
                        16f + sin(t * 0.47f) * 6f);
                break;
            case SHIMMER: shimmer(canvas, layer, t); break;
            case CLOUD: clouds(canvas, layer, t); break;
            case STEAM:
            case VAPOR: steam(canvas, layer, t); break;
            case SNOW:
            case PETALS:
            case LEAVES:
            case RAIN:
            case BUBBLES: fallOrRise(canvas, layer, t); break;
            case SKY_TRAIL: skyTrail(canvas, layer, t); break;
            case RIPPLE:
                // Ripples are left out for industrial scenes.
                if (!file.startsWith("industrial-")) water(canvas, layer, t);
                break;
            case CURTAIN:
                glow(canvas, layer.x + layer.rx * 0.38f * sin(t * 0.32f), layer.y,
                        layer.rx * 0.30f, layer.ry * 0.41f, layer.tint, 10f + sin(t * 0.61f) * 5f);
                break;
            case FALL: waterfall(canvas, layer, t); break;
            case BEACON:
                // A beacon is drawn only when no steampunk machinery is rendering the scene.
                if (mechanics == null) lighthouse(canvas, layer, t);
                break;
            case EMBERS: embers(canvas, layer, t); break;
            case HOLOGRAM: hologram(canvas, layer, t); break;
            case ARMILLARY: armillary(canvas, layer, t); break;
        }
    }

    private static float sin(float t) {
        return (float) Math.sin(t);
    }

    private static float cos(float t) {
        return (float) Math.cos(t);
    }

    /**
     * Fractional part, always in [0,1): 2.3 gives 0.3 and -0.25 gives 0.75.
     */
    private static float cycle(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Trapezoid fade: it rises over the first seventh of a cycle and falls over the last seventh.
     * Phase 0.05 gives 0.35, 0.5 gives 1 and 0.95 gives 0.35.
     */
    private static float envelope(float phase) {
        return Math.min(1f, Math.min(phase, 1f - phase) * 7f);
    }

    /**
     * Scales the requested alpha by the drawable's opacity and clamps it: alpha 150 at opacity 128
     * gives 75, and a negative pulse gives 0. The top byte of rgb is replaced.
     */
    private void color(int rgb, float alpha) {
        int effective = Math.min(255, Math.max(0, (int) (alpha * opacity / 255f)));
        ink.setColor((effective << 24) | (rgb & 0xffffff));
    }

    private void glow(Canvas canvas, float x, float y, float rx, float ry,
                      int rgb, float alpha) {
        // The alpha here is before opacity is applied. Halos under 1 are skipped rather than
        // drawn.
        if (alpha < 1f) return;
        int save = canvas.save();
        canvas.translate(x, y);
        // Turns the gradient's unit circle into an rx by ry ellipse.
        canvas.scale(rx, ry);
        ink.setShader(halos.get(rgb));
        // White, so only its alpha matters; the gradient supplies the colour.
        color(0xffffff, alpha);
        canvas.drawCircle(0f, 0f, 1f, ink);
        // The shader must be cleared, or every later solid draw would take the gradient.
        ink.setShader(null);
        canvas.restoreToCount(save);
    }

    private void stars(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // data holds x,y pairs, and the pair index also selects the star's random values.
        for (int i = 0; i < layer.data.length / 2; i++) {
            float wave = 0.5f + 0.5f * cos(t * (0.83f + offsets[i] * 0.87f)
                    + phases[i] * TAU);
            // Cubing keeps stars dim most of the time. For example, wave 0.8 gives bloom 0.512,
            // just past the 0.42 threshold for a halo.
            float bloom = wave * wave * wave;
            float x = layer.data[i * 2];
            float y = layer.data[i * 2 + 1];
            float radius = 0.7f + offsets[i] * 0.9f + 1.2f * bloom;
            if (bloom > 0.42f) {
                float diffraction = radius * 3.5f;
                glow(canvas, x, y, diffraction, diffraction, layer.tint, 89f * bloom);
            }
            color(layer.tint, 15f + 192f * bloom);
            canvas.drawCircle(x, y, radius * 0.58f, ink);
            // Only every third star grows cross spikes, and only near its peak brightness.
            if ((i % 3) == 0 && bloom > 0.65f) {
                color(layer.tint, 86f * bloom);
                ink.setStrokeWidth(0.66f);
                float arm = radius * 1.9f;
                canvas.drawLine(x - arm, y, x + arm, y, ink);
                canvas.drawLine(x, y - arm, x, y + arm, ink);
            }
        }
    }

    /**
     * data[0] is the disk's tilt in degrees. After the tilt, y < 0 is the far side of the disk.
     */
    private void disk(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        int save = canvas.save();
        canvas.translate(layer.x, layer.y);
        canvas.rotate(layer.data[0]);
        // Elements on the far side within this horizontal distance of the centre are skipped, as
        // if hidden behind the central body.
        float immersionRadius = layer.rx * 0.248f;

        // Orbiting arcs with a tapered tail form the disk; arcs passing behind
        // the centre are skipped.
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 54; i++) {
            // Orbits range from 0.36 to 0.99 of the radii. Inner orbits move faster: plane 0.36
            // gives about 1.10 rad/s, plane 0.99 about 0.73 rad/s.
            float plane = 0.36f + phases[i] * 0.63f;
            float orbitX = layer.rx * plane;
            float orbitY = layer.ry * plane;
            float angle = offsets[i] * TAU
                    + t * (0.43f + 0.34f / (plane + 0.15f));
            float x = cos(angle) * orbitX;
            float y = sin(angle) * orbitY;
            if (y < 0f && Math.abs(x) < immersionRadius) continue;
            float tail = 0.14f + weights[i] * 0.34f;
            box.set(-orbitX, -orbitY, orbitX, orbitY);
            ink.setStrokeWidth(1.10f + weights[i] * 2.05f);
            color(layer.tint, (67f + weights[i] * 71f)
                    * (0.72f + 0.28f * cos(angle - 1.45f)));
            // 57.29578 converts radians to degrees. The tail trails behind the head and is
            // brightest near an angle of 1.45 rad.
            canvas.drawArc(box, (angle - tail) * 57.29578f,
                    tail * 57.29578f, false, ink);
            color(layer.tint, 82f + weights[i] * 109f);
            // A short, brighter 1.72° arc marks the head of each streak.
            canvas.drawArc(box, (angle - 0.03f) * 57.29578f, 1.72f, false, ink);
        }

        // A second, slower population of orbiting clumps.
        ink.setStyle(Paint.Style.FILL);
        // The accretion halo exists only in the hero scene. It is drawn before the clumps, so they
        // pass over it.
        if (heroRocks != null) accretionHalo(canvas, t, layer.tint);
        for (int i = 0; i < 10; i++) {
            float distance = layer.rx * (0.62f + phases[i] * 0.38f);
            float angle = t * (0.11f + weights[i] * 0.07f)
                    + offsets[i] * TAU;
            float x = cos(angle) * distance;
            float y = sin(angle) * layer.ry * 0.97f
                    + (offsets[i] - 0.5f) * 10f;
            if (y < 0f && Math.abs(x) < immersionRadius) continue;
            // Each clump is a dark oval with a smaller tinted highlight toward its upper left;
            // weights set its size.
            float doppler = 1f + weights[i] * 1.9f;
            color(0x3d3445, 158f);
            canvas.drawOval(x - doppler * 1.5f, y - doppler,
                    x + doppler * 1.5f, y + doppler, ink);
            color(layer.tint, 157f);
            canvas.drawOval(x - doppler * 1.10f, y - doppler * 0.93f,
                    x + doppler * 0.26f, y - doppler * 0.33f, ink);
        }
        canvas.restoreToCount(save);
    }

    // Glowing streaks travelling along the upper half of a ring, each at its own speed.
    private void accretionHalo(Canvas canvas, float t, int rgb) {
        int save = canvas.save();
        // The ring is tilted 12° and lifted 8 units against the disk frame.
        canvas.rotate(12f);
        canvas.translate(0f, -8f);
        for (int i = 0; i < 24; i++) {
            float speed = 0.12f + weights[i] * 0.065f;
            float progress = cycle(phases[i] + t * speed);
            // Angles run from 1.01π to 1.98π, where sine is negative, which keeps streaks on the
            // ring's upper half.
            float angle = (1.01f + progress * 0.97f) * (float) Math.PI;
            float radius = 115f + offsets[i] * 15f;
            float x = cos(angle) * radius;
            float y = -18f + sin(angle) * radius;
            // Each streak fades in and out over its trip, scaled by a random strength of 0.6 to 1.
            float life = envelope(progress) * (0.6f + weights[i] * 0.4f);
            float width = 6f + offsets[i] * 5f;
            float brightness = 135f * life;
            glow(canvas, x, y, width, 4f + offsets[i] * 4f, rgb, brightness);
            float tail = 5.5f;
            float start = 4.0f;
            // The arc box shares the ring's centre (0,-18), so the 5.5° arc starts 4° before the
            // streak and follows the ring.
            box.set(-radius, -18f - radius, radius, -18f + radius);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.10f + offsets[i] * 1.8f);
            color(rgb, 102f * life);
            canvas.drawArc(box, angle * 57.29578f - start,
                    tail, false, ink);
            // Reset to fill every pass, because the next glow draws a filled circle with the same
            // paint.
            ink.setStyle(Paint.Style.FILL);
        }
        canvas.restoreToCount(save);
    }

    private void water(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 32; i++) {
            float phase = cycle(phases[i] + t * (0.075f + weights[i] * 0.05f));
            float v = offsets[i] * 2f - 1f;
            float u = weights[i] * 2f - 1f;
            // Keeps points inside the layer's ellipse: at v = 0.8 the horizontal spread narrows to
            // 0.6 of rx.
            float depth = (float) Math.sqrt(1f - v * v);
            float x = layer.x + u * layer.rx * depth;
            float lineX = x + 15f * (phase - 0.5f);
            float lineY = layer.y + v * layer.ry + (phase - 0.5f) * 2.8f;
            // The pulse is zero at both ends of a cycle, so each line grows, brightens and fades
            // before it wraps.
            float pulse = sin(phase * (float) Math.PI);
            float length = (3f + phases[i] * 14f) * (0.45f + pulse * 0.55f);
            ink.setStrokeWidth(0.65f + offsets[i] * 0.65f);
            color(layer.tint, pulse * pulse * (22f + weights[i] * 42f));
            // sin(i) gives each line a tiny fixed tilt.
            canvas.drawLine(lineX - length, lineY, lineX + length, lineY + sin(i) * 0.27f, ink);
        }
    }

    private void shimmer(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        for (int i = 0; i < 48; i++) {
            float v = offsets[i] * 2f - 1f;
            float u = weights[i] * 2f - 1f;
            // Same ellipse mapping as water: glints stay inside the layer's outline.
            float edge = (float) Math.sqrt(1f - v * v);
            float y = layer.y + v * layer.ry;
            float flash = 0.5f + 0.5f * cos(t * (1.05f + weights[i] * 0.95f)
                    + phases[i] * TAU);
            float x = layer.x + u * layer.rx * edge;
            glow(canvas, x, y, 3.2f + phases[i] * 15f,
                    1.1f + offsets[i] * 1.9f, layer.tint, 150f * flash * flash);
            float length = 1.5f + phases[i] * 6.5f;
            ink.setStrokeWidth(0.7f + offsets[i] * 0.8f);
            color(layer.tint, 124f * flash * flash * flash);
            canvas.drawLine(x - length, y, x + length, y, ink);
        }
    }

    private void clouds(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        for (int i = 0; i < 3; i++) {
            // Three banks, a third of a cycle apart. Each crosses 1.7 rx in about 22.7 s and fades
            // at both ends.
            float phase = cycle(t * 0.044f + i / 3f);
            float centerX = layer.x + (phase - 0.5f) * layer.rx * 1.7f;
            float centerY = layer.y + (offsets[i] - 0.5f) * layer.ry;
            float alpha = 43f * envelope(phase);
            for (int puff = 0; puff < 6; puff++) {
                // The six puffs spread evenly about the bank centre. They index the random arrays
                // by puff, so all three banks share puff shapes.
                float lambda = puff - 2.5f;
                float x = centerX + lambda * layer.rx * 0.13f;
                float y = centerY - layer.ry * (0.46f * phases[puff]
                        + sin(4f * phase + puff) * 0.11f);
                glow(canvas, x, y, layer.rx * (0.22f + weights[puff] * 0.17f),
                        layer.ry * (0.47f + offsets[puff] * 0.40f), layer.tint, alpha);
            }
        }
    }

    private void skyTrail(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // Sparks drifting along the trail, each at its own speed.
        for (int i = 0; i < 9; i++) {
            // Each spark runs along the diagonal from (x, y), across rx, at a slightly different
            // speed.
            float twinkle = cycle(t * (0.062f + i * 0.006f) + phases[i]);
            float x = layer.x + twinkle * layer.rx;
            float y = layer.y + (offsets[i] * 2f + twinkle - 1f) * layer.ry;
            float dot = envelope(twinkle);
            glow(canvas, x, y, 3f, 2.5f, layer.tint, 224f * dot);
        }

        // One meteor every ten seconds, visible only during the first part of the cycle.
        float phase = cycle(t / 10f + 0.03f) * 4.2f;
        if (phase >= 1f) return;
        float x = layer.x + phase * layer.rx;
        float y = layer.y + phase * layer.ry;
        float spark = sin(phase * (float) Math.PI);
        ink.setStrokeWidth(1.65f);
        // Eight tail segments, each 2.3% of rx and ry long, fade from 186 to about 23.
        for (int i = 0; i < 8; i++) {
            float alpha = spark * 186f * (1f - i / 8f);
            color(layer.tint, alpha);
            canvas.drawLine(x - layer.rx * i * 0.023f, y - layer.ry * i * 0.023f,
                    x - layer.rx * (i + 1) * 0.023f, y - layer.ry * (i + 1) * 0.023f, ink);
        }
        glow(canvas, x, y, 5f, 3.5f, layer.tint, 250f * spark);
    }

    private void waterfall(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 29; i++) {
            float phase = cycle(phases[i] + t * (0.34f + offsets[i] * 0.23f));
            // Streaks fall through 1.77 ry and drift slightly left as they fall.
            float x = layer.x + (offsets[i] - 0.5f) * layer.rx * 1.64f
                    - (phase - 0.5f) * layer.rx * 0.18f;
            float y = layer.y + (phase - 0.5f) * layer.ry * 1.77f;
            // Streak length scales with layer height relative to 130 units.
            float length = (3f + weights[i] * 9f) * layer.ry / 130f;
            ink.setStrokeWidth(0.8f + weights[i] * 1.5f);
            color(layer.tint, (20f + offsets[i] * 42f) * envelope(phase));
            canvas.drawLine(x, y - length, x - 1.2f, y + length, ink);
        }
    }

    private void steam(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // VAPOR uses the same motion as STEAM, only fainter: 49 against 63.
        boolean vapor = layer.kind == AnimatedSceneCatalog.Kind.VAPOR;
        for (int i = 0; i < 18; i++) {
            float phase = cycle(phases[i] + t * (0.13f + offsets[i] * 0.054f));
            float x = layer.x + (offsets[i] - 0.5f) * layer.rx * 0.87f
                    + phase * layer.rx * 0.44f
                    + sin(phase * 4.2f + weights[i] * TAU) * layer.rx * 0.20f * phase;
            // Puffs rise by up to ry and widen as they climb. Their height never drops below 7
            // units.
            float y = layer.y - layer.ry * phase;
            float radius = layer.rx * (0.19f + offsets[i] * 0.17f + phase * 0.49f);
            float height = Math.max(7f, layer.ry * (0.16f + weights[i] * 0.32f
                    + phase * 0.68f) * 0.49f);
            float alpha = (vapor ? 49f : 63f) * envelope(phase) * (1f - phase * 0.65f);
            glow(canvas, x, y, radius, height, layer.tint, alpha);
        }
    }

    private void embers(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // The flickering base glow behind the sparks comes from two fast sines, so its alpha
        // ranges from 12 to 58.
        glow(canvas, layer.x, layer.y, layer.rx * 0.95f, layer.ry * 0.48f, layer.tint,
                35f + sin(t * 3.7f) * 13f + sin(t * 6.3f) * 10f);
        for (int i = 0; i < 19; i++) {
            float phase = cycle(phases[i] + t * (0.22f + offsets[i] * 0.19f));
            // Sparks lean sideways by weights minus 0.39, so most drift right, plus a small
            // wobble.
            float x = layer.x + (offsets[i] - 0.5f) * layer.rx
                    + phase * layer.rx * (weights[i] - 0.39f)
                    + sin(phase * 9f + i) * 3f;
            float y = layer.y - layer.ry * phase;
            float alpha = (72f + weights[i] * 94f) * envelope(phase) * (1f - phase * 0.49f);
            ink.setStrokeWidth(0.83f + weights[i] * 0.96f);
            color(layer.tint, alpha);
            canvas.drawLine(x, y, x + 0.5f, y + 1.8f + weights[i] * 2.6f, ink);
        }
    }

    private void fallOrRise(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        boolean rain = layer.kind == AnimatedSceneCatalog.Kind.RAIN;
        boolean bubbles = layer.kind == AnimatedSceneCatalog.Kind.BUBBLES;
        boolean snow = layer.kind == AnimatedSceneCatalog.Kind.SNOW;
        // Rain and snow use all 56 random slots; the other kinds use 26. Rain's base rate is ten
        // times faster: it crosses 2 ry in about 1.2 to 2.4 s.
        int count = rain || snow ? 56 : 26;
        for (int i = 0; i < count; i++) {
            float phase = cycle(phases[i] + t * ((rain ? 0.63f : 0.063f)
                    * (0.65f + weights[i] * 0.65f)));
            float fade = envelope(phase);
            float x = layer.x + (offsets[i] * 2f - 1f) * layer.rx;
            // Bubbles reverse direction and rise; the other kinds fall.
            float directed = bubbles ? 0.5f - phase : phase - 0.5f;
            float y = layer.y + directed * 2f * layer.ry;
            float size = 0.82f + weights[i] * 2.1f;

            if (rain) {
                float slant = (phase - 0.5f) * 35f;
                color(layer.tint, fade * (29f + weights[i] * 30f));
                ink.setStrokeWidth(0.65f + weights[i] * 0.41f);
                float length = 8f + weights[i] * 9f;
                canvas.drawLine(x - slant, y, x - slant - 1.5f, y + length, ink);
            } else if (snow) {
                float x2 = x + (phase - 0.5f) * 52f + sin(phase * 8f + i) * 10f;
                color(layer.tint, fade * (48f + weights[i] * 105f));
                canvas.drawCircle(x2, y, 0.85f * size, ink);
            } else if (bubbles) {
                float x2 = x + sin(phase * 9f + i) * 12f;
                float radius = size + phase * 1.8f;
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(0.8f);
                color(layer.tint, fade * (64f + weights[i] * 49f));
                canvas.drawCircle(x2, y, radius, ink);
                ink.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x2 - size * 0.36f, y - size * 0.48f, 0.72f, ink);
            } else {
                float path = (phase - 0.5f) * 85f + sin(phase * 10f + i) * 17f;
                float x2 = x + path;
                int save = canvas.save();
                canvas.translate(x2, y);
                canvas.rotate(27f + sin(phase * 8f + i) * 57f);
                float width = size * (0.6f + Math.abs(cos(phase * 13f + i)) * 2.0f);
                color(layer.tint, fade * (104f + offsets[i] * 57f));
                this.path.rewind();
                this.path.moveTo(-width, 0f);
                this.path.quadTo(-width * 0.29f, -size * 1.34f, width, 0f);
                this.path.quadTo(width * 0.08f, size * 0.77f, -width, 0f);
                canvas.drawPath(this.path, ink);
                canvas.restoreToCount(save);
            }
        }
    }

    private void lighthouse(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        // The horizontal scale by cos narrows the beam, then mirrors it, which imitates a beam
        // turning about its axis.
        float sweep = cos(t * 0.46f);
        int save = canvas.save();
        canvas.translate(layer.x, layer.y);
        canvas.scale(sweep, 1f);
        // Six wedges of shrinking spread are stacked, so the faint per-wedge alpha builds toward
        // the beam's core.
        for (int i = 0; i < 6; i++) {
            float spread = layer.ry * (1f - i * 0.15f);
            color(layer.tint, 2.5f + (1f - Math.abs(sweep)) * 3f);
            path.rewind();
            path.moveTo(0f, 0f);
            path.lineTo(layer.rx, -spread);
            path.quadTo(layer.rx * 1.16f, 0f, layer.rx, spread);
            path.close();
            canvas.drawPath(path, ink);
        }
        canvas.restoreToCount(save);
        // The lamp glow is brightest as the beam turns toward the viewer, where sweep nears 0.
        glow(canvas, layer.x, layer.y, 47f, 36f, layer.tint, 30f + (1f - Math.abs(sweep)) * 58f);
    }

    private void hologram(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        for (int i = 0; i < 5; i++) {
            // Five scan lines move down the layer. Their width follows sin(phase·π), so they
            // appear and vanish as points.
            float phase = cycle(i * 0.237f + t * 0.157f);
            float width = layer.rx * (0.72f + offsets[i] * 0.16f)
                    * sin(phase * TAU * 0.5f);
            float y = layer.y + (phase - 0.5f) * layer.ry * 1.72f;
            color(layer.tint, 23f * envelope(phase));
            ink.setStrokeWidth(0.9f);
            canvas.drawLine(layer.x - width, y, layer.x + width, y, ink);
        }
        glow(canvas, layer.x + sin(t * 0.43f) * layer.rx * 0.19f, layer.y, layer.rx,
                layer.ry, layer.tint, 11f + sin(t * 1.47f) * 6f);
    }

    private void armillary(Canvas canvas, AnimatedSceneCatalog.Layer layer, float t) {
        int save = canvas.save();
        canvas.translate(layer.x, layer.y);
        canvas.rotate(-22f);
        ink.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 2; i++) {
            // Taking abs of cos makes each ring's width breathe, as if turning about a vertical
            // axis. The second ring is shorter and out of step.
            float rx = layer.rx * (0.11f + Math.abs(cos(t * 0.22f + i * 1.46f)) * 0.64f);
            float ry = layer.ry * (0.79f - i * 0.12f);
            box.set(-rx, -ry, rx, ry);
            ink.setStrokeWidth(2.4f);
            color(0x715231, 167f);
            canvas.drawOval(box, ink);
            ink.setStrokeWidth(1.25f);
            color(layer.tint, 196f);
            // A tinted arc from 160° over 183° highlights roughly the lower half of each bronze
            // ring.
            canvas.drawArc(box, 160f, 183f, false, ink);
        }
        ink.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        // Matches FRAME, the design space the scene is drawn in.
        return 1280;
    }

    @Override
    public int getIntrinsicHeight() {
        return 720;
    }
}
