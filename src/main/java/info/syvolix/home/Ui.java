/*
 * Small helpers that build home screen views in code: dp conversion, a rounded background, a white
 * text label, and a button that runs a Runnable and repaints through Appearance on focus changes.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

final class Ui {
	static int dp(Context context, int value) {
		// The value is scaled by screen density and rounded; 24 at density 1.5 gives 36 px.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	static GradientDrawable bg(int color, int stroke) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(12);
		// A stroke colour of 0 means no border at all.
		if (stroke != 0)
			d.setStroke(3, stroke);
		return d;
	}

	static TextView text(Context context, String value, int size) {
		TextView view = new TextView(context);
		view.setText(value);
		view.setTextColor(Color.WHITE);
		view.setTextSize(size);
		return view;
	}

	static Button button(Context context, String label, Runnable action) {
		Button button = new Appearance.ActionButton(context);
		button.setText(label);
		button.setTextColor(Color.WHITE);
		button.setAllCaps(false);
		Appearance.paint(button, false, false);
		button.setPadding(20, 6, 20, 6);
		button.setOnClickListener(view -> action.run());
		// Each focus change repaints the button to its focused or unfocused look.
		button.setOnFocusChangeListener((view, focused) -> Appearance.paint(view, focused, false));
		return button;
	}
}
