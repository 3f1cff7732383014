/*
 * Draws a weather pictogram by checking the symbol text for keywords such as clear, partly, rain,
 * snow, sleet, thunder and fog, and layering shapes for each one that matches. Drawing uses a
 * fixed 64×64 coordinate space, which is translated and scaled to the drawable's bounds and then
 * restored. Layers are painted in order: sun or moon, cloud, precipitation, lightning, fog, then a
 * question mark, so later layers cover earlier ones. One `Paint` is reused, and each layer sets
 * its own colour and stroke.
 */
package info.syvolix.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class WeatherIcon extends Drawable {
    private final String symbol;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A null symbol becomes "unknown", so `draw` never tests a null string and shows the
     * question-mark icon for it.
     */
    WeatherIcon(String symbol) { this.symbol = symbol == null ? "unknown" : symbol; }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 64f, getBounds().height() / 64f);
        boolean night = symbol.contains("night");
        boolean clear = symbol.contains("clear");
        if (clear || symbol.contains("fair") || symbol.contains("partly")) {
            paint.setColor(0xffffcd55);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(25, 23, 11, paint);
            // A night icon paints a dark disc offset over the yellow one, which leaves a crescent
            // visible against a matching dark background.
            if (night) {
                paint.setColor(0xff24313e);
                canvas.drawCircle(30, 18, 10, paint);
            } else {
                paint.setStrokeWidth(3);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Eight rays at π/4 steps, each running from radius 15 to 19 around the sun centre
                // at (25, 23).
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    canvas.drawLine(25 + (float) Math.cos(a) * 15,
                            23 + (float) Math.sin(a) * 15, 25 + (float) Math.cos(a) * 19,
                            23 + (float) Math.sin(a) * 19, paint);
                }
            }
        }
        // Every symbol except "clear" gets a cloud, drawn after the sun so a "partly" icon shows
        // the sun behind it.
        if (!clear) {
            paint.setColor(0xffd4e8f4);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(13, 26, 57, 43, 9, 9, paint);
            canvas.drawCircle(27, 25, 11, paint);
            canvas.drawCircle(41, 29, 9, paint);
        }
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (symbol.contains("rain") || symbol.contains("sleet")) {
            paint.setColor(0xff66caff);
            // Draws three slanted streaks at x = 20, 34 and 48; sleet matches this check and the
            // snow check, so it gets both streaks and flakes.
            for (int x = 20; x <= 48; x += 14) canvas.drawLine(x, 48, x - 3, 55, paint);
        }
        if (symbol.contains("snow") || symbol.contains("sleet")) {
            paint.setColor(0xffe4f9ff);
            // Draws three cross-shaped flakes centred at x = 18, 33 and 48, each made of a
            // horizontal and a vertical stroke.
            for (int x = 18; x <= 48; x += 15) {
                canvas.drawLine(x - 3, 52, x + 3, 52, paint);
                canvas.drawLine(x, 49, x, 55, paint);
            }
        }
        if (symbol.contains("thunder")) {
            paint.setColor(0xffffd656);
            Path bolt = new Path();
            bolt.moveTo(37, 39); bolt.lineTo(28, 50); bolt.lineTo(35, 50);
            bolt.lineTo(29, 61); bolt.lineTo(45, 45); bolt.lineTo(36, 45); bolt.close();
            canvas.drawPath(bolt, paint);
        }
        if (symbol.contains("fog")) {
            paint.setColor(0xffa3c1cf);
            canvas.drawLine(10, 49, 52, 49, paint);
            canvas.drawLine(16, 56, 58, 56, paint);
        }
        // Only the exact text "unknown" gets the question mark, which is drawn on the cloud
        // because "unknown" does not contain "clear".
        if (symbol.equals("unknown")) {
            paint.setColor(0xff26313e);
            paint.setTextSize(20);
            canvas.drawText("?", 29, 37, paint);
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter color) { paint.setColorFilter(color); }
    /**
     * Translucent, because everything outside the drawn shapes stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
