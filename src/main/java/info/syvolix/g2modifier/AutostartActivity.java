/*
 * Builds, in code, a scrolling screen where the user picks a single launchable app to start
 * automatically after boot, or turns the feature off. The current choice is read through
 * AutostartConfig and highlighted. Tapping any entry saves the choice through AutostartConfig,
 * shows a toast and finishes the activity.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public final class AutostartActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once, without building any UI, when DeviceGuard.isTrusted returns false.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        setContentView(buildUi());
    }

    private ScrollView buildUi() {
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(getColor(R.color.ctl_background));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(46), dp(28), dp(46), dp(48));
        root.addView(content);

        TextView title = text(localized(
                "АВТОЗАПУСК ПРИЛОЖЕНИЯ",
                "АВТОЗАПУСК ЗАСТОСУНКУ",
                "APPLICATION AUTOSTART"), 26, R.color.ctl_accent);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);
        content.addView(text(localized(
                "Выберите одно приложение. Оно запустится один раз через 30 секунд после полной загрузки приставки.",
                "Виберіть один застосунок. Він запуститься один раз через 30 секунд після повного завантаження приставки.",
                "Choose one app. It will start once, 30 seconds after the box finishes booting."), 16,
                R.color.ctl_text_secondary));

        AutostartPolicy.Selection selection = AutostartConfig.load(this);
        // The disabled entry is highlighted when no app is selected.
        Button disabled = choice(localized("ОТКЛЮЧЕНО", "ВИМКНЕНО", "DISABLED"),
                !selection.enabled);
        disabled.setOnClickListener(v -> {
            AutostartConfig.disable(this);
            Toast.makeText(this, localized("Автозапуск отключён", "Автозапуск вимкнено", "Autostart disabled"),
                    Toast.LENGTH_SHORT).show();
            finish();
        });
        content.addView(disabled);

        // The list comes from LaunchableAppCatalog, with this app's own package name passed in.
        // When the list is empty, a notice is shown instead of entries.
        List<LaunchableAppCatalog.AppEntry> apps = LaunchableAppCatalog.list(getPackageManager(), getPackageName());
        if (apps.isEmpty()) content.addView(text(localized(
                "Запускаемые приложения не найдены", "Застосунки для запуску не знайдені", "No launchable apps found"), 17,
                R.color.ctl_text_primary));
        for (LaunchableAppCatalog.AppEntry app : apps) {
            // An entry counts as the current choice only when autostart is enabled and both the
            // package and class names match. Another activity of the same package is therefore not
            // marked.
            boolean selected = selection.enabled && selection.packageName.equals(app.packageName)
                    && selection.className.equals(app.className);
            Button item = choice((selected ? "✓  " : "") + app.label + "\n" + app.packageName, selected);
            item.setOnClickListener(v -> {
                // Saving replaces any earlier choice, since only one component is stored.
                AutostartConfig.save(this, app.component());
                Toast.makeText(this,
                        localized("Выбрано: ", "Вибрано: ", "Selected: ") + app.label, Toast.LENGTH_SHORT).show();
                finish();
            });
            content.addView(item);
        }
        return root;
    }

    private Button choice(String label, boolean selected) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setSingleLine(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(20), dp(12), dp(20), dp(12));
        button.setMinHeight(dp(72));
        button.setFocusable(true);
        paint(button, selected);
        // Focus repaints the button with the highlight; losing focus falls back to the selection
        // state, so the chosen entry stays highlighted.
        button.setOnFocusChangeListener((v, focused) -> paint((Button) v, focused || selected));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height taken from the
        // content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(10), 0, 0);
        button.setLayoutParams(params);
        return button;
    }
    private void paint(Button button, boolean selected) {
        button.setBackgroundColor(selected ? 0xFF28CFE0 : 0xFF243237);
        button.setTextColor(selected ? 0xFF07191D : 0xFFFFFFFF);
    }
    private TextView text(String value, int sp, int color) {
        TextView out = new TextView(this);
        out.setText(value); out.setTextSize(sp); out.setTextColor(getColor(color));
        out.setLineSpacing(0, 1.12f); out.setPadding(0, dp(8), 0, dp(8));
        return out;
    }
    /**
     * Converts dp to pixels with rounding, e.g. 46 dp at density 2.0 gives 92 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String localized(String ru, String uk, String en) {
        // Reads the default locale. Ukrainian and Russian get their own strings, and every other
        // language falls back to English.
        String language = Locale.getDefault().getLanguage();
        if ("uk".equals(language)) return uk;
        if ("ru".equals(language)) return ru;
        return en;
    }
}
