/*
 * Builds a settings screen that lists remote-control button slots from RemoteBindingStore, shows
 * what each one is bound to, and lets the user rebind a slot through nested MenuDialog menus.
 * render rebuilds the whole view tree each time it runs: after every change, in onResume, and when
 * the REMOTE_CAPTURED broadcast arrives. edit chooses a menu from the device profile and the slot.
 * The pickers it opens (apps, inputs, intentEditor, gestureMenu) mostly end in store.save or in
 * save, which checks an Intent with RemoteActionValidator before storing it. The store field is
 * only set in onCreate after the device checks pass, so onResume and onDestroy test it for null to
 * cover the early exits.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RemoteButtonsActivity extends Activity {
    private RemoteBindingStore store;
    /**
     * Re-renders the list whenever the in-app REMOTE_CAPTURED broadcast arrives. It is registered
     * in onCreate only after both early exits, and onDestroy unregisters it only when store is
     * non-null, so the two calls always pair up.
     */
    private final BroadcastReceiver capture = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    /**
     * The language is read from the default locale on every call, so a locale change shows up on
     * the next render. Any language other than ru or uk falls back to English, so "de" gives the
     * en string.
     */
    private String localize(String ru, String uk, String en) {
        String language = Locale.getDefault().getLanguage();
        return language.equals("ru") ? ru : language.equals("uk") ? uk : en;
    }
    /**
     * A dotted sub-slot is split at its first dot only. The base part is labelled recursively and
     * the gesture suffix is appended, and any suffix other than "double" is shown as Hold. For
     * example, in English "green.double" becomes "Green button · Double press".
     */
    private String name(String slot) {
        if (slot.contains(".")) {
            String[] part = slot.split("\\.", 2);
            return name(part[0]) + " · " + localize(
                    part[1].equals("double") ? "Двойное" : "Удержание",
                    part[1].equals("double") ? "Подвійне" : "Утримання",
                    part[1].equals("double") ? "Double press" : "Hold");
        }
        // Any slot without a case here, such as "live", falls through to the default label Live
        // TV.
        switch (slot) {
            case "profile":  return localize("Профиль", "Профіль", "Profile");
            // The label is PatchWall only on the MIBOX9 and MITV_STICK14 profiles. Every other
            // profile shows Xiaomi TV+.
            case "patchwall": return !"MIBOX9".equals(RemotePanelActions.profile())
                    && !"MITV_STICK14".equals(RemotePanelActions.profile())
                    ? "Xiaomi TV+" : "PatchWall";
            case "apps":     return localize("Приложения (Apps)", "Застосунки (Apps)", "Apps");
            case "prime":    return "Amazon Prime";
            case "green":    return localize("Зелёная кнопка", "Зелена кнопка", "Green button");
            case "blue":     return localize("Синяя кнопка", "Синя кнопка", "Blue button");
            case "settings": return localize("Настройки", "Налаштування", "Settings");
            case "menu":     return localize("Меню", "Меню", "Menu");
            case "favorite": return localize("Любимое приложение", "Улюблений застосунок", "Favorite app");
            // The B21 check comes first. After that, && binds tighter than ||, so key 288 means
            // Profile on any profile, while key 174 means Profile only on G2 or GD1. So G2 with
            // 174 gives Profile, and MIBOX9 with 174 gives Custom button.
            case "custom":   if (store.b21Profile()) return localize("Закладка", "Закладка", "Bookmark");
                             if (store.key(slot) == 288 || ("G2".equals(RemotePanelActions.profile())
                                 || "GD1".equals(RemotePanelActions.profile()))
                                 && store.key(slot) == 174) {
                                 return localize("Профиль", "Профіль", "Profile");
                             }
                             return localize("Дополнительная кнопка", "Додаткова кнопка", "Custom button");
            default:         return "Live TV";
        }
    }

    @Override public void onCreate(Bundle state) {
        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        // When this check fails, the activity closes before store or the receiver exist. That is
        // why later lifecycle methods null-check store.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        // The TANIX_W2 profile never sees this screen and is sent straight to
        // AdditionalRemotesActivity.
        if ("TANIX_W2".equals(DeviceGuard.profile())) {
            startActivity(new Intent(this, AdditionalRemotesActivity.class));
            finish();
            return;
        }
        store = new RemoteBindingStore(this);
        ContextCompat.registerReceiver(this, capture,
                new IntentFilter("info.syvolix.home.REMOTE_CAPTURED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        render();
        // A "slot" extra opens that slot's editor directly. Only the part before the first dot is
        // checked against SLOTS, so "green.hold" is accepted when "green" is a slot. Posting to
        // the decor view delays edit until after onCreate has returned.
        String initial = getIntent().getStringExtra("slot");
        if (initial != null && Arrays.asList(RemoteBindingStore.SLOTS).contains(initial.split("\\.")[0]))
            getWindow().getDecorView().post(() -> edit(initial));
    }
    /**
     * Re-rendering here picks up state that changed while the screen was hidden, such as the
     * accessibility service status after returning from system settings.
     */
    @Override protected void onResume() { super.onResume(); if (store != null) render(); }
    @Override protected void onDestroy() {
        // The null check doubles as a registration check, because store and the receiver are set
        // up together.
        if (store != null) { store.cancelLearning(); unregisterReceiver(capture); }
        super.onDestroy();
    }

    /**
     * Shared row builders for render. Every label uses one fixed text colour, and buttons keep
     * their text's case instead of upper-casing it.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(0xFFF5FCFF); return view;
    }
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(view -> action.run()); return button;
    }

    /**
     * Each call builds a new ScrollView and replaces the content view, so no view state survives
     * between renders. Every store change is followed by a render call so the labels match the
     * store.
     */
    private void render() {
        RemotePanelActions.reconcileVisionFilter(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(64, 32, 64, 32);
        scroll.addView(root);
        root.addView(button(localize("UR02 и дополнительные пульты",
                "UR02 та додаткові пульти", "UR02 and additional remotes"),
                () -> startActivity(new Intent(this, AdditionalRemotesActivity.class))));
        // Only the first button exists at this point. The rows added afterwards still appear
        // because root is already attached to the scroll view being shown.
        setContentView(scroll);
        root.addView(text(localize("Кнопки пульта", "Кнопки пульта", "Remote buttons"), 26));
        // RemoteKeysService.connected is read once per render, so this status line only updates
        // when render runs again.
        root.addView(text(RemoteKeysService.connected
                ? localize("Перехват активен", "Перехоплення активне", "Key filtering active")
                : localize("Включите SYVOLIX Home — Remote в специальных возможностях",
                "Увімкніть SYVOLIX Home — Remote у спеціальних можливостях",
                "Enable SYVOLIX Home — Remote in Accessibility"), 16));
        root.addView(button(localize("Включить / настройки доступа", "Увімкнути / налаштування доступу", "Enable / accessibility settings"), () -> {
            // A device without an accessibility settings screen throws here, and the exception is
            // shown as a toast instead of closing the activity.
            try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Exception e) { error(e); }
        }));
        root.addView(text(localize(
                "Служба обрабатывает только назначенные клавиши и не читает содержимое экрана. Если AI VISION использует ту же кнопку, выберите другую в одном из приложений.",
                "Служба обробляє лише призначені клавіші та не читає вміст екрана. Якщо AI VISION використовує ту саму кнопку, виберіть іншу в одному із застосунків.",
                "Only assigned keys are filtered; screen content is not read. If AI VISION uses the same key, choose a different key in one app."), 15));
        // The toggle only appears when the store reports gesture support. It flips the flag, tells
        // the rest of the package through REMOTE_CHANGED, limited to this package, and re-renders
        // so the label shows the new state.
        if (store.hasGestures())
            root.addView(button(localize("Двойные нажатия: ", "Подвійні натискання: ", "Double press: ") +
                    (store.doubles() ? "ON" : "OFF"), () -> {
                        store.setDoubles(!store.doubles());
                        sendBroadcast(new Intent("info.syvolix.home.REMOTE_CHANGED")
                                .setPackage(getPackageName()));
                        render();
                    }));
        if ("MIBOX14".equals(RemotePanelActions.profile())) {
            root.addView(text(localize("Микрофон: поиск STESH. Экспериментальная поддержка Xiaomi Android 14; требуется назначение STESH помощником.",
                    "Мікрофон: пошук STESH. Експериментальна підтримка Xiaomi Android 14; потрібно призначити STESH помічником.",
                    "Microphone: STESH search. Experimental Xiaomi Android 14 support; STESH must be selected as assistant."), 15));
            root.addView(button(localize("Микрофон STESH: ", "Мікрофон STESH: ", "STESH microphone: ") +
                            (XiaomiVoiceWatcher.preference(this) ? "ON" : "OFF"),
                    () -> {
                        // Writes the negation of what XiaomiVoiceWatcher.preference currently
                        // reports into the "xiaomi-microphone" key of the private "home-remote"
                        // preferences.
                        getSharedPreferences("home-remote", MODE_PRIVATE).edit()
                                .putBoolean("xiaomi-microphone", !XiaomiVoiceWatcher.preference(this))
                                .apply();
                        render();
                    }));
        }
        for (String slot : RemoteBindingStore.SLOTS) {
            // && binds tighter than ||, so each line is a separate reason to hide a slot. The G11,
            // B21 and X11 policies hide slots on their own profiles, "menu" appears only on X11,
            // and "apps" appears on other profiles only when supportsXiaomiApps allows it.
            if (store.g11Profile() && !G11RemotePolicy.visible(slot)
                    || store.b21Profile() && !B21RemotePolicy.visible(slot)
                    || store.x11Profile() && !X11RemotePolicy.visible(slot)
                    || !store.x11Profile() && slot.equals("menu")
                    || slot.equals("apps") && !store.b21Profile() && !store.x11Profile()
                    && !RemoteProfile.supportsXiaomiApps(RemotePanelActions.profile())) continue;
            // "prime" counts as Xiaomi-only on MIBOX9 alone, while "apps" and "patchwall" count on
            // every profile.
            boolean xiaomiOnly = slot.equals("apps") || slot.equals("patchwall")
                    || slot.equals("prime") && "MIBOX9".equals(RemotePanelActions.profile());
            // Outside B21 and X11, a slot is shown only when its Xiaomi-only status matches
            // patchWallProfile, and "prime" is also hidden on non-PatchWall profiles. For example,
            // a PatchWall profile hides "green" (false != true), and a non-PatchWall profile hides
            // "prime" through the second clause.
            if (!store.b21Profile() && !store.x11Profile()
                    && (store.patchWallProfile() != xiaomiOnly
                    || !store.patchWallProfile() && slot.equals("prime"))) continue;
            // Three-button profiles never list green, blue or live.
            if (store.threeButtonProfile() && (slot.equals("green") || slot.equals("blue")
                    || slot.equals("live"))) continue;
            // On G2 and dcolor profiles, the profile row is listed only once it has a key, meaning
            // a key of 0 or more.
            if (("G2".equals(RemotePanelActions.profile()) || LauncherDeviceRules.dcolor(RemotePanelActions.profile()))
                    && slot.equals("profile") && store.key(slot) < 0) continue;
            // When both custom and profile hold key 288, name() already labels custom as Profile,
            // so this row is dropped to avoid two Profile entries.
            if (slot.equals("profile") && store.key("custom") == 288
                    && store.key(slot) == 288) continue;
            // Blue is listed only while it has an action, and live only when the store reports a
            // Live TV button or a key is assigned.
            if (slot.equals("blue") && store.action(slot).isEmpty()) continue;
            if (slot.equals("live") && !store.hasLiveTvButton() && store.key(slot) < 0) continue;
            String action = store.action(slot);
            // An empty action keeps this Unassigned label. A passthrough slot is relabelled below
            // whatever its action is.
            String target = localize("Не назначено", "Не призначено", "Unassigned");
            if (!action.isEmpty()) {
                // The package name is read first, so a parse failure falls to the "Target
                // unavailable" label even for the syvolix: actions that are relabelled on the
                // following lines.
                try {
                    target = RemoteActionValidator.parse(this, action).getComponent().getPackageName();
                    if ("syvolix:all-apps".equals(action)) target = localize("Все приложения", "Усі застосунки", "All apps");
                    if ("syvolix:quick-settings".equals(action)) target = localize("Быстрая панель", "Швидка панель", "Quick panel");
                    if ("syvolix:native-ai".equals(action)) target = actionLabel(action);
                    if ("syvolix:stesh-search".equals(action)) target = actionLabel(action);
                    if ("syvolix:player".equals(action)) target = actionLabel(action);
                    if ("syvolix:recent-apps".equals(action)) target = localize("Недавние приложения", "Нещодавні застосунки", "Recent apps");
                } catch (Exception e) {
                    target = localize("Цель недоступна", "Ціль недоступна", "Target unavailable");
                }
            }
            if (store.passthrough(slot))
                target = localize("Штатное действие", "Штатна дія", "Original action");
            // The key-code suffix is left out on G11, B21 and X11 profiles and for patchwall,
            // prime and apps. Otherwise it shows Android's name for the stored key code.
            root.addView(button(name(slot) +
                    ((store.g11Profile() || store.b21Profile() || store.x11Profile()
                            || slot.equals("patchwall")
                    || slot.equals("prime") || slot.equals("apps"))
                            ? "" : " · " + KeyEvent.keyCodeToString(store.key(slot)))
                    + " → " + target, () -> edit(slot)));
            // Slots with gestures enabled get two more rows, "slot.double" and "slot.hold". Each
            // opens its own editor, which edit routes to gestureMenu.
            if (!store.gestures(slot)) continue;
            for (String gesture : new String[] {"double", "hold"}) {
                String gestureSlot = slot + "." + gesture;
                root.addView(button(name(gestureSlot) + " → " + actionLabel(store.action(gestureSlot)),
                        () -> edit(gestureSlot)));
            }
        }
        // Runs after every row has been added, so it is given the finished root.
        MenuTiles.group(root, 8);
    }

    /**
     * The fixed syvolix: actions are matched first. Next, an empty action reads Choose app, an
     * ACTION_SETTINGS intent reads Android settings, and anything else shows its component's
     * package. A parse failure, or an intent with no component (the NullPointerException is caught
     * too), reads Unavailable.
     */
    private String actionLabel(String action) {
        if ("syvolix:player".equals(action)) return getString(R.string.ctl_remote_open_player);
        if ("syvolix:stesh-app".equals(action)) return "STESH";
        if ("syvolix:all-apps".equals(action))
            return localize("Все приложения", "Усі застосунки", "All apps");
        if ("syvolix:stesh-search".equals(action))
            return localize("Голосовой поиск STESH", "Голосовий пошук STESH", "STESH voice search");
        if (action.isEmpty())
            return localize("Выбрать приложение", "Вибрати застосунок", "Choose app");
        if (action.equals("syvolix:info-overlay"))
            return localize("Информация поверх экрана",
                    "Інформація поверх екрана", "Information overlay");
        if (action.equals("syvolix:remote-buttons"))
            return localize("Назначения кнопок", "Призначення кнопок", "Remote assignments");
        // Only the GB1 profile gets the localised Display / Dolby label. The others show AiPQ /
        // Dolby.
        if (action.equals("syvolix:native-ai"))
            return "GB1".equals(RemotePanelActions.profile())
                    ? localize("Экран / Dolby", "Екран / Dolby", "Display / Dolby")
                    : "AiPQ / Dolby";
        if (action.equals("syvolix:quick-settings")) return "SYVOLIX";
        if (action.equals("syvolix:recent-apps"))
            return localize("Недавние", "Нещодавні", "Recent apps");
        if (action.equals("syvolix:power-menu"))
            return localize("Меню питания", "Меню живлення", "Power menu");
        try {
            Intent intent = RemoteActionValidator.parse(this, action);
            if (Settings.ACTION_SETTINGS.equals(intent.getAction()))
                return localize("Настройки Android", "Налаштування Android", "Android settings");
            return intent.getComponent().getPackageName();
        } catch (Exception e) {
            return localize("Цель недоступна", "Ціль недоступна", "Unavailable");
        }
    }

    /**
     * The menu is laid out as [Choose app, Android settings, profile targets..., Test launch],
     * hence the length + 3. With two targets there are five entries, items 2 and 3 map to
     * gestureActions[0] and [1], and item 4 is Test launch.
     */
    private void gestureMenu(String slot) {
        String[] gestureActions = RemotePanelPolicy.gestureTargets(RemotePanelActions.profile());
        String[] values = new String[gestureActions.length + 3];
        values[0] = localize("Назначить приложение", "Призначити застосунок", "Choose app");
        values[1] = localize("Настройки Android", "Налаштування Android", "Android settings");
        for (int i = 0; i < gestureActions.length; i++) values[i + 2] = actionLabel(gestureActions[i]);
        // Test launch is written last so it lands after the profile targets at index length - 1.
        values[values.length - 1] =
                localize("Проверить запуск", "Перевірити запуск", "Test launch");
        // Used for B21, for gesture sub-slots, for PatchWall, and as the "SYVOLIX actions" entry
        // on X11 and G11.
        new MenuDialog.Builder(this).icons(8)
                .setTitle(name(slot)).setItems(values, (d, i) -> {
            // Android settings goes through save and is validated first. The profile's gesture
            // targets are stored as raw strings without parsing.
            if (i == 0) apps(slot);
            else if (i == 1) save(slot, new Intent(Settings.ACTION_SETTINGS));
            else if (i == values.length - 1) {
                // Launches whatever is currently stored for the slot, not the menu entry, so
                // choose and save a target before testing it.
                try { RemotePanelActions.launch(this, store.action(slot)); }
                catch (Exception e) { error(e); }
            }
            else { store.save(slot, gestureActions[i - 2]); render(); }
        }).show();
    }

    /**
     * Dispatch order matters. B21 sends every slot to gestureMenu, X11 and G11 get a six-item
     * menu, then apps and prime get their own menus, dotted sub-slots and patchwall go to
     * gestureMenu, and all other slots get the ten-item menu.
     */
    private void edit(String slot) {
        if (store.b21Profile()) { gestureMenu(slot); return; }
        if (store.x11Profile() || store.g11Profile()) {
            new MenuDialog.Builder(this).icons(8).setTitle(name(slot))
                    .setItems(new String[] {
                        localize("Назначить приложение", "Призначити застосунок", "Choose app"),
                        localize("Действия SYVOLIX", "Дії SYVOLIX", "SYVOLIX actions"),
                        "Live TV",
                        "Intent URI",
                        localize("Вернуть назначение SYVOLIX", "Повернути призначення SYVOLIX", "Reset SYVOLIX assignment"),
                        localize("Проверить запуск", "Перевірити запуск", "Test launch")
                    }, (d, i) -> {
                        if (i == 0) apps(slot);
                        else if (i == 1) gestureMenu(slot);
                        else if (i == 2) inputs(slot);
                        else if (i == 3) intentEditor(slot);
                        else if (i == 4) {
                            // Reset stores the profile policy's default action for the slot. Only
                            // G11 and X11 reach this branch, so X11 is the else case.
                            store.save(slot, store.g11Profile()
                                    ? G11RemotePolicy.action(slot)
                                    : X11RemotePolicy.action(slot));
                            render();
                        }
                        else {
                            try { RemotePanelActions.launch(this, store.action(slot)); }
                            catch (Exception e) { error(e); }
                        }
                    }).show();
            return;
        }
        if (slot.equals("apps")) {
            // The five icons line up with the five items. Index 3, Test launch, falls to the final
            // else and does nothing while the slot is in passthrough.
            new MenuDialog.Builder(this)
                    .icons(17, 25, 4, 14, 14).setTitle(name(slot))
                    .setItems(new String[] {
                        "STESH",
                        localize("Назначить приложение", "Призначити застосунок", "Choose app"),
                        localize("Штатное действие", "Штатна дія", "Original action"),
                        localize("Проверить запуск", "Перевірити запуск", "Test launch"),
                        actionLabel("syvolix:player")
                    }, (d, i) -> {
                        // Choosing STESH stores the raw "syvolix:stesh-app" action, which
                        // actionLabel shows as STESH.
                        if (i == 0) { store.save(slot, "syvolix:stesh-app"); render(); }
                        else if (i == 1) apps(slot);
                        else if (i == 2) { store.restore(slot); render(); }
                        else if (i == 4) { store.save(slot, "syvolix:player"); render(); }
                        else if (!store.passthrough(slot)) {
                            try { RemotePanelActions.launch(this, store.action(slot)); }
                            catch (Exception e) { error(e); }
                        }
                    }).show();
            return;
        } else if (slot.equals("prime")) {
            // Same item order as the apps menu. A passthrough slot cannot be launched from here,
            // so Test launch explains with a toast instead.
            new MenuDialog.Builder(this)
                    .icons(18, 17, 4, 14, 14).setTitle("Amazon Prime")
                    .setItems(new String[] {
                        actionLabel("syvolix:stesh-search"),
                        localize("Назначить приложение", "Призначити застосунок", "Choose app"),
                        localize("Восстановить исходное действие", "Відновити початкову дію", "Restore original action"),
                        localize("Проверить запуск", "Перевірити запуск", "Test launch"),
                        actionLabel("syvolix:player")}, (d, i) -> {
                        if (i == 0) { store.save(slot, "syvolix:stesh-search"); render(); }
                        else if (i == 1) apps(slot);
                        else if (i == 2) { store.restore(slot); render(); }
                        else if (i == 4) { store.save(slot, "syvolix:player"); render(); }
                        else if (store.passthrough(slot))
                        Toast.makeText(this, localize(
                            "Проверьте штатное действие кнопкой на пульте",
                            "Перевірте початкову дію кнопкою на пульті",
                            "Test the original action with the remote button"),
                            Toast.LENGTH_LONG).show();
                        else {
                            try { RemotePanelActions.launch(this, store.action(slot)); }
                            catch (Exception e) { error(e); }
                        }
                    }).show();
            return;
        }
        // Covers sub-slots such as "green.double", which have no key of their own to learn.
        if (slot.contains(".") || slot.equals("patchwall")) { gestureMenu(slot); return; }
        // Ten items with ten icons. The handler uses independent if statements, and since i holds
        // one index, exactly one branch runs.
        new MenuDialog.Builder(this).icons(17, 6, 14, 25, 8, 14, 4, 5, 5, 14)
                .setTitle(name(slot))
                .setItems(new String[] {
                    localize("Назначить приложение", "Призначити застосунок", "Choose app"),
                    localize("Системные настройки", "Системні налаштування", "System settings"),
                    localize("Live TV: выбрать вход", "Live TV: обрати вхід", "Live TV: choose input"),
                    localize("Intent: action / URI / component / extras",
                            "Intent: action / URI / component / extras",
                            "Intent: action / URI / component / extras"),
                    localize("Определить кнопку: нажмите на пульте",
                            "Визначити кнопку: натисніть на пульті",
                            "Learn key: press remote button"),
                    localize("Проверить запуск", "Перевірити запуск", "Test launch"),
                    localize("Восстановить исходное действие", "Відновити початкову дію", "Restore original action"),
                    localize("Быстрая панель SYVOLIX", "Швидка панель SYVOLIX", "SYVOLIX quick panel"),
                    localize("Недавние приложения", "Нещодавні застосунки", "Recent apps"),
                    actionLabel("syvolix:player")
                }, (d, i) -> {
                    // Choose app and Live TV open further pickers. System settings is saved
                    // immediately through save.
                    if (i == 0) apps(slot); if (i == 1) save(slot, new Intent(Settings.ACTION_SETTINGS));
                    if (i == 2) inputs(slot); if (i == 3) intentEditor(slot);
                    if (i == 4) {
                        // Learning is refused while the accessibility service is disconnected, and
                        // the stored binding is left unchanged.
                        if (!RemoteKeysService.connected) {
                            Toast.makeText(this, localize("Сначала включите службу", "Спочатку увімкніть службу", "Enable the service first"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // No render follows learn. The list is refreshed by the capture receiver
                        // when a REMOTE_CAPTURED broadcast arrives.
                        store.learn(slot); Toast.makeText(this, localize(
                                "Нажмите нужную кнопку в течение 30 секунд",
                                "Натисніть потрібну кнопку протягом 30 секунд",
                                "Press the key within 30 seconds"),
                                Toast.LENGTH_LONG).show();
                    }
                    if (i == 5) {
                        try { RemotePanelActions.launch(this, store.action(slot)); }
                        catch (Exception e) { error(e); }
                    }
                    // Restore and the three fixed actions each write to the store and then
                    // re-render so the row shows the new target.
                    if (i == 6) { store.restore(slot); render(); }
                    if (i == 7) { store.save(slot, "syvolix:quick-settings"); render(); }
                    if (i == 8) { store.save(slot, "syvolix:recent-apps"); render(); }
                    if (i == 9) { store.save(slot, "syvolix:player"); render(); }
                }).show();
    }
    private void apps(String slot) {
        // labels is filled in the same order as apps, and the listener indexes the same captured
        // list, so item i always saves the entry it displays. Each entry is stored as an
        // ACTION_MAIN intent for its component.
        List<LaunchableAppCatalog.AppEntry> apps =
                LaunchableAppCatalog.list(getPackageManager(), getPackageName());
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = apps.get(i).label;
        new MenuDialog.Builder(this).icons(17).setTitle(name(slot))
                .setItems(labels, (d, i) -> save(slot,
                        new Intent(Intent.ACTION_MAIN).setComponent(apps.get(i).component())))
                .show();
    }
    private void inputs(String slot) {
        TvInputManager manager = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        // Without a TV input service, only the Open TV channels entry is offered.
        List<TvInputInfo> all = manager == null ? Collections.emptyList() : manager.getTvInputList();
        List<TvInputInfo> inputs = new ArrayList<>();
        // Only passthrough inputs are listed, and the fixed first entry shifts them by one. For
        // example, item 2 maps to inputs.get(1) and stores a VIEW intent on that input's
        // passthrough channel URI.
        for (TvInputInfo input : all) if (input.isPassthroughInput()) inputs.add(input);
        String[] labels = new String[inputs.size() + 1];
        labels[0] = localize("Открыть ТВ-каналы", "Відкрити ТВ-канали", "Open TV channels");
        for (int i = 0; i < inputs.size(); i++) labels[i + 1] = inputs.get(i).loadLabel(this).toString();
        new MenuDialog.Builder(this).icons(14).setTitle("Live TV").setItems(labels, (d, i) ->
                save(slot, new Intent(Intent.ACTION_VIEW, i == 0 ? TvContract.Channels.CONTENT_URI :
                        TvContract.buildChannelUriForPassthroughInput(inputs.get(i - 1).getId()))))
                .show();
    }
    private void intentEditor(String slot) {
        EditText input = new EditText(this); input.setText(store.action(slot)); input.setHint(
                "intent:#Intent;action=android.intent.action.VIEW;package=…;S.query=…;end");
        input.setMinLines(3);
        // The buttons are built with null listeners, and their real listeners are attached once
        // the dialog is shown. That way a failed Save or any Test leaves the dialog open, and only
        // a successful Save calls dismiss.
        AlertDialog dialog = new MenuDialog.Builder(this).icons(8).setTitle("Intent URI").setView(input)
                .setPositiveButton(localize("Сохранить", "Зберегти", "Save"), null)
                .setNeutralButton(
                        localize("Проверить", "Перевірити", "Test"), null)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // Parsing validates the input first. The listed syvolix: actions are stored
                    // verbatim, and everything else is stored in its normalised intent: URI form.
                    Intent parsed = RemoteActionValidator.parse(this, input.getText().toString());
                    // Any input not in the list below, including other syvolix: actions, is stored
                    // in the form produced by re-serialising the parsed intent.
                    String value = input.getText().toString();
                    store.save(slot, value.equals("syvolix:player")
                            || value.equals("syvolix:quick-settings")
                            || value.equals("syvolix:native-ai")
                            || value.equals("syvolix:recent-apps")
                            ? value : parsed.toUri(Intent.URI_INTENT_SCHEME));
                    dialog.dismiss(); render();
                } catch (Exception e) { error(e); }
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Test launches the parsed input without saving it, and parse or launch failures
                // are shown as a toast.
                try { startActivity(RemoteActionValidator.parse(this, input.getText().toString())); }
                catch (Exception e) { error(e); }
            });
        });
        dialog.show();
    }
    private void save(String slot, Intent intent) {
        try {
            // The intent goes out to an intent: URI and back through RemoteActionValidator, and
            // the validator's result is re-serialised before storing. If that fails, the store is
            // unchanged and no re-render happens.
            Intent valid = RemoteActionValidator.parse(this, intent.toUri(Intent.URI_INTENT_SCHEME));
            store.save(slot, valid.toUri(Intent.URI_INTENT_SCHEME)); render();
        } catch (Exception e) { error(e); }
    }
    private void error(Exception exception) {
        // The exception message is appended to a localised prefix. A null message is concatenated
        // as the text "null".
        Toast.makeText(this, localize("Не удалось: ", "Не вдалося: ", "Unavailable: ") + exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
