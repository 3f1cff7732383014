/*
 * Draws a faint, non-interactive two-line wordmark with an accent dot in the bottom-left corner of
 * a frame. attach adds it at 128×47 dp at a chosen child index. onDraw works in a 128×47 unit
 * space scaled to the view and stretches each word horizontally to a fixed width.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

final class MediaWordmark extends View {
	/**
	 * This field is static, so the font asset is loaded by the first constructor call and shared
	 * by every later instance.
	 */
	private static Typeface typeface;
	private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

	MediaWordmark(Context context) {
		super(context);
		setTag("media-wordmark");
		// It is kept out of focus, clicks and accessibility, so it never takes D-pad focus and is
		// not read aloud.
		setFocusable(false); setClickable(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		if (typeface == null) typeface = new Typeface.Builder(context.getAssets(),
				"fonts/Unbounded.ttf").setWeight(800).build();
		ink.setTypeface(typeface);
		setAlpha(.32f); // faint watermark
	}

	static void attach(FrameLayout root, int index) {
		Context context = root.getContext();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Ui.dp(context, 128), Ui.dp(context, 47),
				Gravity.BOTTOM | Gravity.LEFT);
		params.setMargins(Ui.dp(context, 22), 0, 0, Ui.dp(context, 18));
		// The index sets the wordmark's stacking order among the root's children.
		root.addView(new MediaWordmark(context), index, params);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Maps the 128×47 design units onto the real view size, so the coordinates below stay
		// fixed.
		canvas.scale(getWidth() / 128f, getHeight() / 47f);
		ink.setColor(0xFFECF6FA);
		ink.setTextSize(12);
		// Each word is measured at its text size and then scaled on x only, so it spans 108 or 109
		// units whatever the font's width. For example, a word measuring 54 units gets a 2×
		// stretch.
		float scaled = ink.measureText("NORTHWAVE"); canvas.save(); canvas.scale(108f / scaled, 1); canvas.drawText("NORTHWAVE", 1, 12, ink); canvas.restore();
		ink.setTextSize(33);
		scaled = ink.measureText("HOME"); canvas.save(); canvas.scale(109f / scaled, 1); canvas.drawText("HOME", 0, 44, ink); canvas.restore();
		ink.setColor(0xFF5EE3ED);
		canvas.drawCircle(120, 39, 5, ink);
		canvas.restore();
	}
}
