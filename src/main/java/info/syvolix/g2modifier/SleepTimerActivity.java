/*
 * Builds, in code, a screen for arming, cancelling and watching a sleep timer and for choosing
 * which HDMI-CEC devices follow the box into sleep. Timer buttons call SleepTimer directly on the
 * UI thread and then redraw the status line from SleepTimer.state. CEC buttons go through loadCec,
 * which runs the SleepCecControl call and a fresh read on one background thread and posts the
 * result back to the UI thread. The fields cecBusy, cecAvailable and cecSaved are written only on
 * the UI thread and gate every CEC button. All visible text is chosen at runtime among Russian,
 * Ukrainian and English, following the locale fixed in attachBaseContext.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Local sleep-timer and HDMI-CEC controls. */
public final class SleepTimerActivity extends Activity {

    /**
     * A CEC action run on the worker thread; false means the change was not confirmed, which, like
     * a thrown RuntimeException, ends in a warning toast.
     */
    private interface Operation { boolean run(); }

    /**
     * A single thread runs CEC requests one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Filled by add in creation order, so index 3 is the restore button, which loadCec dims
     * separately.
     */
    private final List<Button> cecButtons = new ArrayList<>();
    private TextView timerStatus;
    private TextView cecStatus;
    private LinearLayout root;
    private Button firstTimerButton;
    /**
     * True from the start of loadCec until its result is posted back; while set, further CEC
     * requests are ignored.
     */
    private boolean cecBusy;
    /**
     * Both values come from the most recent SleepCecControl read and start false, so CEC buttons
     * refuse clicks until the first read finishes.
     */
    private boolean cecAvailable;
    private boolean cecSaved;

    @Override
    protected void attachBaseContext(Context base) {
        // The empty default fails the match below, so the system locale is kept when no language
        // is stored.
        String language = base.getSharedPreferences("home-language", MODE_PRIVATE)
                .getString("language", "");
        // The whole string must be exactly ru, uk or en; any other stored value leaves the
        // configuration untouched.
        if (language.matches("ru|uk|en")) {
            Configuration configuration =
                    new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            // The base is wrapped before super so that getResources, and therefore localize, sees
            // the chosen locale.
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(savedInstanceState);
        // The activity finishes before any view exists, leaving timerStatus null; onResume checks
        // for that.
        if (!DeviceGuard.isTrusted(this)) {
            finish();
            return;
        }
        // Immersive sticky mode hides the status and navigation bars; these flags are deprecated,
        // hence the suppression.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(ColorScheme.panel(this));
        // Every label and add call appends to root, so the call order below is the on-screen
        // order.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(38), dp(18), dp(38), dp(24));
        scrollView.addView(root);
        setContentView(scrollView);

        label(localize("Таймер сна", "Таймер сну", "Sleep timer"), 26);
        timerStatus = label("", 18);
        label(localize("Приставка перейдёт в обычный сон. Это не полное отключение питания. "
                        + "Перезагрузка отменяет таймер.",
                        "Приставка перейде у звичайний сон. Це не повне вимкнення живлення. "
                                + "Перезапуск скасовує таймер.",
                        "The box enters normal sleep, not a full shutdown. Rebooting cancels the timer."),
                14);

        // Each preset becomes its own button; the lambda captures that loop value.
        int[] minutes = {15, 30, 60, 90, 120};
        for (int value : minutes) {
            add(value + " " + localize("мин", "хв", "min"), () -> armMinutes(value), false);
        }
        add(localize("Своя длительность", "Своя тривалість", "Custom duration"),
                this::custom, false);
        add(localize("Выбрать время", "Обрати час", "Choose a time"),
                this::clock, false);
        add(localize("Отменить таймер", "Скасувати таймер", "Cancel timer"), () -> {
            // False means the sleep command is already being sent; the status line is refreshed
            // either way.
            if (!SleepTimer.cancel(this)) {
                message(localize("Команда сна уже отправляется. Отменить её нельзя.",
                        "Команда сну вже надсилається. Скасувати її неможливо.",
                        "The sleep command is already being sent and cannot be recalled."));
            }
            refreshTimer();
        }, false);

        label("HDMI-CEC", 22);
        cecStatus = label(localize("Проверка доступности…", "Перевірка доступності…",
                "Checking availability…"), 16);
        label(localize("Настройка действует на все последующие переходы в сон. Телевизор "
                        + "должен поддерживать HDMI-CEC, и CEC должен быть включён на нём "
                        + "и приставке.",
                "Налаштування діє на всі наступні переходи у сон. Телевізор має підтримувати "
                        + "HDMI-CEC; CEC має бути ввімкнено на ньому та приставці.",
                "Applies to all subsequent sleep actions. The TV must support HDMI-CEC, with CEC "
                        + "enabled on both devices."), 14);
        // The true flag registers these four buttons in cecButtons in the order none, to_tv,
        // broadcast, restore.
        add(localize("Только приставка", "Лише приставка", "Box only"),
                () -> changeCec("none"), true);
        add(localize("Приставка и ТВ", "Приставка й ТВ", "Box and TV"),
                () -> changeCec("to_tv"), true);
        add(localize("ТВ и аудиосистема", "ТВ й аудіосистема", "TV and audio system"),
                () -> changeCec("broadcast"), true);
        add(localize("Вернуть прежний CEC", "Повернути попередній CEC",
                "Restore previous CEC"), this::restoreCec, true);
        label(localize("Если прошивка не предоставляет управление CEC, используйте настройки "
                        + "Android. Существующие параметры не меняются автоматически.",
                "Якщо прошивка не надає керування CEC, скористайтеся налаштуваннями Android. "
                        + "Наявні параметри автоматично не змінюються.",
                "If firmware does not expose CEC control, use Android settings. Existing values "
                        + "are never changed automatically."), 14);
        add(localize("Настройки Android", "Налаштування Android", "Android settings"), () -> {
            // Firmware without a settings screen throws here, and a toast replaces the crash.
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception exception) {
                message(localize("Недоступно", "Недоступно", "Unavailable"));
            }
        }, false);

        // Runs only after every label and button has been added to root.
        MenuTiles.group(root, 26);
        // firstTimerButton is the 15-minute preset, the first non-CEC button added.
        firstTimerButton.requestFocus();
        // Focusing can scroll the view; the posted scroll to the top runs after layout and only
        // while that button still holds focus.
        scrollView.post(() -> {
            if (!isFinishing() && firstTimerButton.hasFocus()) scrollView.scrollTo(0, 0);
        });
        // A null operation only reads the current CEC state, which enables or dims the CEC
        // buttons.
        loadCec(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume also picks up changes made while the user was away, for example
        // after granting the alarm permission.
        if (timerStatus != null) refreshTimer();
    }

    private void refreshTimer() {
        SleepTimer.State state = SleepTimer.state(this);
        String text;
        if (state.active) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT,
                    getResources().getConfiguration().getLocales().get(0))
                    .format(new Date(state.dueWall));
            // Remaining time is rounded up to whole minutes: 61,000 ms gives (61,000 + 59,999) /
            // 60,000 = 2, and 0 ms gives 0, raised to 1 by max.
            long minutes = Math.max(1L, (state.remainingMillis + 59_999L) / 60_000L);
            text = localize("Сон в ", "Сон о ", "Sleep at ") + time + " · "
                    + minutes + " " + localize("мин", "хв", "min");
        } else {
            // This stays the text when result is null or matches none of the cases below; the
            // literal-first equals calls are null-safe.
            text = localize("Таймер выключен", "Таймер вимкнено", "Timer off");
            if ("failed".equals(state.result)) {
                text = localize("Не удалось отправить команду сна. Проверьте "
                                + "локальное управление в Home.",
                        "Не вдалося надіслати команду сну. Перевірте локальне керування "
                                + "в Home.",
                        "Sleep command failed. Check Home local control.");
            } else if ("reboot".equals(state.result)) {
                text = localize("Таймер отменён после перезагрузки",
                        "Таймер скасовано після перезапуску",
                        "Timer cancelled after reboot");
            } else if ("permission".equals(state.result)) {
                text = localize("Таймер отменён: нет разрешения точного времени",
                        "Таймер скасовано: немає дозволу точного часу",
                        "Timer cancelled: exact alarm access unavailable");
            } else if ("missed".equals(state.result) || "expired".equals(state.result)) {
                text = localize("Время таймера пропущено. Задайте его снова.",
                        "Час таймера пропущено. Задайте його знову.",
                        "Timer time was missed. Please set it again.");
            } else if ("firing".equals(state.result)) {
                text = localize("Подготовка ко сну… Можно отменить.",
                        "Підготовка до сну… Можна скасувати.",
                        "Preparing sleep… You can still cancel.");
            } else if ("sending".equals(state.result)) {
                text = localize("Отправляется команда сна…",
                        "Надсилається команда сну…",
                        "Sending sleep command…");
            }
        }
        timerStatus.setText(text);
    }

    private boolean exactAccess() {
        // Without permission a dialog is shown and false returned at once, so the caller aborts;
        // the user must set the timer again after granting.
        if (SleepTimer.canSchedule(this)) return true;
        new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle(localize("Разрешение таймера", "Дозвіл таймера", "Timer permission"))
                .setMessage(localize("Android должен разрешить точные будильники и "
                                + "напоминания для CORVANE Home. После разрешения "
                                + "задайте таймер снова.",
                        "Android має дозволити точні будильники й нагадування для "
                                + "CORVANE Home. Після дозволу задайте таймер знову.",
                        "Allow alarms and reminders for CORVANE Home in Android, "
                                + "then set the timer again."))
                .setNegativeButton(localize("Отмена", "Скасувати", "Cancel"), null)
                .setPositiveButton(localize("Открыть", "Відкрити", "Open"), (dialog, which) -> {
                    try {
                        // The package Uri points the system screen at this app's own entry.
                        startActivity(new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception exception) {
                        message(localize("Раздел отсутствует в этой прошивке. Таймер не запущен.",
                                "Розділ відсутній у цій прошивці. Таймер не запущено.",
                                "This firmware has no permission screen. Timer was not started."));
                    }
                })
                .show();
        // False is returned even when the user taps Open, since the dialog does not block.
        return false;
    }

    private void armMinutes(int minutes) {
        if (!exactAccess()) return;
        try {
            // If this throws, the status line is not refreshed and only a toast appears.
            SleepTimer.afterMinutes(this, minutes);
            refreshTimer();
        } catch (Exception exception) {
            message(localize("Не удалось запустить таймер",
                    "Не вдалося запустити таймер",
                    "Could not start timer"));
        }
    }

    private void custom() {
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setSingleLine(true);
        // The prefilled 45 is selected so typing replaces it.
        edit.setText("45");
        edit.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle(localize("Минуты: 1–1440", "Хвилини: 1–1440", "Minutes: 1–1440"))
                .setView(edit)
                .setNegativeButton(localize("Отмена", "Скасувати", "Cancel"), null)
                .setPositiveButton(localize("Запустить", "Запустити", "Start"), null)
                .create();
        // The positive button's listener is replaced once the dialog is shown, because the default
        // would close the dialog even on invalid input.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    try {
                        // parseInt throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so "abc" or an empty field lands in the same
                        // catch and keeps the dialog open.
                        int minutes = Integer.parseInt(edit.getText().toString().trim());
                        // The returned delay is discarded; the call is used only so that an
                        // IllegalArgumentException from it reaches the catch. For "90" nothing is
                        // thrown and armMinutes(90) runs.
                        SleepTimerPolicy.delayMillis(minutes);
                        // The dialog closes first; armMinutes may then show the permission dialog.
                        dialog.dismiss();
                        armMinutes(minutes);
                    } catch (IllegalArgumentException exception) {
                        edit.setError(localize("От 1 до 1440", "Від 1 до 1440", "1 to 1440"));
                    }
                }));
        dialog.show();
    }

    private void clock() {
        // The picker opens at the current time in 24-hour mode.
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(this, (view, hour, minute) -> {
            // The permission is checked after the time is picked, not before the picker opens.
            if (!exactAccess()) return;
            try {
                SleepTimer.atClockTime(this, hour, minute);
                refreshTimer();
            } catch (Exception exception) {
                message(localize("Не удалось запустить таймер",
                        "Не вдалося запустити таймер",
                        "Could not start timer"));
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    private boolean cecReady() {
        // A click while a request is running is ignored without any toast.
        if (cecBusy) return false;
        if (cecAvailable) return true;
        message(localize("Управление CEC недоступно. Используйте настройки Android.",
                "Керування CEC недоступне. Скористайтеся налаштуваннями Android.",
                "CEC control unavailable. Use Android settings."));
        return false;
    }

    private void changeCec(String mode) {
        if (!cecReady()) return;
        // The mode change and the following read both run on the worker thread.
        loadCec(() -> SleepCecControl.set(getApplicationContext(), mode));
    }

    private void restoreCec() {
        if (!cecReady()) return;
        // cecSaved reflects the last read, so restore is offered only when SleepCecControl
        // reported saved settings.
        if (!cecSaved) {
            message(localize("Сохранённых изменений CEC нет",
                    "Збережених змін CEC немає",
                    "No saved CEC changes"));
            return;
        }
        loadCec(() -> SleepCecControl.restore(getApplicationContext()));
    }

    private void loadCec(Operation operation) {
        // Guards the direct call in onCreate as well as the button paths.
        if (cecBusy) return;
        cecBusy = true;
        // Dimming is only a visual cue; clicks still arrive and are rejected by cecReady.
        for (Button button : cecButtons) button.setAlpha(0.55f);
        worker.execute(() -> {
            boolean operationOk = true;
            SleepCecControl.State nextState;
            try {
                // With a null operation operationOk stays true, so a plain read never shows the
                // warning.
                if (operation != null) operationOk = operation.run();
                nextState = SleepCecControl.read(getApplicationContext());
            } catch (RuntimeException exception) {
                nextState = new SleepCecControl.State(false, false, "", exception.toString());
                operationOk = false;
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            SleepCecControl.State state = nextState;
            boolean ok = operationOk;
            runOnUiThread(() -> {
                // If the activity is closing, nothing is touched, and cecBusy is left set.
                if (isFinishing() || isDestroyed()) return;
                cecBusy = false;
                cecAvailable = state.available;
                cecSaved = state.saved;
                for (Button button : cecButtons) {
                    button.setAlpha(state.available ? 1f : 0.55f);
                }
                // The restore button stays dimmed unless CEC is available and saved settings
                // exist.
                cecButtons.get(3).setAlpha(state.available && state.saved ? 1f : 0.55f);
                cecStatus.setText(state.available
                        ? localize("Сейчас: ", "Зараз: ", "Current: ") + cecName(state.mode)
                        : localize("Управление CEC недоступно",
                        "Керування CEC недоступне",
                        "CEC control unavailable"));
                if (!ok) {
                    message(localize("Изменение не подтверждено. Если CEC изменён в "
                                    + "настройках Android, чужой выбор не перезаписывается.",
                            "Зміну не підтверджено. Якщо CEC змінено в налаштуваннях Android, "
                                    + "інший вибір не перезаписується.",
                            "Change not confirmed. A newer choice in Android settings "
                                    + "is not overwritten."));
                }
            });
        });
    }

    /**
     * Anything other than none or to_tv, including broadcast, empty or unknown values, is shown as
     * TV and audio system.
     */
    private String cecName(String value) {
        if ("none".equals(value)) return localize("только приставка", "лише приставка", "box only");
        if ("to_tv".equals(value)) {
            return localize("приставка и ТВ", "приставка й ТВ", "box and TV");
        }
        return localize("ТВ и аудиосистема", "ТВ й аудіосистема", "TV and audio system");
    }

    private TextView label(String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        // A fixed opaque ARGB color is used whatever theme is active.
        view.setTextColor(0xffedf7ff);
        view.setPadding(0, dp(7), 0, dp(7));
        root.addView(view);
        return view;
    }

    /**
     * The cec flag decides whether the button is registered in cecButtons; otherwise it can become
     * firstTimerButton, which only the first non-CEC button does.
     */
    private void add(String text, Runnable action, boolean cec) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(ignored -> action.run());
        root.addView(button);
        if (cec) cecButtons.add(button);
        else if (firstTimerButton == null) firstTimerButton = button;
    }

    /**
     * Uses a long toast so the longer warnings stay readable.
     */
    private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    private int dp(int value) {
        // Converts dp to pixels and rounds: 38 dp at density 2.0 gives 76 px, and 7 dp at 1.5
        // gives 10.5, rounded to 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String localize(String ru, String uk, String en) {
        // Reads the locale that attachBaseContext may have replaced; every language other than ru
        // and uk falls through to English.
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        if ("ru".equals(language)) return ru;
        if ("uk".equals(language)) return uk;
        return en;
    }

    @Override
    protected void onDestroy() {
        // Shutdown accepts no new tasks but lets a running one finish; its posted UI callback then
        // sees isDestroyed and returns.
        worker.shutdown();
        super.onDestroy();
    }
}
