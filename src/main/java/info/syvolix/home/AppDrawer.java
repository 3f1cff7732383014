/*
 * Shows every catalog app in a grid dialog with a title, a cancel button and a hold-for-options
 * button. The grid binds a snapshot of activity.apps. Focusing a tile records it in a shared
 * one-slot selection, so the options button can open the menu for the last focused app. Clicking a
 * tile dismisses the dialog and opens the app; a long press opens its menu. After the dialog is
 * shown, a posted task cuts the window height so only whole rows show, then focuses the first
 * tile.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.MenuDialog;

import java.util.ArrayList;
import java.util.List;

final class AppDrawer {
    static void show(MainActivity activity) {
        RecyclerView grid = new RecyclerView(activity);
        grid.setTag("app-drawer");
        grid.setPadding(20, 16, 20, 16);
        // The setting read at index 0 picks one of these six column counts, so it must be between
        // 0 and 5 or the lookup throws.
        int[] columns = {9, 8, 6, 12, 16, 24};
        int density = Appearance.get(activity, 0);
        grid.setLayoutManager(new GridLayoutManager(activity, columns[density]));
        // A copy, so later changes to activity.apps cannot change what the adapter holds while the
        // dialog is open.
        List<AppCatalog.AppEntry> applications = new ArrayList<>(activity.apps);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        TextView title = Ui.text(activity, activity.getString(R.string.all_apps), 22);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(Ui.dp(activity, 20), 0, 0, 0);
        frame.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 40)));
        // Height 0 with weight 1 gives the grid all the space left between the title and the
        // controls row.
        frame.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView cancel = Ui.text(activity, activity.getString(android.R.string.cancel), 14);
        cancel.setGravity(Gravity.CENTER);
        cancel.setFocusable(true);
        cancel.setClickable(true);
        cancel.setPadding(Ui.dp(activity, 18), 0, Ui.dp(activity, 18), 0);
        MenuDialog.paint(cancel, false);
        cancel.setOnFocusChangeListener((view, focused) -> MenuDialog.paint(view, focused));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 40));
        cancelParams.leftMargin = Ui.dp(activity, 16);
        cancelParams.topMargin = Ui.dp(activity, 2);
        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        frame.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 42)));
        controls.addView(cancel, cancelParams);
        // A one-element array is a mutable holder that the lambdas can capture; it starts at the
        // first app, or null for an empty list.
        final AppCatalog.AppEntry[] selection = {applications.isEmpty() ? null : applications.get(0)};
        TextView option = Ui.text(activity, activity.getString(R.string.hold_for_more_options), 14);
        option.setGravity(Gravity.CENTER);
        option.setFocusable(true);
        option.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        // With no apps there is nothing to act on, so the options control is hidden.
        option.setVisibility(applications.isEmpty() ? View.GONE : View.VISIBLE);
        MenuDialog.paint(option, false);
        option.setOnFocusChangeListener((view, focused) -> MenuDialog.paint(view, focused));
        controls.addView(option, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 40)));
        // The dialog is created before the listeners so the cancel and tile click handlers can
        // dismiss it.
        AlertDialog dialog = new StableDialog(activity).create();
        dialog.setView(frame, 0, 0, 0, 0);
        cancel.setOnClickListener(view -> dialog.dismiss());
        option.setOnClickListener(view -> {
            AppCatalog.AppEntry entry = selection[0];
            // Opens the menu for the last focused tile and leaves the dialog open.
            if (entry != null) activity.appMenu(entry, "all-app-order", false);
        });
        grid.setAdapter(new RecyclerView.Adapter<MainActivity.AppHolder>() {
            @Override public MainActivity.AppHolder onCreateViewHolder(ViewGroup parent, int type) {
                LinearLayout content = new Appearance.Card(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setFocusable(true);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A 6 px margin on each side puts 12 px between neighbouring cells; the row-height
                // measurement below adds the same 12.
                params.setMargins(6, 6, 6, 6);
                content.setLayoutParams(params);
                AppTileArtwork image = new AppTileArtwork(activity);
                content.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView label = Ui.text(activity, "", 13);
                // Label padding depends on setting 3, and setting 11 decides whether the label is
                // shown at all.
                if (Appearance.get(activity, 3) == 2)
                    label.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), Ui.dp(activity, 3));
                else label.setPadding(Ui.dp(activity, 6), 0, Ui.dp(activity, 6), 0);
                label.setVisibility(Appearance.get(activity, 11) == 0 ? View.VISIBLE : View.GONE);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                content.addView(label);
                return new MainActivity.AppHolder(content, image, label);
            }

            @Override public void onBindViewHolder(MainActivity.AppHolder holder, int position) {
                AppCatalog.AppEntry application = applications.get(position);
                holder.bindArtwork(application.image, 8);
                holder.text.setText(application.label);
                holder.itemView.setContentDescription(application.label);
                // Recycled holders may already be focused, so the look is painted from the current
                // focus state before the listener takes over.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false);
                holder.itemView.setOnFocusChangeListener((view, focused) -> {
                    Appearance.paint(view, focused, false);
                    // Only gaining focus updates the selection, so it keeps the last focused app
                    // after focus moves to the buttons.
                    if (focused) selection[0] = application;
                });
                holder.itemView.setOnClickListener(view -> {
                    dialog.dismiss();
                    activity.openApp(application.component);
                });
                holder.itemView.setOnLongClickListener(view -> {
                    activity.appMenu(application, "all-app-order", false);
                    // Returning true consumes the long press so the click handler does not also
                    // run.
                    return true;
                });
            }

            @Override public int getItemCount() {
                return applications.size();
            }
        });
        dialog.show();
        // The window is at most 840×450 dp and always leaves 32 dp of the screen free in each
        // direction.
        dialog.getWindow().setLayout(
                Math.min(Ui.dp(activity, 840),
                        activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32)),
                Math.min(Ui.dp(activity, 450),
                        activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 32)));
        // Posted so it runs after layout, when the first tile has a measured height.
        grid.post(() -> {
            View first = grid.getLayoutManager().findViewByPosition(0);
            if (first == null || first.getHeight() == 0) return;
            // For example, a 400 px visible area and 130 px cells leave 400 % 130 = 10, so the
            // window loses 10 px and shows exactly three rows.
            int cell = grid.getLayoutManager().getDecoratedMeasuredHeight(first) + 12;
            int visible = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
            // When less than one row fits, or rows already fit exactly, the window is left as is.
            if (visible >= cell && (visible % cell) > 0) dialog.getWindow().setLayout(
                    dialog.getWindow().getAttributes().width,
                    dialog.getWindow().getAttributes().height - visible % cell);
            // Skipped by the early return when the first tile is not laid out yet.
            first.requestFocus();
        });
    }
}
