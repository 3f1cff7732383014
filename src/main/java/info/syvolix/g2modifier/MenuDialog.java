/*
 * Builds dialogs whose list or single-choice items appear as a D-pad-focusable grid of icon chips
 * in a scroll view, with a header below showing the focused item's full text. The helpers dp,
 * symbol and paint size views and draw rounded backgrounds and focus rings from the look
 * preferences in "home-v1". Arrow-key movement between chips follows MenuGridPolicy. A dialog
 * without items falls back to the base AlertDialog with the panel background.
 */
package info.syvolix.g2modifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Focused D-pad grid for menu choices. */
public final class MenuDialog {
    /**
     * Set on the grid so code holding the dialog's views can find it by tag.
     */
    public static final String GRID_TAG = "syvolix:menu-grid";

    /**
     * Converts dp to whole pixels; 10 dp at density 2.0 gives 20 px.
     */
    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The stored index picks a multiplier, and a wrong-typed or out-of-range value falls back to
     * index 1 (×1.0). With index 2 and base 52, the result is round(59.8) = 60 dp, then converted
     * to pixels.
     */
    public static int symbol(Context c, int base) {
        float[] scale = {0.85f, 1.0f, 1.15f, 0.65f, 0.5f, 0.25f};
        int i = 1;
        try {
            i = c.getSharedPreferences("home-v1", Context.MODE_PRIVATE).getInt("look-symbol-size", 1);
        } catch (ClassCastException ignored) {}
        if (i < 0 || i >= scale.length) i = 1;
        return dp(c, Math.round(base * scale[i]));
    }

    public static void paint(View v, boolean focused) {
        Context c = v.getContext();
        int shape = 1;
        try {
            shape = c.getSharedPreferences("home-v1", Context.MODE_PRIVATE)
                    .getInt("look-shape", 1);
        } catch (ClassCastException ignored) {}
        // look-shape 0 gives square corners, 2 gives 18 dp, and any other value gives 8 dp.
        int radius = dp(c, shape == 0 ? 0 : shape == 2 ? 18 : 8);
        GradientDrawable base = new GradientDrawable();
        base.setColor(ColorScheme.surface(c, focused));
        base.setCornerRadius(radius);
        // The tint is cleared so it cannot recolor the new surface background.
        v.setBackgroundTintList(null);
        v.setBackground(base);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline out) {
                // The clip radius is capped at half the view's height, so short views get fully
                // rounded ends.
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.min(radius, view.getHeight() / 2f));
            }
        });
        v.setClipToOutline(true);
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(Color.TRANSPARENT);
        ring.setCornerRadius(radius);
        ring.setStroke(dp(c, 2), 0xFF66E8F3);
        // Focus shows as a 2 dp ring in the foreground, drawn over the chip's content.
        v.setForeground(focused ? ring : null);
    }

    public static class Builder extends AlertDialog.Builder {
        private DialogInterface.OnClickListener action;
        private CharSequence[] items;
        private boolean choices;
        /**
         * -1 means no item is checked.
         */
        private int checked = -1;
        /**
         * When zero or more, it overrides the checked item as the first focus.
         */
        protected int initialFocus = -1;
        /**
         * Each item uses the icon at its index, and items past the end reuse the last entry.
         */
        private int[] icons = {6};

        public Builder(Context c) {
            super(c, ColorScheme.dialogTheme(c));
        }

        protected boolean hasMenuItems() { return items != null && items.length > 0; }

        protected void activate(AlertDialog dialog, int which, boolean choice,
                                DialogInterface.OnClickListener listener) {
            // Single-choice mode keeps the dialog open so the moved checkmark stays visible; plain
            // items dismiss before the listener runs.
            if (!choice) dialog.dismiss();
            if (listener != null) listener.onClick(dialog, which);
        }

        public Builder icons(int... value) {
            // A null or empty argument keeps the current icons, and the copy protects against the
            // caller changing the array later.
            if (value != null && value.length > 0) icons = value.clone();
            return this;
        }

        @Override public Builder setItems(CharSequence[] value, DialogInterface.OnClickListener click) {
            // Only stored here, never passed to the base builder, so create draws these items in
            // its own grid.
            items = value.clone(); action = click; choices = false; return this;
        }

        @Override public Builder setItems(int resId, DialogInterface.OnClickListener click) {
            return setItems(getContext().getResources().getTextArray(resId), click);
        }

        @Override
        public Builder setSingleChoiceItems(CharSequence[] value, int selected,
                                            DialogInterface.OnClickListener click) {
            // Same as plain items but marks `selected` as checked and keeps the dialog open on
            // clicks.
            items = value.clone(); action = click; checked = selected; choices = true; return this;
        }

        @Override
        public Builder setSingleChoiceItems(int resId, int selected,
                                            DialogInterface.OnClickListener click) {
            return setSingleChoiceItems(getContext().getResources().getTextArray(resId), selected, click);
        }

        // On Android 9 the window gets an explicit panel background.
        private AlertDialog createPanelDialog() {
            // Uses whatever view create set through setView.
            AlertDialog dialog = super.create();
            if (Build.VERSION.SDK_INT == 28) dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(ColorScheme.panel(getContext())));
            return dialog;
        }

        @Override public AlertDialog create() {
            // Without items, the base builder's own content is used unchanged.
            if (items == null || items.length == 0) return createPanelDialog();
            Context c = getContext();
            // At most four columns; 3 items give 3 columns.
            int cols = Math.min(4, items.length);
            LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(c, 12), 0, dp(c, 12), dp(c, 8));
            ScrollView scroll = new ScrollView(c);
            scroll.setFillViewport(false);
            GridLayout grid = new GridLayout(c);
            grid.setTag(GRID_TAG);
            grid.setColumnCount(cols);
            scroll.addView(grid);

            // Cap the grid height so the header below it stays on screen.
            int maxGrid = c.getResources().getDisplayMetrics().heightPixels - dp(c, 200);
            // A cell is at least 106 dp tall, or the icon height plus 56 dp for the label.
            int cell = Math.max(dp(c, 106), symbol(c, 52) + dp(c, 56));
            // Rounds up: 10 items in 4 columns need 3 rows.
            int rows = (items.length + cols - 1) / cols;
            int desired = rows * (cell + dp(c, 8));
            // Height is the smaller of all rows and the screen height minus 200 dp, but never less
            // than one row; taller grids scroll.
            root.addView(scroll, new LinearLayout.LayoutParams(-1,
                    Math.min(desired, Math.max(cell + dp(c, 8), maxGrid))));

            TextView header = new TextView(c);
            header.setTextColor(0xFFEDF7FF);
            header.setTextSize(14f);
            header.setMaxLines(3);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(c, 6), dp(c, 6), dp(c, 6), 0);
            // A fixed 56 dp height keeps the dialog from resizing as the header text changes.
            root.addView(header, new LinearLayout.LayoutParams(-1, dp(c, 56)));

            View[] targets = new View[items.length];
            TextView[] labels = new TextView[items.length];
            // Holds the dialog created after the listeners, which only run once it exists.
            AlertDialog[] created = new AlertDialog[1];
            for (int i = 0; i < items.length; i++) {
                final int which = i;
                LinearLayout chip = new LinearLayout(c);
                chip.setOrientation(LinearLayout.VERTICAL);
                chip.setGravity(Gravity.CENTER);
                chip.setFocusable(true);
                chip.setFocusableInTouchMode(true);
                chip.setClickable(true);
                chip.setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
                ImageView icon = new ImageView(c);
                icon.setImageDrawable(MenuIcons.icon(c,
                        icons[Math.min(i, icons.length - 1)]));
                icon.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                chip.addView(icon, new LinearLayout.LayoutParams(
                        symbol(c, 60), symbol(c, 52)));
                TextView label = new TextView(c);
                label.setTextColor(0xFFEEF8FF);
                label.setTextSize(13f);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(3);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                chip.addView(label, new LinearLayout.LayoutParams(
                        -1, dp(c, 48)));
                labels[i] = label;
                targets[i] = chip;
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(i / cols, GridLayout.TOP),
                        GridLayout.spec(i % cols, 1f));
                params.width = 0;
                params.height = cell;
                params.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
                grid.addView(chip, params);
                chip.setContentDescription(items[i]);
                chip.setSelected(choices && checked == i);
                // A checkmark prefix marks the current choice.
                String prefix = choices && checked == i ? "✓ " : "";
                label.setText(prefix + items[i]);
                paint(chip, false);
                chip.setOnFocusChangeListener((v, focused) -> {
                    paint(v, focused);
                    if (focused) header.setText(items[which]);
                });
                chip.setOnKeyListener((v, keyCode, event) -> {
                    // Non-arrow keys get -1 and fall through to default handling, so center and
                    // enter still click.
                    int target = MenuGridPolicy.target(which, keyCode, items.length, cols);
                    if (target < 0) return false;
                    // Allow Down to reach the dedicated cancel button from the last row.
                    boolean cancelReachable = created[0].getButton(DialogInterface.BUTTON_NEGATIVE) != null
                            && created[0].getButton(DialogInterface.BUTTON_NEGATIVE).isShown();
                    // When Down cannot move within the grid, returning false lets the framework
                    // move focus to the visible Cancel button.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && target == which && cancelReachable) return false;
                    // Focus moves only on key-down, but both down and up are consumed so the
                    // framework does not also move focus.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) targets[target].requestFocus();
                    return true;
                });
                chip.setOnClickListener(v -> {
                    if (choices) {
                        // Every chip's checkmark and selected state are updated before the
                        // listener is told.
                        checked = which;
                        for (int j = 0; j < targets.length; j++) {
                            targets[j].setSelected(j == checked);
                            labels[j].setText((j == checked ? "✓ " : "") + items[j]);
                        }
                    }
                    v.requestFocus();
                    activate(created[0], which, choices, action);
                });
            }
            // Set before creation so the base builder puts this root into the dialog.
            super.setView(root);
            AlertDialog dialog = createPanelDialog();
            created[0] = dialog;
            dialog.setOnShowListener(d -> {
                // 560 dp for up to two columns, else 880 dp, capped at the screen width minus 40
                // dp.
                int preferred = dp(c, cols <= 2 ? 560 : 880);
                int width = Math.min(preferred,
                        c.getResources().getDisplayMetrics().widthPixels - dp(c, 40));
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // initialFocus wins over the checked item, and an invalid index falls back to the
                // first chip; requestFocusFromTouch leaves touch mode so the ring shows.
                int start = initialFocus >= 0 ? initialFocus : checked;
                if (start < 0 || start >= targets.length) start = 0;
                targets[start].requestFocusFromTouch();
            });
            return dialog;
        }
    }
}
