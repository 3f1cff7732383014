/*
 * Builds a scrolling list of buttons from the "home-saver" preferences, one row per setting, and
 * rebuilds the whole list after each change, with choices made in MenuDialog pickers or
 * AlertDialogs. Work that touches the box or the gallery, meaning DreamControl calls and
 * SaverGallery size checks, downloads and removals, runs on one single-thread worker through
 * submit or download, and both report on the status line. Stored theme, delay, slide and link
 * values are read back through SaverPolicy before they are shown. The focus field remembers the
 * pressed row so that the rebuilt list can put focus back on it.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import info.syvolix.g2modifier.ColorScheme;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.DreamControl;
import info.syvolix.g2modifier.MenuDialog;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screensaver settings: the only writer of prefs "home-saver" (read by SaverRenderer and
 * WeatherBackdrop), the selection of this app's screensaver with its idle delay, and the
 * download or removal of the gallery scenes.
 */
public final class SaverSettingsActivity extends Activity {
    /**
     * Idle delays in seconds offered by chooseDelay, shown as 2, 5, 10, 15 and 30 min.
     */
    private static final int[] DELAYS = {120, 300, 600, 900, 1800};
    /**
     * Slide durations in seconds offered by chooseSlide.
     */
    private static final int[] SLIDES = {30, 60, 120, 300};
    /**
     * A single thread, so submit and download jobs run one after another in the order they were
     * queued, never together.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LinearLayout list;
    private TextView status;
    /**
     * Index of the last pressed row; it starts at 0, so the first row is focused when the screen
     * opens.
     */
    private int focus;

    /**
     * A job returns the text for the status line, where an empty string shows only the selection
     * state; submit turns a thrown exception into a "Failed" message.
     */
    private interface Job { String run() throws Exception; }

    @Override protected void onCreate(Bundle state) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        // Untrusted devices finish at once, before any view is built.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        HomeLanguage.apply(this);
        prefs = getSharedPreferences("home-saver", Context.MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24));
        scroll.addView(root);
        root.addView(Ui.text(this, getString(R.string.screensaver_title), 26));
        status = Ui.text(this, "", 16);
        status.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 10));
        root.addView(status);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        setContentView(scroll);
        // Rows are built from the stored values right away; when no download was asked for, an
        // empty job is queued only to fill the status line with whether this screensaver is
        // selected.
        render();
        // The gallery's download entry lands straight in the download it names.
        if (getIntent().getBooleanExtra("open-gallery-download", false))
            download(getIntent().getBooleanExtra("download-motion", false));
        else submit(() -> "");
    }

    /**
     * The language comes from HomeLanguage, not the system locale; anything other than ru or uk
     * gets English.
     */
    private String l(String ru, String uk, String en) {
        String language = HomeLanguage.language(this);
        return language.equals("ru") ? ru : language.equals("uk") ? uk : en;
    }

    /**
     * Shows the stored flag as the enabled or disabled string; the fallback applies while the key
     * has never been written, and it must match the fallback that toggle uses.
     */
    private String onOff(String key, boolean fallback) {
        return getString(prefs.getBoolean(key, fallback) ? R.string.enabled : R.string.disabled);
    }

    /**
     * Defaults to 300 s, which is 5 min, while unset, and goes through SaverPolicy.delay before
     * use.
     */
    private int delay() { return SaverPolicy.delay(prefs.getInt("delay", 300)); }

    private void render() {
        // Every row is removed and recreated, so each label reflects the current preferences.
        list.removeAllViews();
        // Defaults to clock while unset, and the stored name goes through SaverPolicy.theme before
        // it is shown.
        String theme = SaverPolicy.theme(prefs.getString("theme", "clock"));
        row(l("Тема: ", "Тема: ", "Theme: ") + themeName(theme), this::chooseTheme);
        row(l("Заставка Home, запуск через ", "Заставка Home, запуск через ", "Home screensaver, start after ")
                + delay() / 60 + l(" мин", " хв", " min"), this::chooseDelay);
        // DreamControl.restore runs on the worker through submit, and its message is joined with
        // the selection state.
        row(l("Вернуть прежнюю заставку", "Повернути попередню заставку", "Restore previous screensaver"),
                () -> submit(() -> { DreamControl.restore(this); return l("Прежняя заставка возвращена",
                        "Попередню заставку повернено", "Previous screensaver restored"); }));
        row(l("Смена кадров: ", "Зміна кадрів: ", "Slide time: ")
                + SaverPolicy.slideSeconds(prefs.getInt("slide", 60)) + l(" с", " с", " s"), this::chooseSlide);
        // The raw stored link is shown only when SaverPolicy.youtubeId finds an id in it;
        // otherwise the row says none.
        row(l("Видео YouTube: ", "Відео YouTube: ", "YouTube video: ")
                + (SaverPolicy.youtubeId(prefs.getString("youtube", "")).isEmpty()
                ? l("не выбрано", "не вибрано", "none") : prefs.getString("youtube", "")), this::youtube);
        // The fallbacks here (true, true and false) must match the ones passed to toggle, or the
        // label and the flipped value would disagree.
        row(l("Фон под часами: ", "Тло під годинником: ", "Clock background: ") + onOff("clock-background", true),
                () -> toggle("clock-background", true));
        row(l("Сдвиг пикселей OLED: ", "Зсув пікселів OLED: ", "OLED pixel shift: ") + onOff("oled-shift", true),
                () -> toggle("oled-shift", true));
        row(l("Движение сцен: ", "Рух сцен: ", "Scene motion: ") + onOff("scene-motion", false),
                () -> toggle("scene-motion", false));
        // Anything other than photo, including an unset key, counts as material, and the row flips
        // between the two.
        boolean photo = prefs.getString("weather-style", "material").equals("photo");
        row(l("Погода: ", "Погода: ", "Weather: ") + (photo ? l("Фотореализм", "Фотореалізм", "Photorealistic") : "Material"),
                () -> { prefs.edit().putString("weather-style", photo ? "material" : "photo").apply(); render(); });
        row(l("Скачать галерею", "Завантажити галерею", "Download gallery"), () -> download(false));
        row(l("Скачать живые сцены", "Завантажити живі сцени", "Download motion scenes"), () -> download(true));
        // revision runs in finally, so Home reloads its gallery even when the removal throws part
        // way through.
        row(l("Удалить скачанные сцены", "Видалити завантажені сцени", "Remove downloaded scenes"),
                () -> submit(() -> { try { SaverGallery.removeDownloads(this); } finally { revision(); }
                    return l("Скачанные сцены удалены", "Завантажені сцени видалено", "Downloaded scenes removed"); }));
        // Focus stays on the row that was pressed, since every change rebuilds the list.
        list.getChildAt(Math.min(focus, list.getChildCount() - 1)).requestFocus();
    }

    private void row(String label, Runnable action) {
        // Captures the row's position now, so a press stores it in focus before the action runs;
        // render relies on adding rows in the same order every time.
        int index = list.getChildCount();
        Button button = Ui.button(this, label, () -> { focus = index; action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = Ui.dp(this, 6);
        list.addView(button, params);
    }

    /**
     * Reads with the same fallback as the label, so the first press flips the value that was
     * shown; for example, an unset clock-background reads true and becomes false.
     */
    private void toggle(String key, boolean fallback) {
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, fallback)).apply();
        render();
    }

    /**
     * Any name without its own case, clock included, shows as Clock.
     */
    private String themeName(String theme) {
        switch (theme) {
            case "currencies": return l("Курсы валют", "Курси валют", "Currencies");
            case "stocks": return l("Биржа", "Біржа", "Stocks");
            case "crypto": return l("Криптовалюты", "Криптовалюти", "Crypto");
            case "nature": return l("Природа", "Природа", "Nature");
            case "space": return l("Космос", "Космос", "Space");
            case "steampunk": return l("Стимпанк", "Стімпанк", "Steampunk");
            case "industrial": return l("Индустриальная", "Індустріальна", "Industrial");
            case "youtube": return "YouTube";
            case "cyberpunk": return l("Киберпанк", "Кіберпанк", "Cyberpunk");
            case "weather": return l("Погода", "Погода", "Weather");
            case "all": return l("Все сцены", "Усі сцени", "All scenes");
            default: return l("Часы", "Годинник", "Clock");
        }
    }

    private void chooseTheme() {
        String[] labels = new String[SaverPolicy.THEMES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = themeName(SaverPolicy.THEMES[i]);
        // indexOf gives -1 when the normalized theme is not one of THEMES.
        int current = Arrays.asList(SaverPolicy.THEMES).indexOf(SaverPolicy.theme(prefs.getString("theme", "clock")));
        // Icon ids listed in the same order as the entries of THEMES.
        new MenuDialog.Builder(this).icons(27, 16, 16, 16, 0, 20, 12, 12, 14, 12, 10, 0)
                .setTitle(l("Тема заставки", "Тема заставки", "Screensaver theme"))
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    dialog.dismiss();
                    prefs.edit().putString("theme", SaverPolicy.THEMES[which]).apply();
                    // render runs before the YouTube prompt, so the Theme row already shows the
                    // new choice behind the dialog.
                    render();
                    // The YouTube theme shows only the clock until it has a link.
                    if (SaverPolicy.THEMES[which].equals("youtube")
                            && SaverPolicy.youtubeId(prefs.getString("youtube", "")).isEmpty()) youtube();
                }).show();
    }

    private void chooseDelay() {
        String[] labels = new String[DELAYS.length];
        // Stays 0, the 2 min entry, when the stored delay matches none of DELAYS.
        int current = 0;
        for (int i = 0; i < DELAYS.length; i++) {
            labels[i] = DELAYS[i] / 60 + l(" мин", " хв", " min");
            if (DELAYS[i] == delay()) current = i;
        }
        new MenuDialog.Builder(this).icons(27)
                .setTitle(l("Запуск заставки через", "Запуск заставки через", "Start screensaver after"))
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    dialog.dismiss();
                    prefs.edit().putInt("delay", DELAYS[which]).apply();
                    render();
                    // delay() reads back the value just stored, because apply updates the
                    // in-memory preferences at once, so the normalized value is what DreamControl
                    // receives.
                    int seconds = delay();
                    // Choosing a delay selects this screensaver with it on the box.
                    submit(() -> { DreamControl.enable(this, seconds); return l("Заставка Home выбрана",
                            "Заставку Home вибрано", "Home screensaver selected"); });
                }).show();
    }

    private void chooseSlide() {
        String[] labels = new String[SLIDES.length];
        // Index 1 is 60 s, the same as the stored default, and it stays preselected when the
        // stored value matches no entry.
        int current = 1;
        for (int i = 0; i < SLIDES.length; i++) {
            labels[i] = SLIDES[i] + l(" с", " с", " s");
            // Compares against the normalized stored value, so a missing key preselects 60 s.
            if (SLIDES[i] == SaverPolicy.slideSeconds(prefs.getInt("slide", 60))) current = i;
        }
        new MenuDialog.Builder(this).icons(27)
                .setTitle(l("Смена кадров", "Зміна кадрів", "Slide time"))
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    dialog.dismiss();
                    prefs.edit().putInt("slide", SLIDES[which]).apply();
                    render();
                }).show();
    }

    private void youtube() {
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setSingleLine(true);
        edit.setHint("https://youtu.be/…");
        // Prefills the stored link, so Save without edits keeps it.
        edit.setText(prefs.getString("youtube", ""));
        // The positive button gets a null listener here, and the real one is attached in the show
        // listener, which replaces AlertDialog's automatic dismiss.
        AlertDialog dialog = new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle(l("Ссылка на видео YouTube", "Посилання на відео YouTube", "YouTube video link"))
                .setView(edit)
                .setNegativeButton(l("Отмена", "Скасувати", "Cancel"), null)
                .setPositiveButton(l("Сохранить", "Зберегти", "Save"), null)
                .create();
        // Set after showing, so an invalid link keeps the dialog open; an empty field clears the link.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String link = edit.getText().toString().trim();
            // The trimmed text is what gets stored; non-empty text in which SaverPolicy.youtubeId
            // finds no id is refused.
            if (!link.isEmpty() && SaverPolicy.youtubeId(link).isEmpty()) {
                edit.setError(l("Нужна ссылка https на видео YouTube", "Потрібне посилання https на відео YouTube",
                        "An https YouTube video link is needed"));
                // Returning without dismissing keeps the dialog open with the error on the field
                // for correction.
                return;
            }
            prefs.edit().putString("youtube", link).apply();
            dialog.dismiss();
            // render after dismissing, so the YouTube row shows the new link.
            render();
        }));
        dialog.show();
    }

    /** Finds the missing size first and asks before a download starts. */
    private void download(boolean motion) {
        status.setText(l("Проверка галереи…", "Перевірка галереї…", "Checking gallery…"));
        worker.execute(() -> {
            // -1 marks failure: any exception from missingBytes leaves it as is, and the UI then
            // says the gallery is unavailable.
            long missing = -1;
            try { missing = SaverGallery.missingBytes(this, motion); } catch (Exception ignored) {}
            long bytes = missing;
            runOnUiThread(() -> {
                // Nothing is shown if the activity went away while the size was checked.
                if (isFinishing() || isDestroyed()) return;
                if (bytes < 0) { status.setText(l("Галерея недоступна", "Галерея недоступна", "Gallery unavailable")); return; }
                if (bytes == 0) { status.setText(l("Все сцены уже скачаны", "Усі сцени вже завантажено", "All scenes are downloaded")); return; }
                // The size in MiB to one decimal in the device locale; for example, 5,767,168
                // bytes gives 5.5 MB.
                String question = l("Скачать ", "Завантажити ", "Download ")
                        + String.format(Locale.getDefault(), "%.1f", bytes / 1048576d) + l(" МБ?", " МБ?", " MB?");
                status.setText(question);
                new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                        .setTitle(motion ? l("Живые сцены", "Живі сцени", "Motion scenes") : l("Галерея", "Галерея", "Gallery"))
                        .setMessage(question)
                        .setNegativeButton(l("Отмена", "Скасувати", "Cancel"), null)
                        .setPositiveButton(l("Скачать", "Завантажити", "Download"), (d, w) -> submit(() -> {
                            try {
                                // Progress callbacks come from the worker and are posted to the UI
                                // thread, where isDestroyed keeps them off views that are gone.
                                SaverGallery.download(this, motion, (done, total) -> runOnUiThread(() -> {
                                    if (!isDestroyed()) status.setText(l("Скачивание ", "Завантаження ", "Downloading ") + done + " / " + total);
                                }));
                            } finally { revision(); }
                            // This text appears only when download returns normally; otherwise
                            // submit shows Failed with the message, and revision has still run.
                            return l("Галерея скачана", "Галерею завантажено", "Gallery downloaded");
                        }))
                        .show();
            });
        });
    }

    /** Every change of the downloaded scenes makes Home reload its gallery wallpaper. */
    private void revision() {
        // Adds one to the stored count, starting from 0; commit writes before returning, so the
        // new revision is stored by the time the job finishes.
        prefs.edit().putLong("gallery-revision", prefs.getLong("gallery-revision", 0) + 1).commit();
    }

    /**
     * Runs the job on the worker, after the jobs queued before it, then reads whether this app's
     * screensaver is selected, and shows both on the status line.
     */
    private void submit(Job job) {
        // Please wait shows at once, and the final text replaces it after the job and the
        // selection check.
        status.setText(l("Подождите…", "Зачекайте…", "Please wait…"));
        worker.execute(() -> {
            String result;
            // A failed job becomes "Failed:" followed by its message, and the selection check
            // below still runs.
            try { result = job.run(); }
            catch (Exception error) { result = l("Не удалось: ", "Не вдалося: ", "Failed: ") + error.getMessage(); }
            String selection;
            try {
                // Asked after every job, so the line reflects the box after the change; any
                // exception from it is reported as local ADB unavailable.
                selection = DreamControl.selected(this)
                        ? l("Заставка Home выбрана на приставке", "Заставку Home вибрано на приставці", "Home screensaver is selected on the box")
                        : l("На приставке выбрана другая заставка", "На приставці вибрано іншу заставку", "Another screensaver is selected on the box");
            } catch (Exception error) {
                selection = l("Нет связи с локальным ADB", "Немає зв’язку з локальним ADB", "Local ADB unavailable");
            }
            // For example, "Home screensaver selected · Home screensaver is selected on the box";
            // an empty result shows the selection part alone.
            String text = result.isEmpty() ? selection : result + " · " + selection;
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) status.setText(text); });
        });
    }

    @Override protected void onDestroy() {
        // Interrupting stops a running download between files or reads.
        worker.shutdownNow();
        super.onDestroy();
    }
}
