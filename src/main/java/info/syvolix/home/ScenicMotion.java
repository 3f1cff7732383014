/*
 * Picks an animated overlay from the wallpaper file name. Names starting with "industrial-" hand
 * every call to IndustrialMotion, a fixed set of cyberpunk names get hard-coded streaks along
 * quadratic curves or pulsing circles, and any other name draws nothing. Alpha and color filter go
 * into one shared Paint and are forwarded to the delegate, and each frame depends only on the
 * seconds passed to draw.
 */
package info.syvolix.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

/**
 * Cheap moving elements for the otherwise static screen-saver wallpapers.  Industrial scenes
 * delegate to IndustrialMotion; cyberpunk scenes get pulses along fixed positions.
 */
final class ScenicMotion {
	private final String file;
	private final IndustrialMotion industrial;
	private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int opacity = 255;

	/**
	 * A null name becomes empty, so startsWith and the string switch in draw never see null.
	 */
	ScenicMotion(Bitmap source, String file) {
		this.file = file == null ? "" : file;
		industrial = this.file.startsWith("industrial-")
				? new IndustrialMotion(source, this.file) : null;
		ink.setStrokeCap(Paint.Cap.ROUND);
	}

	void setAlpha(int opacity) {
		// Clamped to 0..255, so 300 becomes 255.
		this.opacity = Math.max(0, Math.min(255, opacity));
		if (industrial != null) industrial.setAlpha(this.opacity);
	}

	void setColorFilter(ColorFilter filter) {
		if (industrial != null) industrial.setColorFilter(filter);
		ink.setColorFilter(filter);
	}

	void draw(Canvas canvas, float seconds) {
		if (opacity == 0) return;
		if (industrial != null) {
			industrial.draw(canvas, seconds);
			return;
		}
		switch (file) {
			case "cyberpunk-001.webp":
				rail(canvas, seconds, 5.4f, 1026,457,1122,443,1250,431, 0x8EFFFF, 2.3f);
				break;
			case "cyberpunk-002.webp":
				beacon(canvas, seconds * .6f, 84f,552f, 7f, 0xFFBF84);
				break;
			case "cyberpunk-007.webp":
				rail(canvas, seconds, 5.0f, 426,519,464,532,558,574, 0x9AFFFF, 1.8f);
				break;
			case "cyberpunk-008.webp":
				beacon(canvas, seconds, 951f,60f, 6f, 0xB8FFFF);
				break;
			case "cyberpunk-017.webp":
				rail(canvas, seconds, 3.2f, 857,311,801,353,872,389, 0xFFD199, 3f);
				rail(canvas, seconds + 1.1f, 3.2f, 872,389,929,419,857,450, 0xFFBD74, 2.4f);
				break;
			case "cyberpunk-032.webp":
				rail(canvas, seconds, 4.6f, 659,380,848,286,1014,366, 0xFFA9FA, 1.8f);
				beacons(canvas, seconds * .7f, 1024,423, 1138,441, 1243,453, 0xFF9BEA);
				break;
			case "cyberpunk-037.webp":
				beacon(canvas, seconds * .6f, 155f,586f, 7f, 0xE9C9FF);
				break;
			case "cyberpunk-048.webp":
				rail(canvas, seconds, 6.2f, 420,497,711,464,987,435, 0xB9F9FF, 2.1f);
				rail(canvas, seconds + 2.4f, 7.4f, 991,438,738,462,463,495, 0xF5ACFF, 1.5f);
				break;
			default:
				break;
		}
	}

	private static float cos(float v) { return (float)Math.cos(v); }

	/**
	 * Fractional part, also for negative input: -0.3 gives 0.7.
	 */
	private static float cycle(float v) { return v - (float)Math.floor(v); }

	private void color(int rgb, float alpha) {
		// Scales the requested alpha by opacity into the top byte of the RGB value, so alpha 128
		// at opacity 128 gives 64.
		ink.setColor(rgb | (Math.max(0, Math.min(255, Math.round(alpha * opacity / 255f))) << 24));
	}

	private void beacon(Canvas canvas, float seconds, float x, float y, float radius, int rgb) {
		float pulse = .5f + .5f * cos(seconds * 1.58f);
		for (int ring = 3; ring >= 1; ring--) {
			// Rings are drawn outermost first, so the brightest inner circle lands on top. At full
			// pulse ring 1 gets alpha 157 (1.23 × 128), while rings 2 and 3 get 18 and 12 because
			// 36 / ring is integer division.
			color(rgb, (pulse * pulse + .23f) * (ring == 1 ? 128 : 36 / ring));
			canvas.drawCircle(x, y, radius * ring / 4f, ink);
		}
	}

	private void beacons(Canvas canvas, float time, int ax,int ay, int bx,int by, int cx,int cy, int rgb) {
		beacon(canvas, time, ax,ay, 4f, rgb);
		beacon(canvas, time + 1.8f, bx,by, 3.6f, rgb);
		beacon(canvas, time + 2.6f, cx,cy, 3f, rgb);
	}

	private void rail(Canvas canvas, float seconds, float loop, int ax,int ay, int bx,int by,
			int cx,int cy, int rgb, float width) {
		float progress = cycle(seconds / loop + .12f);
		// Fades the streak in and out over the first and last tenth of each loop, so progress .05
		// gives half strength. Each of the six trailing segments steps .012 back along the curve
		// and fades from alpha 151 down to 31.
		float envelope = Math.min(1f, Math.min(progress, 1f - progress) * 10f);
		float lastX = bezier(ax, bx, cx, progress), lastY = bezier(ay, by, cy, progress);
		ink.setStrokeWidth(width);
		for (int trail = 1; trail <= 6; trail++) {
			float p = Math.max(0f, progress - trail * .012f);
			float x = bezier(ax, bx, cx, p), y = bezier(ay, by, cy, p);
			color(rgb, envelope * (175 - trail * 24));
			canvas.drawLine(lastX, lastY, x, y, ink);
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * Quadratic Bezier: it passes through a at t 0 and through c at t 1, and is pulled toward b
	 * without passing through it.
	 */
	private static float bezier(float a, float b, float c, float t) {
		float inverse = 1f - t;
		return inverse * inverse * a + 2f * inverse * t * b + t * t * c;
	}
}
