/*
 * Shows a centered, dimmed panel of power actions as buttons built in code. Power off, reboot and
 * recovery ask for confirmation and then run a shell command through LocalAdbShell on a single
 * worker thread. Sleep runs its shell command without a prompt. The system power menu and
 * screenshot entries broadcast an action limited to this app's package. Labels are chosen from
 * Russian, Ukrainian or English by the default locale, and the screen finishes at once when
 * DeviceGuard.isTrusted returns false.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PowerMenuActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle b) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(b);
        if (!DeviceGuard.isTrusted(this)) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Fixed width with wrapped height; the dim flag added above makes dimAmount take effect.
        p.width = 620;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        p.dimAmount = .72f;
        getWindow().setAttributes(p);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(30, 24, 30, 24);
        box.setBackgroundColor(ColorScheme.panel(this));
        TextView title = new TextView(this);
        title.setText("ACMEBOX · POWER");
        title.setTextColor(0xFF5CE6CB);
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setPadding(18, 0, 18, 14);
        box.addView(title);
        add(localized("Выключение", "Вимкнення", "Power off"),
                () -> confirm(localized("Выключить приставку?",
                                "Вимкнути приставку?", "Power off the box?"),
                        "reboot -p"));
        add(localized("Сон", "Сон", "Sleep"), this::sleep);
        add(localized("Системное меню питания", "Системне меню живлення",
                        "System power menu"),
                () -> serviceAction("GLOBAL_POWER_DIALOG"));
        add(localized("Скриншот", "Знімок екрана", "Screenshot"),
                () -> serviceAction("TAKE_SCREENSHOT"));
        add(localized("Перезагрузка", "Перезапуск", "Reboot"),
                () -> confirm(localized("Перезагрузить приставку?",
                                "Перезапустити приставку?", "Reboot the box?"),
                        "reboot"));
        add("Recovery",
                () -> confirm(localized("Перезагрузить в Recovery?",
                        "Перезапустити в Recovery?", "Reboot into Recovery?"),
                        "reboot recovery"));
        add(localized("Закрыть", "Закрити", "Close"), this::finish);
        setContentView(box);
        // Child 0 is the title, so index 1 is the first button, Power off. The focus request is
        // posted so it runs after the view is attached.
        box.post(() -> box.getChildAt(1).requestFocus());
    }

    private void add(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setIncludeFontPadding(true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(18, 8, 18, 12);
        button.setFocusable(true);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(ColorScheme.surface(this, false));
        // The focused button is scaled up and recolored, and unfocusing restores scale and colors.
        button.setOnFocusChangeListener((v, focus) -> {
            v.animate().scaleX(focus ? 1.05f : 1f)
                    .scaleY(focus ? 1.05f : 1f).setDuration(90).start();
            v.setAlpha(1f);
            v.setBackgroundColor(focus ? 0xFF28CFE0
                    : ColorScheme.surface(this, false));
            ((Button) v).setTextColor(focus ? 0xFF07191D : Color.WHITE);
        });
        button.setOnClickListener(v -> action.run());
        // Full width (-1 is MATCH_PARENT) with a fixed height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, 84);
        p.setMargins(8, 5, 8, 5);
        box.addView(button, p);
    }

    private void confirm(String title, String command) {
        new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle("ACMEBOX · POWER").setMessage(title)
                .setNegativeButton(localized("Отмена", "Скасувати", "Cancel"), null)
                .setPositiveButton(localized("Выполнить", "Виконати", "Run"),
                        (d, w) -> runAdb(command)).show();
    }

    private void sleep() {
        // Runs without confirmation, unlike the reboot entries.
        runAdb("input keyevent 223");
    }


    private void serviceAction(String action) {
        // setPackage limits delivery to this app's own receivers, and the menu closes without
        // waiting for any result.
        sendBroadcast(new Intent("info.syvolix.home." + action)
                .setPackage(getPackageName()));
        finish();
    }

    private void runAdb(String command) {
        worker.execute(() -> {
            LocalAdbShell.Result result = LocalAdbShell.run(this, command);
            // On success shows a fixed message, on failure the shell output, and the menu closes
            // only on success so the user can retry.
            runOnUiThread(() -> Toast.makeText(this,
                    result.ok() ? localized("Команда отправлена",
                            "Команду надіслано", "Command sent")
                            : result.output, Toast.LENGTH_LONG).show());
            if (result.ok()) runOnUiThread(this::finish);
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running command and drops queued ones once the activity is gone.
        worker.shutdownNow();
        super.onDestroy();
    }

    private String localized(String russian, String ukrainian, String english) {
        // Any language other than uk or ru falls back to English.
        String language = Locale.getDefault().getLanguage();
        return "uk".equals(language) ? ukrainian
                : "ru".equals(language) ? russian : english;
    }
}
