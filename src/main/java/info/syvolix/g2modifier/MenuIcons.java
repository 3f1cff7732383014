/*
 * Draws one menu icon, either cut from a shared atlas bitmap or drawn as strokes. icon() decodes
 * the atlas once into a static field and wraps it with an index. The constructor maps indexes 0–19
 * to a cell of a four-column grid whose row edges are uneven. draw() fits that cell into the
 * bounds, keeping its aspect ratio; with no cell it strokes a shape on a 64-unit grid. Alpha and
 * colour filter act on the instance's paint.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Обычный ассет штатного меню, а старые программные иконки остаются fallback. */
public final class MenuIcons extends Drawable {
    /**
     * Indexes 0–19 address atlas cells; 20–29 have no cell and are drawn by the switch in draw().
     */
    public static final int WALLPAPER = 0, IMPORT = 1, SIZE = 2, SUN = 3, RESET = 4, ROWS = 5,
            SETTINGS = 6, STESH = 7, REMOTE = 8, CACHE = 9, WEATHER = 10, LANGUAGE = 11,
            MOTION = 12, GUIDE = 13, VIDEO = 14, APPEARANCE = 15, NEWS = 16, HOME = 17,
            SEARCH = 18, INFO = 19, STAR = 20, HIDE = 21, MOVE = 22, UP = 23, DOWN = 24,
            EDIT = 25, POWER = 26, CLOCK = 27, PLAY = 28, BACK = 29;
    /**
     * Decoded lazily by icon() and then reused by every instance, so the resource is decoded only
     * once.
     */
    private static Bitmap shared;
    private final Bitmap atlas;
    private final int index;
    private final Rect source;
    /**
     * Reused on each draw so that drawing does not allocate a rectangle.
     */
    private final RectF target = new RectF();
    /**
     * Bitmap filtering smooths the cell when it is scaled down or up to the bounds.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private MenuIcons(Bitmap atlas, int index) {
        this.atlas = atlas;
        this.index = index;
        // Row edges are given against a reference height of 1280 and scaled to the real height.
        // Example: index 6 on an 800×640 atlas gives column 2 and row 1, so the cell is x 400–600
        // and y 140–265.
        int[] rows = {0, 280, 530, 780, 995, 1280};
        int column = index % 4, row = index / 4;
        // A null source, for index 20 and above or a failed decode, sends draw() to the stroked
        // fallback.
        source = index < 20 && atlas != null ? new Rect(atlas.getWidth() * column / 4,
                rows[row] * atlas.getHeight() / 1280,
                atlas.getWidth() * (column + 1) / 4,
                rows[row + 1] * atlas.getHeight() / 1280) : null;
    }

    /**
     * Every call returns a new Drawable over the same bitmap, so each icon can keep its own bounds
     * and paint state.
     */
    public static Drawable icon(Context context, int index) {
        if (shared == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at half size halves each dimension, which is why cell edges are computed
            // from the bitmap's real size.
            options.inSampleSize = 2;
            shared = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_icons, options);
        }
        return new MenuIcons(shared, index);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (source != null) {
            // The smaller ratio fits the whole cell inside the bounds. Example: 100×100 bounds and
            // a 200×250 cell give scale 0.4, an 80×100 image at x 10–90.
            float scale = Math.min((float) bounds.width() / source.width(),
                    (float) bounds.height() / source.height());
            float width = source.width() * scale, height = source.height() * scale;
            target.set(bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2,
                    bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2);
            canvas.drawBitmap(atlas, source, target, paint);
            return;
        }
        // Saving here lets restoreToCount undo the translate and scale, so the canvas is unchanged
        // for later drawing.
        int saved = canvas.save();
        float size = Math.min(bounds.width(), bounds.height());
        canvas.translate(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2);
        // Maps the 64-unit design grid onto the largest centred square; stroke width 3 scales with
        // it.
        canvas.scale(size / 64, size / 64);
        paint.setColor(0xFF66E8F3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (index) {
        case STAR:
            // Ten vertices 36° apart, starting at the top, alternate between outer radius 24 and
            // inner radius 11 to form a five-point star.
            for (int i = 0; i < 10; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float r = i % 2 == 0 ? 24 : 11;
                float x = 32 + (float) Math.cos(a) * r, y = 32 + (float) Math.sin(a) * r;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close(); canvas.drawPath(path, paint); break;
        case HIDE:
            path.moveTo(7, 32); path.quadTo(32, 7, 57, 32); path.quadTo(32, 57, 7, 32);
            canvas.drawPath(path, paint); canvas.drawCircle(32, 32, 8, paint);
            canvas.drawLine(10, 10, 54, 54, paint); break;
        // MOVE keeps both arrowheads, UP only the top one and DOWN only the bottom one, all on the
        // same vertical shaft.
        case MOVE: case UP: case DOWN:
            canvas.drawLine(32, 10, 32, 54, paint);
            if (index != DOWN) {
                path.moveTo(19, 23); path.lineTo(32, 10); path.lineTo(45, 23);
            }
            if (index != UP) {
                path.moveTo(19, 41); path.lineTo(32, 54); path.lineTo(45, 41);
            }
            canvas.drawPath(path, paint); break;
        case EDIT:
            path.moveTo(12, 51); path.lineTo(15, 38); path.lineTo(44, 9);
            path.lineTo(55, 20); path.lineTo(26, 49); path.close(); canvas.drawPath(path, paint);
            canvas.drawLine(38, 15, 49, 26, paint); break;
        case POWER:
            // The arc runs from -50° through 280°, leaving an 80° gap at the top where the
            // vertical line is drawn.
            canvas.drawArc(12, 12, 52, 52, -50, 280, false, paint);
            canvas.drawLine(32, 6, 32, 32, paint); break;
        case CLOCK:
            canvas.drawCircle(32, 32, 22, paint); canvas.drawLine(32, 32, 32, 16, paint);
            canvas.drawLine(32, 32, 43, 38, paint); break;
        case PLAY:
            path.moveTo(22, 12); path.lineTo(51, 32); path.lineTo(22, 52); path.close();
            canvas.drawPath(path, paint); break;
        case BACK:
            canvas.drawLine(12, 32, 53, 32, paint);
            path.moveTo(29, 15); path.lineTo(12, 32); path.lineTo(29, 49); canvas.drawPath(path, paint);
            break;
        default: canvas.drawRoundRect(10, 10, 54, 54, 8, 8, paint); break;
        }
        // Resets the style, because the bitmap branch shares this paint.
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Reported as translucent, because both the atlas and the stroked shapes leave transparent
     * areas.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
