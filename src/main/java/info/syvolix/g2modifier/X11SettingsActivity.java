/*
 * Builds, in code, a full-screen X11 settings screen in Russian, Ukrainian or English. Its
 * light-sleep switch and volume-button radio group write straight into the preferences X11Runtime
 * listens to, so a running runtime reacts to them. Two buttons open the AI vision settings action
 * and the autostart screen. The screen closes at once on an untrusted device or another profile,
 * and the two preference controls stay disabled until control is activated.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class X11SettingsActivity extends Activity {
    private LinearLayout root;

    @Override
    protected void attachBaseContext(Context base) {
        // A saved language applies only if it is ru, uk or en; any other value keeps the system
        // locale.
        String language = base.getSharedPreferences("home-language", 0).getString("language", "");
        if (language.matches("ru|uk|en")) {
            var configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            // The localized context is attached before super, so getResources, and with it l(),
            // sees the chosen locale.
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (!DeviceGuard.isTrusted(this) || !"X11".equals(RemotePanelActions.profile())) {
            finish();
            return;
        }
        // Hides the status and navigation bars; a swipe reveals them only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        var scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(40), dp(22), dp(40), dp(22));
        scroll.setBackgroundColor(ColorScheme.panel(this));
        scroll.addView(root);
        setContentView(scroll);
        label("NEXON X11", 26);
        label(l("Сон и управление звуком", "Сон і керування звуком", "Sleep and volume control"), 18);

        var p = X11Runtime.prefs(this);
        var sleep = new Switch(this);
        sleep.setText(l("Лёгкий сон", "Легкий сон", "Light sleep"));
        sleep.setTextSize(20); sleep.setTextColor(0xFFFFFFFF);
        sleep.setPadding(dp(12), dp(12), dp(12), dp(12));
        sleep.setChecked(p.getBoolean("light-sleep", false));
        root.addView(sleep);
        label(l("Экран выключается, приставка остаётся активной. Потребление в ожидании выше.",
                "Екран вимикається, приставка залишається активною. Споживання в очікуванні вище.",
                "The screen turns off while the box remains active. Standby power use is higher."), 16);
        // apply writes asynchronously; a running X11Runtime hears the change and re-applies.
        sleep.setOnCheckedChangeListener((b, checked) -> p.edit().putBoolean("light-sleep", checked).apply());

        label(l("Кнопки громкости", "Кнопки гучності", "Volume buttons"), 20);
        var choices = new RadioGroup(this);
        // Index order ties values, names and radio ids together: index i gets id 100 + i, so "tv"
        // is 101.
        String[] values = {"local", "tv", "system"};
        String[] names = {l("Громкость приставки", "Гучність приставки", "Box volume"),
                l("Громкость ТВ через HDMI-CEC", "Гучність ТВ через HDMI-CEC", "TV volume via HDMI-CEC"),
                l("Не изменять системный выбор", "Не змінювати системний вибір", "Keep system choice")};
        for (int i = 0; i < values.length; i++) {
            var b = new RadioButton(this);
            b.setId(100 + i); b.setText(names[i]); b.setTextColor(0xFFFFFFFF);
            b.setTextSize(18); b.setPadding(dp(8), dp(8), dp(8), dp(8));
            choices.addView(b);
            // A missing choice counts as "system", matching the runtime's default.
            if (values[i].equals(p.getString("volume", "system"))) choices.check(b.getId());
        }
        choices.setOnCheckedChangeListener((g, id) -> {
            // The range check ignores ids outside 100 to 102, such as -1 when the group is
            // cleared.
            if (id >= 100 && id < 103) p.edit().putString("volume", values[id - 100]).apply();
        });
        root.addView(choices);

        var vision = new Button(this);
        vision.setText("AI VISION · AISR");
        vision.setOnClickListener(v -> {
            // A failed launch only shows a toast.
            try { RemotePanelActions.launch(this, X11RemotePolicy.action("settings.double")); }
            catch (Exception e) { Toast.makeText(this, l("Недоступно", "Недоступно", "Unavailable"), Toast.LENGTH_SHORT).show(); }
        });
        root.addView(vision);

        var autostart = new Button(this);
        autostart.setText(l("Автозапуск приложения", "Автозапуск застосунку", "App autostart"));
        autostart.setOnClickListener(v -> startActivity(new Intent(this, AutostartActivity.class)));
        root.addView(autostart);

        // Without activation the switch and radios stay visible but disabled; both buttons remain
        // usable.
        if (!getSharedPreferences("home-control", 0).getBoolean("activated", false)) {
            sleep.setEnabled(false);
            for (int i = 0; i < choices.getChildCount(); i++) choices.getChildAt(i).setEnabled(false);
        }
    }

    private void label(String value, int size) {
        var t = new TextView(this); t.setText(value); t.setTextSize(size);
        t.setTextColor(0xFFFFFFFF); t.setPadding(0, dp(8), 0, dp(8)); root.addView(t);
    }

    /**
     * Converts dp to pixels; for example, 40 dp at density 2.0 gives 80 px.
     */
    private int dp(int value) {
        return Math.round(value
                * getResources().getDisplayMetrics().density);
    }

    private String l(String ru, String uk, String en) {
        // Only the first locale's language counts; anything other than ru or uk falls back to
        // English.
        String l = getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "ru".equals(l) ? ru : "uk".equals(l) ? uk : en;
    }
}
