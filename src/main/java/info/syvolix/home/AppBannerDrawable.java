/*
 * Draws a bitmap drawable letterboxed: the artwork is scaled to fit its bounds with its aspect
 * ratio kept and centred. The area around it is filled with the bitmap's top-left pixel colour, or
 * with a dark fallback when that pixel is not fully opaque or cannot be read.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class AppBannerDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint background = new Paint();
    private final Paint artwork = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();

    private AppBannerDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Pixels of a HARDWARE bitmap cannot be read on the CPU, so 0 is used there, and its zero
        // alpha selects the fallback colour.
        int color = bitmap.getConfig() != Bitmap.Config.HARDWARE ? bitmap.getPixel(0, 0) : 0;
        background.setColor(Color.alpha(color) == 255 ? color : 0xFF15232E);
    }

    /**
     * Sources that are not bitmap drawables, or whose bitmap is null, are returned unchanged.
     */
    static Drawable forTile(Drawable source) {
        if (!(source instanceof BitmapDrawable)) return source;
        Bitmap bitmap = ((BitmapDrawable) source).getBitmap();
        return bitmap == null ? source : new AppBannerDrawable(bitmap);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // A 320×180 bitmap in 400×400 bounds gives scale min(1.25, 2.22) = 1.25, so the artwork is
        // drawn 400×225 with 87.5 px bars above and below.
        float scale = Math.min((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale / 2f;
        float height = bitmap.getHeight() * scale / 2f;
        destination.set(bounds.exactCenterX() - width, bounds.exactCenterY() - height,
                bounds.exactCenterX() + width, bounds.exactCenterY() + height);
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), background);
        canvas.drawBitmap(bitmap, null, destination, artwork);
    }

    /**
     * Alpha and filter go to both paints so the bars fade together with the artwork.
     */
    @Override public void setAlpha(int alpha) { background.setAlpha(alpha); artwork.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { background.setColorFilter(filter); artwork.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
