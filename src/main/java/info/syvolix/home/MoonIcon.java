/*
 * Draws a small moon disc whose lit part follows a LunarPhase. buildPath makes the lit shape,
 * centred on the origin, from four Bézier quarter arcs: two along the outer limb and two along the
 * terminator. draw scales a 32-unit design box into the bounds and paints a rim, a dark disc and
 * the lit path.
 */
package info.syvolix.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class MoonIcon extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path light = new Path();

	MoonIcon(LunarPhase phase) { buildPath(light, phase, 14f); }

	static void buildPath(Path path, LunarPhase phase, float radius) {
		// The lit limb is on the right while waxing and on the left while waning.
		float limb = phase.waxing ? radius : -radius;
		// The terminator's x runs from limb to -limb as illumination goes from 0 to 1. For
		// example, radius 14, waxing and 0.25 lit gives 7, which leaves a crescent between x 7 and
		// 14.
		float terminator = limb * (1f - 2f * (float) phase.illuminated);
		// cubic Bézier approximation of a quarter circle
		float kappa = .5522848f;
		// rewind clears the previous shape so the same path object can be reused.
		path.rewind();
		path.moveTo(0, -radius);
		path.cubicTo(limb * kappa, -radius, limb, -radius * kappa, limb, 0);
		path.cubicTo(limb, radius * kappa, limb * kappa, radius, 0, radius);
		path.cubicTo(terminator * kappa, radius, terminator, radius * kappa, terminator, 0);
		path.cubicTo(terminator, -radius * kappa, terminator * kappa, -radius, 0, -radius);
		path.close();
	}

	@Override public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The 32-unit box fits the 14.6-unit rim inside the shorter side of the bounds.
		float scale = Math.min(bounds.width(), bounds.height()) / 32f;
		int save = canvas.save();
		canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
		canvas.scale(scale, scale);
		paint.setColor(0xFF99AABD); // rim
		canvas.drawCircle(0, 0, 14.6f, paint);
		paint.setColor(0xFF324457);
		canvas.drawCircle(0, 0, 14f, paint);
		paint.setColor(0xFFFFEDC7);
		canvas.drawPath(light, paint);
		canvas.restoreToCount(save);
	}

	/**
	 * Alpha and colour filters are ignored; the colours are fixed.
	 */
	@Override public void setAlpha(int alpha) {}
	@Override public void setColorFilter(ColorFilter colorFilter) {}
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
