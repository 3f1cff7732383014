/*
 * Builds a settings dialog whose body is a four-column RecyclerView of icon-and-label cards above
 * a detail line that shows the full title of the focused card. The caller's titles, the resource
 * labels and the icons array are all read by the same adapter position. Clicking a card passes its
 * position to MainActivity.activateMenu, which runs the caller's action. DPAD keys go through
 * SettingsGridPolicy to pick a target position. When the target card is not laid out yet, its
 * position is parked in a shared one-element array, and a global layout listener focuses it once
 * the grid has scrolled to it.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.MenuDialog;
import info.syvolix.g2modifier.MenuIcons;

import java.util.function.IntConsumer;

/**
 * Settings shown as a four-column grid of focusable cards with DPAD navigation and a
 * description line for the focused card.
 */
final class SettingsGrid {
    /** Shows the settings grid. Every consumer must pass the same ordered title/action arrays. */
    static void show(MainActivity activity, String[] titles, IntConsumer action) {
        // Each entry is a MenuIcons index for the card at the same position. onBindViewHolder
        // reads icons[position], so the array needs at least titles.length entries; it holds 18.
        int[] icons = {0, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 10, 0, 6, 13, 5, 28, 22};
        String[] labels = activity.getResources().getStringArray(R.array.settings_tile_labels);
        // Fails before any view is built, because binding reads labels[position] and
        // titles[position] for every position up to titles.length.
        if (labels.length != titles.length) {
            throw new IllegalStateException("Settings labels/actions differ");
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), Ui.dp(activity, 8));
        RecyclerView grid = new RecyclerView(activity);
        grid.setTag("syvolix:settings-grid");
        // The column count here must equal the columns argument given to SettingsGridPolicy.target
        // below, or DPAD moves would not follow the visible rows.
        GridLayoutManager layout = new GridLayoutManager(activity, 4);
        grid.setLayoutManager(layout);
        grid.setItemAnimator(null);
        grid.setPadding(4, 4, 4, 4);
        // Lets cards draw into the 4px padding band instead of being clipped at the grid's edge.
        grid.setClipToPadding(false);
        // A zero height with weight 1 gives the grid all the vertical space left after the fixed
        // 46dp detail line.
        content.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Starts on the first title because pending starts at 0, so card 0 takes focus on the
        // first layout.
        TextView detail = Ui.text(activity, titles[0], 14);
        detail.setMaxLines(2);
        detail.setGravity(Gravity.CENTER_VERTICAL);
        detail.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), 0);
        content.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 46)));

        // The dialog is created before the adapter is set so that the click listeners can capture
        // it.
        AlertDialog dialog = new StableDialog(activity)
                .setTitle(R.string.settings)
                .setView(content)
                .create();
        // Position waiting for focus once its card is laid out; -1 when none is pending.
        int[] pending = {0};
        // Runs after every layout pass. It acts only once the pending card's view exists, then
        // sets pending to -1 so later layouts do not move focus again. requestFocusFromTouch also
        // leaves touch mode, so the focus highlight is visible.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int position = pending[0];
            if (position < 0) return;
            View target = layout.findViewByPosition(position);
            if (target != null) {
                pending[0] = -1;
                target.requestFocusFromTouch();
            }
        });

        grid.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                Appearance.Card card = new Appearance.Card(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                card.setFocusable(true);
                card.setFocusableInTouchMode(true);
                card.setClickable(true);
                card.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 5),
                        Ui.dp(activity, 8), Ui.dp(activity, 5));
                // Each card is at least 116dp tall, and taller when the icon height plus 48dp
                // exceeds that. The 48dp room covers the 38dp label and the vertical padding.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(Ui.dp(activity, 116), MenuDialog.symbol(activity, 64)
                                + Ui.dp(activity, 48)));
                params.setMargins(Ui.dp(activity, 4), Ui.dp(activity, 4),
                        Ui.dp(activity, 4), Ui.dp(activity, 4));
                card.setLayoutParams(params);
                ImageView image = new ImageView(activity);
                // The icon and label are hidden from accessibility because the card's content
                // description carries the full title.
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(image, new LinearLayout.LayoutParams(
                        MenuDialog.symbol(activity, 70), MenuDialog.symbol(activity, 64)));
                TextView label = Ui.text(activity, "", 14);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 38)));
                return new Holder(card, image, label);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                holder.image.setImageDrawable(MenuIcons.icon(activity, icons[position]));
                holder.label.setText(labels[position]);
                holder.itemView.setContentDescription(titles[position]);
                // A recycled holder may already have focus, so the card is painted for its current
                // state on every bind.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false);
                // The position is read when the event fires rather than captured at bind time.
                // getBindingAdapterPosition is negative while the holder has no position, and then
                // the detail line is left unchanged.
                holder.itemView.setOnFocusChangeListener((changedView, focused) -> {
                    Appearance.paint(changedView, focused, false);
                    int current = holder.getBindingAdapterPosition();
                    if (focused && current >= 0) {
                        detail.setText(titles[current]);
                    }
                });
                // Focusing first moves the highlight and the detail line to the clicked card
                // before activation runs.
                holder.itemView.setOnClickListener(changedView -> {
                    int current = holder.getBindingAdapterPosition();
                    if (current < 0) return;
                    changedView.requestFocus();
                    activity.activateMenu(dialog, current, () -> action.accept(current));
                });
                holder.itemView.setOnKeyListener((changedView, keyCode, event) -> {
                    // While a move is pending, the next key press starts from the pending target
                    // instead of the still-focused card. Example: focus is on 2 and Down parks 6
                    // off screen; a second Down before layout computes from 6 and parks 10.
                    int current = pending[0] >= 0 ? pending[0] : holder.getBindingAdapterPosition();
                    int target = SettingsGridPolicy.target(current, keyCode, titles.length, 4);
                    // -1 means an unhandled key, and returning false leaves it to other handlers.
                    if (target < 0) return false;
                    // Only ACTION_DOWN moves focus, but the key is still consumed on ACTION_UP and
                    // at edges where target equals current. This keeps default focus search from
                    // also moving or leaving the grid.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && target != current) {
                        pending[0] = target;
                        View view = layout.findViewByPosition(target);
                        if (view != null) {
                            pending[0] = -1;
                            view.requestFocus();
                        } else {
                            // Scrolls the target into range and forces a layout so that the global
                            // layout listener can finish the focus move.
                            grid.scrollToPosition(target);
                            grid.requestLayout();
                        }
                    }
                    return true;
                });
            }

            @Override
            public int getItemCount() { return titles.length; }
        });
        dialog.show();
        // The window is capped at 900x500dp, or at the screen size minus 40dp of width and 32dp of
        // height, whichever is smaller.
        int width = Math.min(Ui.dp(activity, 900),
                activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 40));
        int height = Math.min(Ui.dp(activity, 500),
                activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 32));
        dialog.getWindow().setLayout(width, height);
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        Holder(View view, ImageView image, TextView label) {
            super(view);
            this.image = image;
            this.label = label;
        }
    }
}
