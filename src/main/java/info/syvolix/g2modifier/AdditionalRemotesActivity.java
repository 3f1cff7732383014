/*
 * Shows a settings screen for extra remote controls, with a list of connected and saved remotes
 * and a detail page where each learned button's single, double and hold actions are assigned. Each
 * change goes through AdditionalRemoteStore, and then render rebuilds the whole view tree from the
 * store and the current input devices. The field selected decides the mode: empty shows the list,
 * otherwise it holds the id of the remote being edited. Button learning starts with store.learn,
 * and the capture broadcast then reopens the detail page and opens the edit dialog for the pressed
 * button.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.InputDevice;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdditionalRemotesActivity extends Activity implements InputManager.InputDeviceListener {
    /**
     * Click action that may throw; button and dialog handlers run it through safely, so failures
     * show as a message dialog instead of crashing.
     */
    private interface Work { void run() throws Exception; }
    private InputManager inputs;
    /**
     * Container that text and button append to; render replaces it on each rebuild, so those
     * helpers must only run after render has set it.
     */
    private LinearLayout root;

    private AdditionalRemoteStore store;
    /**
     * Empty means list mode; otherwise the id of the remote whose detail page is shown. It
     * survives recreation through onSaveInstanceState.
     */
    private String selected = "";
    /**
     * True only between onResume and onPause, so capture broadcasts arriving while the screen is
     * hidden are ignored.
     */
    private boolean visible;
    private final BroadcastReceiver captured = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only if the "device" extra matches the remote being edited; it re-renders
            // first so the newly captured button is listed, then opens its edit dialog using the
            // "button" extra as the token.
            if (visible && selected.equals(intent.getStringExtra("device"))) {
                render();
                edit(intent.getStringExtra("button"));
            }
        }
    };


    /**
     * Picks text by the default locale's language: "ru" gives ruText, "uk" gives ukText, and any
     * other language, for example "de", falls back to enText.
     */
    private String localized(String ruText, String ukText, String enText) {
        String language = Locale.getDefault().getLanguage();
        return "ru".equals(language) ? ruText : "uk".equals(language) ? ukText : enText;
    }

    @Override
    public void onCreate(Bundle state) {
        // The theme is applied before super.onCreate so the activity's windows pick it up.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        // An early finish leaves store null, which is why render, onPause and onDestroy check
        // store before touching it or the registrations.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        store = new AdditionalRemoteStore(this);
        if (state != null) selected = state.getString("selected", "");
        inputs = (InputManager) getSystemService(INPUT_SERVICE);
        // A null handler delivers device callbacks on the main thread's looper, where render may
        // touch views.
        inputs.registerInputDeviceListener(this, null);
        // The receiver is registered as not exported, so only broadcasts from inside the app reach
        // it.
        ContextCompat.registerReceiver(this, captured, new IntentFilter("info.syvolix.home.EXTRA_REMOTE_CAPTURED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        render();
    }


    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("selected", selected);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        // Cancels whatever the store has pending, such as a learn request, once the screen is no
        // longer in front; back navigation and "All remotes" do the same.
        if (store != null) store.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistration sits inside this check because the receiver and listener are only
        // registered after store is created.
        if (store != null) {
            store.cancel();
            unregisterReceiver(captured);
            inputs.unregisterInputDeviceListener(this);
        }
        super.onDestroy();
    }

    /**
     * Any device being attached, changed or detached rebuilds the page so connection statuses stay
     * current.
     */
    @Override public void onInputDeviceAdded(int id) { render(); }
    @Override public void onInputDeviceChanged(int id) { render(); }
    @Override public void onInputDeviceRemoved(int id) { render(); }
    @Override public void onBackPressed() {
        // On the detail page Back returns to the remote list instead of closing the activity.
        if (!selected.isEmpty()) { store.cancel(); selected = ""; render(); } else super.onBackPressed();
    }

    /**
     * Catches every Exception from the work and shows its message after a localized prefix; for
     * example the learn button's IllegalStateException shows up as "Could not perform action:
     * Enable SYVOLIX remote service".
     */
    private void safely(Work work) {
        try { work.run(); }
        catch (Exception e) {
            new MenuDialog.Builder(this)
                    .icons(8)
                    .setMessage(localized("Не удалось выполнить действие: ", "Не вдалося виконати дію: ", "Could not perform action: ") + e.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private void text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(-1115905);
        view.setPadding(0, 10, 0, 16);
        root.addView(view);
    }

    private void button(String value, Work action) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setOnClickListener(clicked -> safely(action));
        // Buttons span the full width with wrapped height.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Keyed by the store's device id in device-id order, so if two devices share an id the later
     * one wins. Each candidate is also passed to store.ensure with false on every render.
     */
    private Map<String, InputDevice> connected() {
        Map<String, InputDevice> devices = new LinkedHashMap<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (AdditionalRemoteStore.candidate(device)) {
                store.ensure(device, false);
                devices.put(AdditionalRemoteStore.id(device), device);
            }
        }
        return devices;
    }

    /**
     * Rebuilds the whole hierarchy inside a new ScrollView on every call, so no view references
     * survive between renders.
     */
    private void render() {
        if (store == null) return;
        Map<String, InputDevice> connected = connected();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(56, 24, 56, 32);
        scroll.addView(root);
        setContentView(scroll);

        if (selected.isEmpty()) {
            text(localized("Дополнительные пульты", "Додаткові пульти", "Additional remotes"), 26);
            text(localized(
                "Назначения сохраняются отдельно для каждого пульта. Подключите его по Bluetooth или USB.",
                "Призначення зберігаються окремо для кожного пульта. Підключіть його через Bluetooth або USB.",
                "Assignments are saved separately for each remote. Connect it using Bluetooth or USB."
            ), 17);
            // Connected remotes come first, then saved ones not currently attached; the set drops
            // ids present in both.
            Set<String> order = new LinkedHashSet<>(connected.keySet());
            order.addAll(store.saved());
            for (String id : order) {
                InputDevice device = connected.get(id);
                JSONObject record = store.read(id);
                String name = record == null ? device.getName() : record.optString("name");
                // Status priority: no connected device means disconnected, a connected device with
                // no stored record means configure, otherwise connected.
                String status = device == null ? localized(" · не подключён", " · не підключений", " · disconnected")
                    : record == null ? localized(" · настроить", " · налаштувати", " · configure")
                    : localized(" · подключён", " · підключений", " · connected");
                button(name + status, () -> {
                    // A remote without a record is created with ensure(device, true) before it is
                    // opened, so the detail page finds a record.
                    if (record == null) store.ensure(device, true);
                    selected = id; render();
                });
            }
            if (order.isEmpty()) text(localized("Подключённых пультов не найдено", "Підключених пультів не знайдено", "No connected remotes found"), 19);
            button(localized("Обновить список", "Оновити список", "Refresh"), this::render);
            // Called after all entries are added, so the grouping covers the whole list.
            MenuTiles.group(root, 8);
            return;
        }

        JSONObject record = store.read(selected);
        // If the selected remote's record is gone, selection resets and the recursive call draws
        // the list branch, which ends the recursion.
        if (record == null) { selected = ""; render(); return; }
        text(record.optString("name"), 26);
        String status = connected.containsKey(selected) ? localized("Подключён", "Підключений", "Connected")
            : localized("Не подключён — сохранённые назначения доступны", "Не підключений — збережені призначення доступні", "Disconnected — saved assignments are available");
        text(status, 17);
        // A record without an "enabled" flag counts as enabled, here and in the toggle below.
        text(record.optBoolean("enabled", true)
            ? localized("Режим: назначения SYVOLIX", "Режим: призначення SYVOLIX", "Mode: SYVOLIX assignments")
            : localized("Режим: оригинальные кнопки пульта", "Режим: оригінальні кнопки пульта", "Mode: original remote buttons"), 19);
        String restore = record.optBoolean("enabled", true)
            ? localized("Вернуть оригинальные кнопки всего пульта", "Повернути оригінальні кнопки всього пульта", "Restore all original remote buttons")
            : localized("Включить сохранённые назначения SYVOLIX", "Увімкнути збережені призначення SYVOLIX", "Enable saved SYVOLIX assignments");
        // Toggles the whole remote between its stored assignments and original buttons by writing
        // the negation of the current flag.
        button(restore, () -> { store.enabled(selected, !record.optBoolean("enabled", true)); render(); });
        text(localized(
            "Возврат всех кнопок сохраняет ваши назначения. Повторное включение восстановит их. Штатное действие зависит от прошивки и установленного приложения.",
            "Повернення всіх кнопок зберігає ваші призначення. Повторне ввімкнення відновить їх. Штатна дія залежить від прошивки та встановленого застосунку.",
            "Restoring all original buttons keeps your assignments for re-enabling. Original actions depend on the firmware and installed apps."
        ), 16);
        text(localized(
            "Стрелки, OK, Home, Назад, питание, громкость и микрофон сохраняют штатную работу. Кнопки, которые прошивка не передаёт приложениям, недоступны для обучения.",
            "Стрілки, OK, Home, Назад, живлення, гучність і мікрофон працюють як раніше. Кнопки, які прошивка не передає застосункам, недоступні для навчання.",
            "Navigation, OK, Home, Back, power, volume and microphone keep their original behavior. Keys hidden by firmware cannot be learned."
        ), 16);
        text(localized(
            "Если задано двойное нажатие или удержание, неназначенное одиночное действие не выполняется. «Вернуть штатное действие» отключает все три назначения кнопки.",
            "Якщо задано подвійне натискання чи утримання, непризначена одиночна дія не виконується. «Повернути штатну дію» вимикає всі три призначення кнопки.",
            "When double press or hold is assigned, an unassigned single press does nothing. Restore original action clears all three assignments for that button."
        ), 16);

        JSONArray buttons = record.optJSONArray("buttons");
        if (buttons != null) for (int index = 0; index < buttons.length(); index++) {
            JSONObject item = buttons.optJSONObject(index);
            if (item == null) continue;
            // The token built from key and scan code is how edit and the store find this button
            // again; missing fields read as 0.
            String token = AdditionalRemoteStore.token(item.optInt("key"), item.optInt("scan"));
            // The row shows the single-press action when one is set, "Double / hold" when only
            // other gestures are mapped, and "Original button" when the remote is disabled or the
            // button is not mapped.
            String action = record.optBoolean("enabled", true) && AdditionalRemoteStore.mapped(item)
                ? (!item.optString("single").isEmpty() ? actionLabel(item.optString("single")) : localized("Двойное / удержание", "Подвійне / утримання", "Double / hold"))
                : localized("Оригинальная кнопка", "Оригінальна кнопка", "Original button");
            button(label(item.optString("label")) + " → " + action, () -> edit(token));
        }
        button(localized("Добавить / определить кнопку", "Додати / визначити кнопку", "Add / learn button"), () -> {
            // Learning is refused while the remote key service is not connected; the exception
            // text becomes the dialog message via safely.
            if (!RemoteKeysService.connected) throw new IllegalStateException(localized("Включите службу пульта SYVOLIX", "Увімкніть службу пульта SYVOLIX", "Enable SYVOLIX remote service"));
            store.learn(selected);
            Toast.makeText(this, localized("Нажмите нужную кнопку этого пульта в течение 30 секунд", "Натисніть потрібну кнопку цього пульта протягом 30 секунд", "Press a button on this remote within 30 seconds"), Toast.LENGTH_LONG).show();
        });
        // Leaves the detail page the same way as Back, cancelling any pending store operation
        // first.
        button(localized("Все пульты", "Усі пульти", "All remotes"), () -> { store.cancel(); selected = ""; render(); });
        MenuTiles.group(root, 8);
    }

    /**
     * Unknown keys come back unchanged, so names set through rename show as typed.
     */
    private String label(String key) {
        switch (key) {
            case "red": return localized("Красная", "Червона", "Red");
            case "green": return localized("Зелёная", "Зелена", "Green");
            case "yellow": return localized("Жёлтая", "Жовта", "Yellow");
            case "blue": return localized("Синяя", "Синя", "Blue");
            case "orange": return localized("Оранжевая", "Помаранчева", "Orange");
            case "purple": return localized("Фиолетовая", "Фіолетова", "Purple");
            case "menu": return localized("Меню", "Меню", "Menu");
            default: return key;
        }
    }

    private String actionLabel(String action) {
        // Checked before the empty-string case; an empty action means nothing is assigned for that
        // gesture.
        if ("syvolix:player".equals(action)) {
            return getString(R.string.ctl_remote_open_player);
        }
        if (action.isEmpty()) return localized("Штатное / не назначено", "Штатне / не призначено", "Original / unassigned");
        if (action.equals("syvolix:quick-settings")) return localized("Панель SYVOLIX", "Панель SYVOLIX", "SYVOLIX panel");
        if (action.equals("syvolix:recent-apps")) return localized("Недавние приложения", "Нещодавні застосунки", "Recent apps");
        if (action.equals("syvolix:info-overlay")) return localized("Информация поверх экрана", "Інформація поверх екрана", "Information overlay");
        if (action.equals("syvolix:power-menu")) return localized("Меню питания", "Меню живлення", "Power menu");
        if (action.equals("syvolix:stesh-search")) return localized("Поиск STESH", "Пошук STESH", "STESH search");
        if (action.equals("syvolix:stesh-app")) return "STESH";
        if (action.equals("syvolix:native-ai")) return localized("Настройки изображения", "Налаштування зображення", "Picture settings");
        // Anything that is not a built-in syvolix action is parsed as an intent; a parse failure
        // shows "Unavailable", and an intent no activity resolves shows the raw string.
        try {
            Intent intent = RemoteActionValidator.parse(this, action);
            // The settings entry offered in choose is stored as an intent URI, and this check
            // gives it a fixed localized label.
            if ("android.settings.SETTINGS".equals(intent.getAction())) return localized("Настройки Android", "Налаштування Android", "Android settings");
            ResolveInfo target = getPackageManager().resolveActivity(intent, 0);
            return target == null ? action : target.loadLabel(getPackageManager()).toString();
        } catch (Exception e) { return localized("Недоступно", "Недоступно", "Unavailable"); }
    }

    private void edit(String token) {
        // The token identifies the button within the selected remote's record; an unknown token
        // simply opens nothing.
        JSONObject buttonRecord = AdditionalRemoteStore.find(store.read(selected), token);
        if (buttonRecord == null) return;
        String[] gestures = { localized("Одно нажатие", "Одне натискання", "Single press") + ": " + actionLabel(buttonRecord.optString("single")),
                               localized("Двойное нажатие", "Подвійне натискання", "Double press") + ": " + actionLabel(buttonRecord.optString("double")),
                               localized("Удержание", "Утримання", "Hold") + ": " + actionLabel(buttonRecord.optString("hold")),
                               localized("Вернуть штатное действие", "Повернути штатну дію", "Restore original action"),
                               localized("Название кнопки", "Назва кнопки", "Button name") };
        new MenuDialog.Builder(this)
                .icons(8, 8, 8, 4, 25)
                .setTitle(label(buttonRecord.optString("label")))
                .setItems(gestures, (dialog, which) -> safely(() -> {
            // Items 0 to 2 map to the single, double and hold gestures by position, item 3 clears
            // the button through store.original, and item 4 renames it.
            if (which < 3) choose(token, new String[]{"single", "double", "hold"}[which]);
            else if (which == 3) { store.original(selected, token); render(); }
            else rename(token, buttonRecord.optString("label"));
        })).show();
    }

    private void choose(String token, String gesture) {
        // Fixed action choices in menu order; the settings entry is stored as an intent URI string
        // rather than a syvolix: name.
        List<String> actions = new ArrayList<>(Arrays.asList(
            "syvolix:quick-settings",
            "syvolix:recent-apps",
            "syvolix:info-overlay",
            "syvolix:power-menu",
            "syvolix:stesh-search",
            new Intent(Settings.ACTION_SETTINGS).toUri(Intent.URI_INTENT_SCHEME)));
        // The picture-settings action is only offered when the current panel profile supports it,
        // and it sits just before the player entry.
        if (RemotePanelPolicy.nativePictureProfile(RemotePanelActions.profile())) {
            actions.add("syvolix:native-ai");
        }
        actions.add("syvolix:player");
        List<String> labels = new ArrayList<>();
        labels.add(localized("Приложение…", "Застосунок…", "Application…"));
        for (String action : actions) labels.add(actionLabel(action));
        labels.add("Intent URI…");
        labels.add(localized("Не назначено", "Не призначено", "Unassigned"));
        new MenuDialog.Builder(this)
                .icons(8)
                .setTitle(localized("Выберите действие", "Оберіть дію", "Choose action"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> safely(() -> {
            // Labels are offset by one: index 0 is the app picker, 1 to actions.size() are the
            // actions, then Intent URI, then Unassigned. Without the picture action there are 7
            // actions, so 1 to 7 store an action, 8 opens the URI prompt and 9 stores "".
            if (which == 0) apps(token, gesture);
            else if (which <= actions.size()) { store.action(selected, token, gesture, actions.get(which - 1)); render(); }
            else if (which == actions.size() + 1) intent(token, gesture);
            else { store.action(selected, token, gesture, ""); render(); }
        })).show();
    }

    private void apps(String token, String gesture) {
        // Sorted case-insensitively by "label · package", and the key list below keeps that order
        // so the dialog index maps back to the same entry.
        TreeMap<String, Intent> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> seen = new HashSet<>();
        // Leanback launcher activities are scanned first, so for a package listed in both
        // categories the label comes from its leanback entry.
        for (String category : new String[]{ Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER }) {
            for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String packageName = info.activityInfo.packageName;
                // Each package appears once, no matter how many launcher activities it exposes.
                if (!seen.add(packageName)) continue;
                // The leanback launch intent is preferred, the regular one is the fallback, and
                // packages with neither are left out.
                Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
                if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) items.put(info.loadLabel(getPackageManager()) + " · " + packageName, intent);
            }
        }
        List<String> keys = new ArrayList<>(items.keySet());
        new MenuDialog.Builder(this)
                .icons(17)
                .setTitle(localized("Приложение", "Застосунок", "Application"))
                .setItems(keys.toArray(new String[0]), (dialog, which) -> safely(() -> {
            // The chosen app's launch intent is stored as an intent URI string, the same form
            // actionLabel parses back.
            store.action(selected, token, gesture, items.get(keys.get(which)).toUri(Intent.URI_INTENT_SCHEME));
            render();
        })).show();
    }

    private void rename(String token, String current) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // The field starts with the displayed name, so confirming an unchanged built-in key such
        // as "red" stores its localized text, for example "Red".
        input.setText(label(current));
        new MenuDialog.Builder(this)
                .icons(8)
                .setTitle(localized("Название кнопки", "Назва кнопки", "Button name")).setView(input)
                .setPositiveButton("OK", (dialog, which) -> safely(() -> {
            // The entered text is stored as is, without trimming.
            store.rename(selected, token, input.getText().toString()); render();
        })).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void intent(String token, String gesture) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        new MenuDialog.Builder(this)
                .icons(8)
                .setTitle("Intent URI").setView(input)
                .setPositiveButton("OK", (dialog, which) -> safely(() -> {
            // The URI text is trimmed but not checked here; actionLabel later works out how it is
            // displayed.
            store.action(selected, token, gesture, input.getText().toString().trim()); render();
        })).setNegativeButton(android.R.string.cancel, null).show();
    }
}
