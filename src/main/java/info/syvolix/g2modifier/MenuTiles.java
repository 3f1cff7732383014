/*
 * Rebuilds a vertical layout so that each run of consecutive Buttons becomes a grid of tiles,
 * while other children keep their place and order. Each button gets a top icon, its own or a
 * fallback from MenuIcons, with fixed text and padding settings. Focus changes repaint the tile
 * and show its full label in a caption under the grid. D-pad keys go through MenuGridPolicy, which
 * chooses the next tile to focus.
 */
package info.syvolix.g2modifier;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Крупные плитки как в личном кабинете, но из уже существующих фокусируемых кнопок. */
public final class MenuTiles {
    public static void group(LinearLayout parent, int icon) {
        // The children are copied first, because removeAllViews empties the parent before the new
        // layout is built.
        List<View> original = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) original.add(parent.getChildAt(i));
        parent.removeAllViews();
        for (int i = 0; i < original.size();) {
            // A view that is not a Button is put back where it was; the loop then collects the run
            // of Buttons that starts here.
            if (!(original.get(i) instanceof Button)) { parent.addView(original.get(i++)); continue; }
            List<Button> buttons = new ArrayList<>();
            while (i < original.size() && original.get(i) instanceof Button) buttons.add((Button) original.get(i++));
            GridLayout grid = new GridLayout(parent.getContext());
            // Up to four columns; a run of fewer buttons becomes a single row with one column per
            // button.
            int columns = Math.min(4, buttons.size());
            grid.setColumnCount(columns);
            // One caption per run. It is only added when the run has more than one button.
            final TextView title = new TextView(parent.getContext());
            title.setTextColor(0xFFEDF7FF); title.setTextSize(14); title.setMinLines(2); title.setMaxLines(4);
            title.setPadding(8, 8, 8, 12);
            for (int j = 0; j < buttons.size(); j++) {
                final Button button = buttons.get(j);
                final CharSequence label = button.getText();
                // The full label is kept as the content description, because the visible text is
                // cut to three lines.
                button.setContentDescription(label);
                button.setTextSize(13); button.setLines(3); button.setEllipsize(TextUtils.TruncateAt.END);
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                button.setPadding(10, 8, 10, 8); button.setMinimumWidth(0); button.setMinWidth(0);
                // Index 1 is the top compound drawable; a missing one falls back to the given
                // atlas icon.
                Drawable drawable = button.getCompoundDrawables()[1];
                if (drawable == null) drawable = MenuIcons.icon(parent.getContext(), icon);
                drawable.setBounds(0, 0, MenuDialog.symbol(parent.getContext(), 50),
                        MenuDialog.symbol(parent.getContext(), 46));
                button.setCompoundDrawables(null, drawable, null, null);
                button.setCompoundDrawablePadding(4);
                MenuDialog.paint(button, false);
                button.setOnFocusChangeListener((v, focused) -> {
                    MenuDialog.paint(v, focused);
                    if (focused) title.setText(label);
                });
                final int position = j;
                button.setOnKeyListener((v, key, event) -> {
                    // A negative target leaves the key unhandled.
                    int target = MenuGridPolicy.target(position, key, buttons.size(), columns);
                    if (target < 0) return false;
                    // When up or down leads to the same tile, the key is not consumed, so it is
                    // passed on from the grid.
                    if (target == position && (key == KeyEvent.KEYCODE_DPAD_UP
                            || key == KeyEvent.KEYCODE_DPAD_DOWN)) return false;
                    // Focus moves only on key down, but key up is consumed too, so it is not
                    // handled anywhere else.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) buttons.get(target).requestFocus();
                    return true;
                });
                // The tile sits in row j / columns and column j % columns. Column weight 1 with
                // width 0 shares the width evenly.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(j / columns,
                        GridLayout.TOP), GridLayout.spec(j % columns, 1f));
                params.width = 0;
                // The height is at least 122 dp, or more if the icon, three text lines, padding
                // and icon gap need it.
                params.height = Math.max(MenuDialog.dp(parent.getContext(), 122), drawable.getBounds().height()
                        + button.getLineHeight() * 3 + button.getPaddingTop() + button.getPaddingBottom()
                        + button.getCompoundDrawablePadding());
                params.setMargins(6, 6, 6, 6);
                grid.addView(button, params);
            }
            // A lone button gets a fixed 300 dp width; otherwise the grid matches the parent's
            // width (-1), and heights wrap (-2).
            int width = buttons.size() == 1 ? MenuDialog.dp(parent.getContext(), 300) : -1;
            parent.addView(grid, new LinearLayout.LayoutParams(width, -2));
            if (buttons.size() > 1) parent.addView(title, new LinearLayout.LayoutParams(-1, -2));
        }
    }
}
