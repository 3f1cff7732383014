/*
 * Shows a dimmed, centred grid of tiles, four per row, built from a JSON state that
 * CompanionQuickSettings.state fetches on a single worker thread. Each tile press goes back
 * through CompanionQuickSettings.act on that same worker, and its JSON result either closes the
 * panel (openedOnTv) or rebuilds the tiles from it. A static weak reference records the resumed
 * instance so that closeIfOpen can dismiss it from elsewhere. The panel finishes itself when it
 * stops or receives a new intent, and the worker is shut down on destroy.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The quick settings panel of the remote and of Home functions: the tiles of
 * CompanionQuickSettings.state, each press run through CompanionQuickSettings.act.
 */
public final class QuickSettingsActivity extends Activity {
    /**
     * Weak, so the static field does not keep a finished activity alive; it is replaced on each
     * onResume and cleared only by the instance it points to.
     */
    private static WeakReference<QuickSettingsActivity> visible = new WeakReference<>(null);
    /**
     * Sleep-timer choices in minutes; dialog index i below the length maps to MINUTES[i], and the
     * one extra index means cancel.
     */
    private static final int[] MINUTES = {15, 30, 60, 90, 120};
    /**
     * One thread, so load and act run in the order they were submitted and never at the same time;
     * it is shut down with interrupts in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private GridLayout grid;
    private TextView status;
    /**
     * The last JSON shown; timer() reads timerActive from it, and it stays null until the first
     * load succeeds.
     */
    private JSONObject state;
    /** Set and cleared on the UI thread, so one action runs at a time. */
    private boolean busy;

    /**
     * Finishes the showing panel and returns true; false when none is showing or it is already
     * finishing.
     */
    static boolean closeIfOpen() { QuickSettingsActivity activity = visible.get(); if (activity == null || activity.isFinishing()) return false; activity.finish(); return true; }

    @Override protected void onCreate(Bundle b) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(b);
        // Untrusted devices get no panel: the activity finishes and returns before any window or
        // view is set up.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        // A dimmed panel centred over whatever is behind it, as the power menu.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Caps the width at 880 dp but leaves 20 dp on each side of narrower screens; for example,
        // 960 px at density 1 gives min(880, 920) = 880 px.
        p.width = Math.min(dp(880), getResources().getDisplayMetrics().widthPixels - dp(40));
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        p.dimAmount = .72f;
        getWindow().setAttributes(p);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        box.setBackgroundColor(ColorScheme.panel(this));
        TextView title = new TextView(this);
        title.setText(localized("Быстрая панель SYVOLIX", "Швидка панель SYVOLIX", "SYVOLIX quick panel"));
        title.setTextColor(0xFF5CE6CB);
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        status = new TextView(this);
        status.setTextColor(0xFFEFF7FF);
        status.setTextSize(15f);
        status.setGravity(Gravity.CENTER);
        status.setText(localized("Загрузка…", "Завантаження…", "Loading…"));
        box.addView(status);
        grid = new GridLayout(this);
        grid.setColumnCount(4);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the grid's weighted columns
        // share the full panel width.
        box.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        setContentView(box);
        // Starts the fetch only after the views exist, because its UI callback writes to status
        // and grid.
        load();
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, 20 dp gives 30 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Follows the system locale, unlike SaverSettingsActivity, which asks HomeLanguage; any
     * language other than uk or ru gets English.
     */
    private String localized(String russian, String ukrainian, String english) {
        String language = Locale.getDefault().getLanguage();
        return "uk".equals(language) ? ukrainian : "ru".equals(language) ? russian : english;
    }

    private void load() {
        worker.execute(() -> {
            try {
                // state() runs off the UI thread, and its result is shown only if the activity is
                // still alive, since the worker can finish after the user has left.
                JSONObject value = CompanionQuickSettings.state(this);
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) show(value); });
            } catch (Exception error) {
                // On failure only the status line changes; the grid stays empty, so there is no
                // tile to press.
                runOnUiThread(() -> status.setText(localized("Панель недоступна", "Панель недоступна", "Panel unavailable")));
            }
        });
    }

    private void show(JSONObject value) {
        state = value;
        status.setText(value.optString("device"));
        // Removes the old tiles first, because tile() derives each grid position from the current
        // child count.
        grid.removeAllViews();
        JSONArray actions = value.optJSONArray("actions");
        // A missing actions array gives no action tiles; the null check is repeated on each pass
        // of the loop condition.
        for (int i = 0; actions != null && i < actions.length(); i++) {
            String action = actions.optString(i);
            // Action tiles always pass value 0; an unknown action name is shown as its raw text
            // with the settings icon.
            tile(label(action), icon(action), () -> act(action, 0));
        }
        // The timer tile is added after all action tiles, so it always comes last in the grid.
        if (value.optBoolean("timerAvailable")) {
            // Rounds up, so a running timer never shows 0 min.
            long minutes = (value.optLong("timerRemainingSeconds") + 59) / 60;
            // For example, 61 s remaining gives (61 + 59) / 60 = 2 min; Math.max turns 0 s into 1
            // min.
            tile(value.optBoolean("timerActive")
                    ? localized("Сон через ", "Сон через ", "Sleep in ") + Math.max(1, minutes) + localized(" мин", " хв", " min")
                    : localized("Таймер сна", "Таймер сну", "Sleep timer"), MenuIcons.CLOCK, this::timer);
        }
        // Moves focus to the first tile so the remote's D-pad starts inside the grid; after each
        // rebuild, focus returns to the first tile.
        if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
    }

    private String label(String action) {
        switch (action) {
            case "vision": return "VISION";
            case "network": return localized("Сеть", "Мережа", "Network");
            case "bluetooth": return "Bluetooth";
            case "sound": return localized("Звук", "Звук", "Sound");
            case "recent": return localized("Недавние приложения", "Нещодавні застосунки", "Recent apps");
            case "info": return localized("Инфо-панель", "Інфо-панель", "Info overlay");
            case "saver": return localized("Заставка", "Заставка", "Screensaver");
            case "settings": return localized("Настройки", "Налаштування", "Settings");
            default: return action;
        }
    }

    /**
     * network, settings and any unknown action all share the settings icon.
     */
    private int icon(String action) {
        switch (action) {
            case "vision": return MenuIcons.APPEARANCE;
            case "bluetooth": return MenuIcons.REMOTE;
            case "sound": return MenuIcons.PLAY;
            case "recent": return MenuIcons.ROWS;
            case "info": return MenuIcons.INFO;
            case "saver": return MenuIcons.WALLPAPER;
            default: return MenuIcons.SETTINGS;
        }
    }

    private void tile(String label, int icon, Runnable action) {
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER);
        chip.setFocusable(true);
        chip.setClickable(true);
        chip.setPadding(dp(8), dp(6), dp(8), dp(6));
        ImageView image = new ImageView(this);
        image.setImageDrawable(MenuIcons.icon(this, icon));
        // Hidden from accessibility because the chip's content description already carries the
        // label.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        chip.addView(image, new LinearLayout.LayoutParams(MenuDialog.symbol(this, 60), MenuDialog.symbol(this, 52)));
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(0xFFEEF8FF);
        text.setTextSize(14f);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        chip.addView(text, new LinearLayout.LayoutParams(-1, -2));
        chip.setContentDescription(label);
        MenuDialog.paint(chip, false);
        // paint restyles the chip whenever focus changes; the earlier call with false gives it the
        // unfocused look from the start.
        chip.setOnFocusChangeListener((view, focus) -> MenuDialog.paint(view, focus));
        chip.setOnClickListener(view -> action.run());
        // The position comes from the child count: index 5 lands in row 5 / 4 = 1, column 5 % 4 =
        // 1, with column weight 1 so the four columns share the width.
        int index = grid.getChildCount();
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(index / 4), GridLayout.spec(index % 4, 1f));
        // A width of 0 lets the column weight decide the width instead of the tile's content.
        params.width = 0;
        // At least 106 dp, or the icon height plus 56 dp for two text lines when that is taller.
        params.height = Math.max(dp(106), MenuDialog.symbol(this, 52) + dp(56));
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        grid.addView(chip, params);
    }

    private void timer() {
        boolean active = state != null && state.optBoolean("timerActive");
        // Adds one extra item only while a timer runs; for example, an active timer gives 6
        // labels, and index 5 means cancel.
        String[] labels = new String[MINUTES.length + (active ? 1 : 0)];
        for (int i = 0; i < MINUTES.length; i++) labels[i] = MINUTES[i] + localized(" мин", " хв", " min");
        if (active) labels[MINUTES.length] = localized("Отменить таймер", "Скасувати таймер", "Cancel timer");
        new MenuDialog.Builder(this).icons(MenuIcons.CLOCK)
                .setTitle(localized("Таймер сна", "Таймер сну", "Sleep timer"))
                .setItems(labels, (dialog, which) -> {
                    // Choosing a duration sends "timer" with that many minutes; the extra index
                    // sends "timer_cancel" with 0.
                    if (which < MINUTES.length) act("timer", MINUTES[which]);
                    else act("timer_cancel", 0);
                }).show();
    }

    /**
     * act waits for the main thread, so it runs on the worker. A tile that opened a screen closes
     * the panel; timer changes show the new state.
     */
    private void act(String action, int value) {
        // A second press while an action is in flight is dropped, not queued.
        if (busy) return;
        busy = true;
        worker.execute(() -> {
            try {
                // Passes a check of whether the panel is still open, so act can see if it has been
                // closed.
                JSONObject result = CompanionQuickSettings.act(this, action, value, () -> !isFinishing() && !isDestroyed());
                runOnUiThread(() -> {
                    // If the panel is already gone, nothing is shown and busy is left set, since
                    // this instance is never used again.
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    // openedOnTv means a screen opened on the TV, so the panel closes; otherwise
                    // the result is the new state and the tiles are rebuilt from it.
                    if (result.optBoolean("openedOnTv")) finish(); else show(result);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    // Shows the exception's message when it has one, and the generic localized
                    // text otherwise.
                    Toast.makeText(this, error.getMessage() == null
                            ? localized("Не удалось выполнить действие", "Не вдалося виконати дію", "Unable to complete action")
                            : error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Registered as showing while resumed; leaving the panel, other than for a configuration
     * change, finishes it, and a new intent while open closes it, as the recent apps list does.
     */
    @Override protected void onResume() { super.onResume(); visible = new WeakReference<>(this); }
    /**
     * Clears the registration only if it still points to this instance, so a newer panel's entry
     * is kept; stopping for any reason other than a configuration change finishes the panel.
     */
    @Override protected void onStop() { if (visible.get() == this) visible.clear(); super.onStop(); if (!isChangingConfigurations()) finish(); }
    /**
     * shutdownNow interrupts a state or act call that is still running; their UI callbacks check
     * isDestroyed before they touch any view.
     */
    @Override protected void onDestroy() { if (visible.get() == this) visible.clear(); worker.shutdownNow(); super.onDestroy(); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); finish(); }
}
