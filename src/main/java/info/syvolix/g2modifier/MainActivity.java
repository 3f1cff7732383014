/*
 * Builds the control screen of a TV-box modifier app in code, with no layout XML, and runs each
 * chosen action off the main thread. On creation it either shows a screen of grouped action cards
 * or, on an untrusted device, a single blocking notice. Every card routes its button through
 * execute, which queues a Command on one background worker and posts the outcome back to the main
 * thread as a toast. A monospace audit panel is refilled the same way after every action. The
 * "home-control" preference "activated" links the start and stop actions to the automatic
 * overlay-service restart in onCreate.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.LocalAdbShell.Result;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * A single thread runs every command, AFR toggle and audit in submission order, so two taps
     * never run shell work at the same time and an audit queued after an action sees its effect.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the UI thread, because views and toasts must not be touched from the
     * worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays null when the blocked screen is shown, which makes refreshAudit a no-op on untrusted
     * devices.
     */
    private TextView audit;

    @Override protected void onCreate(Bundle saved) {
        // The theme must be applied before super.onCreate so that the views built below inherit
        // it.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(saved);
        // The same preference file and "activated" key are written by the stop action and by
        // startOverlayService, so a stopped service stays stopped on the next launch.
        var prefs = getSharedPreferences("home-control", Context.MODE_PRIVATE);
        // The overlay service is restarted only when all three hold: the user activated it,
        // overlay permission is still granted, and the device is trusted.
        if (prefs.getBoolean("activated", false) && Settings.canDrawOverlays(this)
                && DeviceGuard.isTrusted(this)) ensureOverlayService();
        setContentView(DeviceGuard.isTrusted(this) ? buildUi() : blocked());
        if (DeviceGuard.isTrusted(this)) YoutubeAfr.reconcile(this);
        // Fills the audit text once at startup; the "Checking…" placeholder shows until the worker
        // posts the report.
        if (audit != null) refreshAudit();
    }

    private View buildUi() {
        // Local ADB features are offered only when the device profile has an ADB port.
        boolean adb = LauncherDeviceRules.adbPort(DeviceGuard.profile()) > 0;
        // The scroll view wraps one vertical column so the long list of cards can be moved through
        // with remote focus.
        var scroll = new ScrollView(this); scroll.setBackgroundColor(ColorScheme.panel(this));
        var root = column(); root.setPadding(dp(46), dp(28), dp(46), dp(48)); scroll.addView(root);
        var logo = new ImageView(this);
        logo.setImageResource(R.drawable.ctl_home_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(logo, new LinearLayout.LayoutParams(dp(150), dp(150)));
        var title = text("ACMETV Home · Control", 30, R.color.ctl_text_primary); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        root.addView(text(DeviceLabel.current(), 16, R.color.ctl_accent));
        // The AFR toggle bypasses execute, so it shows a toast only on failure and does not
        // refresh the audit.
        if (YoutubeAfr.supported()) { var afr = button(afrLabel()); afr.setOnClickListener(v -> {
            afr.setEnabled(false); worker.execute(() -> {
                // The new state is the opposite of the state read right now, so each press flips
                // it: currently on means change(false).
                Result r = YoutubeAfr.change(this, !YoutubeAfr.enabled(this));
                // The label is rebuilt from a fresh read of the state rather than assumed, so a
                // failed change still leaves the button text true to the device.
                main.post(() -> { afr.setText(afrLabel()); afr.setEnabled(true); if (!r.ok()) toast(l("AFR: проверьте локальный ADB", "AFR: перевірте локальний ADB", "AFR: check local ADB")); });
            }); }); root.addView(afr); }
        root.addView(text(l("No-root профиль. Все изменения обратимы; прошивка, bootloader и разделы AVB не изменяются.", "No-root профіль. Усі зміни зворотні; прошивка, bootloader і розділи AVB не змінюються.", "No-root profile. All changes are reversible; firmware, bootloader and AVB partitions are unchanged."), 14, R.color.ctl_text_secondary));
        root.addView(action(l("НАСТРОЙКА И КОМПОНЕНТЫ", "НАЛАШТУВАННЯ І КОМПОНЕНТИ", "SETUP AND COMPONENTS"), !adb ? usbInstallerHelp() : l("Первый запуск: включите отладку, разрешите локальный ADB, затем активируйте модификатор. Компьютер не нужен.", "Перший запуск: увімкніть налагодження, дозвольте локальний ADB, потім активуйте модифікатор. Комп'ютер не потрібен.", "First run: enable debugging, authorize local ADB, then activate Modifier. No computer required."), l("ОТКРЫТЬ МАСТЕР", "ВІДКРИТИ МАЙСТЕР", "OPEN SETUP"), () -> openActivity(SetupActivity.class)));
        // If the display-settings screen cannot be opened, the general settings screen is tried
        // instead; the Result is returned before the posted launch runs, so the card reports done
        // even when both launches fail.
        if (LauncherDeviceRules.homeOnly(RemotePanelActions.profile())) root.addView(action(l("ИЗОБРАЖЕНИЕ", "ЗОБРАЖЕННЯ", "PICTURE"), l("Штатные настройки экрана Android TV.", "Штатні налаштування екрана Android TV.", "Native Android TV display settings."), l("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> { main.post(() -> { try { startActivity(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS)); } catch (Exception ignored) { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); } }); return new Result(0, ""); }));
        else if ("GB1".equals(RemotePanelActions.profile())) root.addView(action(l("ЭКРАН / DOLBY", "ЕКРАН / DOLBY", "DISPLAY / DOLBY"), l("Родные настройки изображения GB1. Двойное нажатие «Профиль» открывает этот же раздел.", "Рідні налаштування зображення GB1. Подвійне натискання «Профіль» відкриває цей самий розділ.", "Native GB1 display settings. Double-press Profile to open the same panel."), l("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> { main.post(() -> { try { startActivity(RemotePanelActions.nativePicture(this)); } catch (Exception e) { toast(e.getMessage()); } }); return new Result(0, ""); }));
        else {
        // Title and text are picked by comparing Build.DEVICE with one literal; the button
        // launches a companion package through its leanback or regular launch intent.
        root.addView(action("RMQ".equals(Build.DEVICE) ? "AI VISION · Realtek / OEM" : "G2 AI VISION · AISR / DEMO",
            "RMQ".equals(Build.DEVICE) ? l("Настройки изображения производителя и диагностика Realtek. Функции AISR Amlogic здесь недоступны.", "Налаштування зображення виробника та діагностика Realtek. Функції AISR Amlogic тут недоступні.", "OEM picture settings and Realtek diagnostics. Amlogic AISR controls are unavailable on this profile.") : l("Изображение, уровни AISR, диагностика и восстановление настроек.", "Зображення, рівні AISR, діагностика та відновлення налаштувань.", "Picture, AISR levels, diagnostics and settings restoration."),
            l("ОТКРЫТЬ AI VISION", "ВІДКРИТИ AI VISION", "OPEN AI VISION"), () -> launchPackage("info.syvolix.g2svision")));

        root.addView(action(l("ПАНЕЛЬ ПОВЕРХ ФИЛЬМА", "ПАНЕЛЬ ПОВЕРХ ФІЛЬМУ", "MOVIE SIDE PANEL"), l("Настройки изображения во время просмотра. Назначение кнопки — в AI VISION.", "Налаштування зображення під час перегляду. Призначення кнопки — в AI VISION.", "Picture controls during playback. Configure the remote shortcut in AI VISION."), l("ОТКРЫТЬ ПАНЕЛЬ", "ВІДКРИТИ ПАНЕЛЬ", "OPEN PANEL"), () -> {
            main.post(() -> {
                try {
                    // An explicit component in another package is targeted, so the call throws if
                    // that package is absent, which the catch turns into a toast.
                    startActivity(new Intent("info.syvolix.g2svision.OPEN_PANEL")
                            .setClassName("info.syvolix.g2svision", "info.syvolix.g2svision.MoviePanelEntryActivity"));
                } catch (Exception e) {
                    toast("Install AI VISION in Setup");
                }
            });
            return new Result(0, "");
        }));
        }
        // This card exists only for the profile named X11.
        if ("X11".equals(RemotePanelActions.profile())) root.addView(action("NEXON X11", l("Сон и управление звуком.", "Сон і керування звуком.", "Sleep and volume control."), l("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> openActivity(X11SettingsActivity.class)));
        root.addView(section(l("СИСТЕМНЫЙ OVERLAY И ПУЛЬТ", "СИСТЕМНИЙ OVERLAY І ПУЛЬТ", "SYSTEM OVERLAY AND REMOTE")));
        // Shares startOverlayService with the activate card below, so both paths grant permission,
        // persist the flag and start the service the same way.
        root.addView(action("ACMETV Video Info Overlay", !adb ? l("Информация о видео поверх изображения.", "Інформація про відео поверх зображення.", "Show video information on screen.") : l("Разрешение, HDR, звук, CPU, температура, RAM и сеть. Жёлтая кнопка показывает и скрывает overlay; красная открывает питание.", "Роздільна здатність, HDR, звук, CPU, температура, RAM і мережа. Жовта кнопка показує та приховує overlay; червона відкриває живлення.", "Resolution, HDR, audio, CPU, temperature, RAM and network. Yellow toggles the overlay; Red opens the power menu."), l("ЗАПУСТИТЬ СЛУЖБУ", "ЗАПУСТИТИ СЛУЖБУ", "START SERVICE"), this::startOverlayService));
        // Delivers the toggle action to the overlay service as a start command, so it also starts
        // the service if it is not running.
        root.addView(action(l("Показать или скрыть overlay", "Показати або приховати overlay", "Show or hide overlay"), l("Прямая проверка без кнопки пульта.", "Пряма перевірка без кнопки пульта.", "Direct test without a remote shortcut."), l("ПОКАЗАТЬ / СКРЫТЬ", "ПОКАЗАТИ / ПРИХОВАТИ", "SHOW / HIDE"), () -> sendOverlayCommand("info.syvolix.home.action.TOGGLE_OVERLAY")));
        root.addView(action(l("Остановить службу управления", "Зупинити службу керування", "Stop control service"), l("Отключает overlay, обработку кнопок и автозапуск службы. Главный экран продолжит работать.", "Вимикає overlay, обробку кнопок і автозапуск служби. Головний екран працюватиме далі.", "Stops the overlay, remote listener and service autostart. Home remains available."), l("ОСТАНОВИТЬ", "ЗУПИНИТИ", "STOP"), () -> {
            // commit writes synchronously, which is acceptable on the worker and guarantees the
            // flag is off before the service is stopped.
            getSharedPreferences("home-control", MODE_PRIVATE).edit().putBoolean("activated", false).commit();
            // stopService is posted to the main thread; the command returns before it actually
            // runs.
            main.post(() -> stopService(new Intent(this, InfoOverlayService.class)));
            return new Result(0, "");
        }));
        if (adb) root.addView(action(l("Автоматические кнопки пульта", "Автоматичні кнопки пульта", "Automatic remote buttons"), l("Красная — расширенное питание. Жёлтая — показать или скрыть overlay. Установщик настраивает кнопки автоматически; tvQuickActions и специальные возможности не нужны.", "Червона — розширене живлення. Жовта — показати або приховати overlay. Інсталятор налаштовує кнопки автоматично; tvQuickActions і спеціальні можливості не потрібні.", "Red opens advanced power. Yellow toggles the overlay. The installer configures both automatically; tvQuickActions and Accessibility are not required."), l("АКТИВИРОВАТЬ", "АКТИВУВАТИ", "ACTIVATE"), this::startOverlayService));

        root.addView(section(l("АВТОЗАПУСК ПРИЛОЖЕНИЯ", "АВТОЗАПУСК ЗАСТОСУНКУ", "APPLICATION AUTOSTART")));
        root.addView(action(l("Выбрать приложение", "Вибрати застосунок", "Choose application"), autostartSummary(), l("ОТКРЫТЬ СПИСОК", "ВІДКРИТИ СПИСОК", "OPEN LIST"), () -> openActivity(AutostartActivity.class)));
        root.addView(action(l("ДИАГНОСТИКА И ОТЧЁТЫ", "ДІАГНОСТИКА ТА ЗВІТИ", "DIAGNOSTICS AND REPORTS"), l("Проверка служб, разрешений и состояния Home. Отправка отчёта только после подтверждения.", "Перевірка служб, дозволів і стану Home. Надсилання звіту лише після підтвердження.", "Check Home services, permissions and state. Reports are sent only after confirmation."), l("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> openActivity(DiagnosticsActivity.class)));

        root.addView(section(l("ОБНОВЛЕНИЯ", "ОНОВЛЕННЯ", "UPDATES")));
        root.addView(action(l("Home, STESH, AI VISION и Player", "Home, STESH, AI VISION і Player", "Home, STESH, AI VISION and Player"), l("Проверяет подписанный канал ACMETV. Установка начинается только после подтверждения.", "Перевіряє підписаний канал ACMETV. Встановлення починається лише після підтвердження.", "Checks the signed ACMETV channel. Installation starts only after confirmation."), l("ПРОВЕРИТЬ ОБНОВЛЕНИЯ", "ПЕРЕВІРИТИ ОНОВЛЕННЯ", "CHECK UPDATES"), () -> openActivity(UpdateActivity.class)));

        root.addView(section(l("СКОРОСТЬ ИНТЕРФЕЙСА", "ШВИДКІСТЬ ІНТЕРФЕЙСУ", "INTERFACE SPEED")));
        // All three animation scales go through one helper; 0.5 halves durations, and the card
        // below passes 0 to disable them.
        root.addView(action(l("Ускорить системные анимации", "Прискорити системні анімації", "Speed up system animations"), l("Устанавливает Window, Transition и Animator duration scale на 0.5×. Интерфейс реагирует быстрее, но сами эффекты сохраняются.", "Встановлює Window, Transition та Animator duration scale на 0.5×. Інтерфейс реагує швидше, але самі ефекти зберігаються.", "Sets Window, Transition and Animator duration scale to 0.5×. The interface responds faster while keeping visual effects."), l("УСКОРИТЬ ДО 0.5×", "ПРИСКОРИТИ ДО 0.5×", "SET 0.5×"), () -> RtG2Actions.setAnimationScale(this, 0.5f)));
        root.addView(action(l("Мгновенные переходы", "Миттєві переходи", "Instant transitions"), l("Устанавливает три системных масштаба анимации на 0×. Анимации отключаются полностью.", "Встановлює три системні масштаби анімації на 0×. Анімації вимикаються повністю.", "Sets all three system animation scales to 0× and disables animations completely."), l("ОТКЛЮЧИТЬ АНИМАЦИИ", "ВИМКНУТИ АНІМАЦІЇ", "DISABLE ANIMATIONS"), () -> RtG2Actions.setAnimationScale(this, 0f)));
        // Undoes both speed cards; per its text it uses the values saved before the first change,
        // or 1× when none were saved.
        root.addView(action(l("Вернуть исходную скорость", "Повернути початкову швидкість", "Restore original speed"), l("Восстанавливает значения, сохранённые перед первым изменением. Если сохранения нет — возвращает стандартные 1×.", "Відновлює значення, збережені перед першою зміною. Якщо збереження немає — повертає стандартні 1×.", "Restores the values saved before the first change. If no backup exists, it restores the standard 1×."), l("ВОССТАНОВИТЬ", "ВІДНОВИТИ", "RESTORE"), () -> RtG2Actions.restoreAnimationScale(this)));

        // Everything in this block runs shell commands or sends service commands that rely on
        // local ADB, so it is built only when the profile has an ADB port.
        if (adb) {
            root.addView(section(l("РАСШИРЕННОЕ ПИТАНИЕ", "РОЗШИРЕНЕ ЖИВЛЕННЯ", "ADVANCED POWER")));
            root.addView(action(l("Открыть расширенное питание", "Відкрити розширене живлення", "Open advanced power"), l("Прямая проверка меню. На пульте меню открывается красной кнопкой.", "Пряма перевірка меню. На пульті меню відкривається червоною кнопкою.", "Direct menu test. The remote Red button opens this menu."), l("ОТКРЫТЬ МЕНЮ", "ВІДКРИТИ МЕНЮ", "OPEN MENU"), () -> sendOverlayCommand("info.syvolix.home.POWER_MENU")));
            // The command's output comes back in Result.output, so execute shows it in the toast
            // beneath the card title.
            root.addView(action(l("Проверить локальный ADB", "Перевірити локальний ADB", "Test local ADB"), l("При первом запуске подтвердите RSA-ключ ACMETV на экране. Команды идут только на 127.0.0.1:5555.", "Під час першого запуску підтвердьте RSA-ключ ACMETV на екрані. Команди йдуть лише на 127.0.0.1:5555.", "Confirm the ACMETV RSA key on first launch. Commands are sent only to 127.0.0.1:5555."), l("ПРОВЕРИТЬ", "ПЕРЕВІРИТИ", "TEST"), () -> RtG2Actions.shell(this, "getprop ro.product.model; id")));
            // The box reboots right away; the toast may never appear if the process dies first.
            root.addView(action(l("Перезагрузка", "Перезапуск", "Reboot"), l("Без изменения прошивки.", "Без зміни прошивки.", "Does not modify firmware."), "REBOOT", () -> RtG2Actions.shell(this, "reboot")));
            root.addView(action("Recovery", l("Перезагрузить приставку в штатный recovery.", "Перезапустити приставку у штатний recovery.", "Reboot the box into stock recovery."), "REBOOT RECOVERY", () -> RtG2Actions.shell(this, "reboot recovery")));
            root.addView(section(l("ИСПРАВЛЕНИЕ ГРОМКОСТИ", "ВИПРАВЛЕННЯ ГУЧНОСТІ", "VOLUME FIX")));
            // Step 1 and step 2 are meant to be used in this order: volume control is taken off
            // CEC, then handed back after the 25/25 check.
            root.addView(action(l("Шаг 1 · подготовить Android volume", "Крок 1 · підготувати Android volume", "Step 1 · prepare Android volume"), l("Временно отключает CEC Volume Control и выставляет системный STREAM_MUSIC на максимум 25/25. Затем в Set up remote buttons выберите Google TV.", "Тимчасово вимикає CEC Volume Control і встановлює системний STREAM_MUSIC на максимум 25/25. Потім у Set up remote buttons виберіть Google TV.", "Temporarily disables CEC Volume Control and raises STREAM_MUSIC to 25/25. Then select Google TV in Set up remote buttons."), l("ВЫСТАВИТЬ 25/25", "ВСТАНОВИТИ 25/25", "SET 25/25"), () -> RtG2Actions.prepareVolume(this)));
            root.addView(action(l("Шаг 2 · вернуть HDMI CEC", "Крок 2 · повернути HDMI CEC", "Step 2 · restore HDMI CEC"), l("После проверки шкалы 25 верните управление громкостью на CEC или IR.", "Після перевірки шкали 25 поверніть керування гучністю на CEC або IR.", "After confirming 25, return volume control to CEC or IR."), l("ВКЛЮЧИТЬ CEC VOLUME", "УВІМКНУТИ CEC VOLUME", "ENABLE CEC VOLUME"), () -> RtG2Actions.restoreCec(this)));
            // Returns success at once; openRemoteButtons does its work in a posted task.
            root.addView(action(l("Настройка кнопок пульта", "Налаштування кнопок пульта", "Remote button setup"), l("Открывает штатный раздел Set up remote buttons для Power, громкости и входа.", "Відкриває штатний розділ Set up remote buttons для Power, гучності та входу.", "Opens the stock Set up remote buttons panel for Power, volume and input."), l("ОТКРЫТЬ", "ВІДКРИТИ", "OPEN"), () -> openRemoteButtons()));
        }
        // The same remote-buttons screen opens in both cases; only the title and description
        // depend on ADB support.
        root.addView(action(!adb ? l("Дополнительные пульты", "Додаткові пульти", "Additional remotes") : l("Назначение кнопок и Live TV", "Призначення кнопок та Live TV", "App buttons and Live TV"), !adb ? l("Назначение кнопок на подключённом пульте.", "Призначення кнопок на підключеному пульті.", "Assign buttons on a connected accessory remote.") : l("Любимое приложение, настройки, дополнительная кнопка и Live TV.", "Улюблений застосунок, налаштування, додаткова кнопка та Live TV.", "Favorite app, settings, custom button and Live TV."), l("НАЗНАЧИТЬ", "ПРИЗНАЧИТИ", "ASSIGN"), () -> openActivity(RemoteButtonsActivity.class)));

        root.addView(section(l("ФАЙЛОВЫЙ МЕНЕДЖЕР ANDROID TV 14", "ФАЙЛОВИЙ МЕНЕДЖЕР ANDROID TV 14", "ANDROID TV 14 FILE MANAGER")));
        root.addView(action("File Manager Plus", l("Установите и один раз предоставьте доступ к файлам.", "Встановіть і один раз надайте доступ до файлів.", "Install it and grant file access once."), l("ОТКРЫТЬ GOOGLE PLAY", "ВІДКРИТИ GOOGLE PLAY", "OPEN GOOGLE PLAY"), () -> market("com.alphainventor.filemanager")));
        root.addView(action("LocalSend", l("Отправить → Файл → выбрать File Manager Plus → Всегда. Не выбирайте Activity Stub.", "Надіслати → Файл → вибрати File Manager Plus → Завжди. Не вибирайте Activity Stub.", "Send → File → choose File Manager Plus → Always. Do not choose Activity Stub."), l("ОТКРЫТЬ GOOGLE PLAY", "ВІДКРИТИ GOOGLE PLAY", "OPEN GOOGLE PLAY"), () -> market("org.localsend.localsend_app")));
        root.addView(action(l("Проверить системный выбор файла", "Перевірити системний вибір файлу", "Test system file picker"), l("Открывает ACTION_OPEN_DOCUMENT и позволяет проверить назначенный обработчик.", "Відкриває ACTION_OPEN_DOCUMENT і дозволяє перевірити призначений обробник.", "Opens ACTION_OPEN_DOCUMENT to verify the selected handler."), l("ОТКРЫТЬ ФАЙЛ", "ВІДКРИТИ ФАЙЛ", "OPEN FILE"), this::openDocument));
        // Uses the system default-apps screen so a wrong file-handler association can be cleared
        // by hand.
        root.addView(action(l("Сбросить ошибочный Activity Stub", "Скинути помилковий Activity Stub", "Reset incorrect Activity Stub"), l("Открывает системные настройки приложений по умолчанию, где можно очистить неверное назначение.", "Відкриває системні налаштування типових застосунків, де можна очистити неправильне призначення.", "Opens default-app settings where the incorrect association can be cleared."), l("ПРИЛОЖЕНИЯ ПО УМОЛЧАНИЮ", "ТИПОВІ ЗАСТОСУНКИ", "DEFAULT APPS"), () -> open(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)));

        // Launches by class name inside this app's own package, so no other app is involved.
        root.addView(action(l("Главный экран и обои", "Головний екран і шпалери", "Home and wallpapers"), l("Свои обои, ряды и избранное — в настройках Home.", "Власні шпалери, ряди й обране — у налаштуваннях Home.", "Custom wallpaper, channels and favorites in Home settings."), l("ОТКРЫТЬ HOME", "ВІДКРИТИ HOME", "OPEN HOME"), () -> { main.post(() -> startActivity(new Intent().setClassName(getPackageName(), "info.syvolix.home.MainActivity"))); return new Result(0, ""); }));
        // With ADB the stock launcher is restored directly; without it the button only opens the
        // setup guide.
        root.addView(action(l("Вернуть штатный HOME", "Повернути штатний HOME", "Restore stock HOME"), !adb ? usbInstallerHelp() : l("Возвращает системный лаунчер, сохраняя ACMETV Home и его данные.", "Повертає системний лаунчер зі збереженням ACMETV Home та його даних.", "Returns to the system launcher, preserving ACMETV Home and its data."), adb ? l("ВОССТАНОВИТЬ HOME", "ВІДНОВИТИ HOME", "RESTORE HOME") : l("ИНСТРУКЦИЯ", "ІНСТРУКЦІЯ", "INSTRUCTIONS"), () -> adb ? StockHome.restore(this) : openActivity(SetupActivity.class)));
        root.addView(section(l("STESH · ПОДПИСКИ · ПОКУПКА ТВ-БОКСОВ",
                "STESH · ПЕРЕДПЛАТИ · КУПІВЛЯ ТВ-БОКСІВ",
                "STESH · SUBSCRIPTIONS · TV-BOX SHOPPING")));
        // Installs an APK bundled in the app's assets, given by its asset path; the installer
        // itself handles any confirmation.
        root.addView(action("ACMETV TV Search / STESH",
                l("TV Search 2.1.44 с серверной проверкой доступа.",
                        "TV Search 2.1.44 із серверною перевіркою доступу.",
                        "TV Search 2.1.44 with server-side access validation."),
                l("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(this, "payload/rtg2/apps/STESH.apk")));
        root.addView(action(l("Подписки", "Передплати", "Subscriptions"), l("Каталог сервисов подписки для ТВ.", "Каталог сервісів передплати для ТВ.",
                "TV subscription services catalogue."), l("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(this, "payload/rtg2/apps/Subscriptions_v1.0.7.apk")));
        root.addView(action(l("ТВ-боксы и скидки", "ТВ-бокси та знижки", "TV boxes and discounts"),
                l("ACMETV: Украина, AliExpress, Amazon и промокоды.",
                        "ACMETV: Україна, AliExpress, Amazon і промокоди.",
                        "ACMETV: Ukraine, AliExpress, Amazon and promo codes."),
                l("УСТАНОВИТЬ", "ВСТАНОВИТИ", "INSTALL"),
                () -> AssetApkInstaller.install(this, "payload/rtg2/apps/TV_Boxes_v1.0.1.apk")));
        // Opens a web page through an ACTION_VIEW intent.
        root.addView(action(l("Страница RockTek G2", "Сторінка RockTek G2", "RockTek G2 page"),
                l("Обзор, покупки и статус проверенного релиза.", "Огляд, покупки та статус перевіреного релізу.",
                        "Review, shopping links and verified release status."),
                l("ОТКРЫТЬ ACMETV", "ВІДКРИТИ ACMETV", "OPEN ACMETV"),
                () -> url("https://acmetv.example/g2-modifier/")));

        root.addView(section(l("АУДИТ УСТРОЙСТВА", "АУДИТ ПРИСТРОЮ", "DEVICE AUDIT")));
        var auditPanel = column(); auditPanel.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Assigns the field that refreshAudit writes; selectable monospace text lets the report be
        // read in columns and copied.
        audit = text(l("Проверка…", "Перевірка…", "Checking…"), 14, R.color.ctl_text_secondary); audit.setTypeface(Typeface.MONOSPACE);
        audit.setTextIsSelectable(true); auditPanel.addView(audit);
        // This local variable shadows the audit field and holds the refresh button; refreshAudit
        // still writes to the field's text view.
        var audit = button(l("ОБНОВИТЬ АУДИТ", "ОНОВИТИ АУДИТ", "REFRESH AUDIT")); audit.setOnClickListener(v -> refreshAudit()); auditPanel.addView(audit);
        root.addView(panel(auditPanel));
        return scroll;
    }

    /**
     * Reads the current AFR state on each call, so the label is right both at build time and after
     * each toggle.
     */
    private String afrLabel() {
        return "YouTube AFR · " + (YoutubeAfr.enabled(this)
                ? l("Включён", "Увімкнено", "On")
                : l("Выключен", "Вимкнено", "Off"));
    }

    /**
     * Builds one card of bold title, description and button wrapped in a panel; the button hands
     * its title and the Command to execute.
     */
    private View action(String title, String text, String button, Command command) {
        var col = column(); col.setPadding(dp(20), dp(14), dp(20), dp(14));
        var heading = text(title, 19, R.color.ctl_text_primary); heading.setTypeface(null, Typeface.BOLD); col.addView(heading);
        col.addView(text(text, 14, R.color.ctl_text_secondary));
        var action = button(button);
        // The title is captured so the result toast can name the card that ran.
        action.setOnClickListener(v -> execute(title, action, command));
        col.addView(action);
        return panel(col);
    }

    /**
     * Disabling the button first blocks repeat presses while the command waits in or runs on the
     * single worker.
     */
    private void execute(String title, Button button, Command command) {
        button.setEnabled(false);
        worker.execute(() -> {
            // Runs on the worker thread, so commands may block on shell calls but must not touch
            // views directly.
            Result result = command.run();
            main.post(() -> {
                button.setEnabled(true);
                // Toast text by case: success with empty output gives "Reboot: done"; success with
                // output gives the title, a newline and the output; failure gives "Error" and the
                // output without the title.
                toast(result.ok() ? title + (result.output.isEmpty()
                    ? l(": готово", ": готово", ": done") : "\n" + result.output)
                    : l("Ошибка\n", "Помилка\n", "Error\n") + result.output);
                // Queues a new audit on the same worker, so it runs after any commands already
                // waiting.
                refreshAudit();
            });
        });
    }

    /**
     * These three wrappers route launches through SafeActivityLaunch so a failure comes back as a
     * Result instead of crashing the action.
     */
    private Result open(String action) { return SafeActivityLaunch.open(this, new Intent(action)); }
    private Result openActivity(Class<? extends android.app.Activity> activityClass) { return SafeActivityLaunch.open(this, new Intent(this, activityClass)); }
    /**
     * The leanback launch intent is preferred so TV-specific entry points win; the ordinary launch
     * intent is used only when no leanback one exists.
     */
    private Result launchPackage(String packageName) { var intent = getPackageManager().getLeanbackLaunchIntentForPackage(packageName); return SafeActivityLaunch.open(this, intent == null ? getPackageManager().getLaunchIntentForPackage(packageName) : intent); }

    /**
     * Built once while the screen is made, so the summary is not refreshed after returning from
     * the autostart list.
     */
    private String autostartSummary() {
        var selection = AutostartConfig.load(this);
        if (!selection.enabled) return l("Отключено. После загрузки ничего не запускается.", "Вимкнено. Після завантаження нічого не запускається.", "Disabled. Nothing is launched after boot.");
        try {
            // Throws when the chosen package is not installed; the catch shows the raw package
            // name instead of a label.
            var info = getPackageManager().getApplicationInfo(selection.packageName, 0);
            // The "30 seconds after boot" timing is fixed text here, not read from the config.
            return l("Через 30 секунд после загрузки: ", "Через 30 секунд після завантаження: ", "30 seconds after boot: ") + getPackageManager().getApplicationLabel(info);
        } catch (Exception e) {
            return l("Выбранное приложение недоступно: ", "Вибраний застосунок недоступний: ", "Selected app is unavailable: ") + selection.packageName;
        }
    }

    /**
     * Commands reach the overlay service as the action of a start intent, handled by the service
     * rather than by a broadcast.
     */
    private Result sendOverlayCommand(String actionName) {
        Context context = this;
        try {
            // Any RuntimeException from the start, such as a refused foreground start, is logged
            // and returned as a failed Result with the exception text.
            context.startForegroundService(new Intent(context, InfoOverlayService.class).setAction(actionName));
        } catch (RuntimeException error) {
            Log.e("TZ-RTG2-OVERLAY", "Unable to send overlay command", error);
            return new Result(1, error.toString());
        }
        return new Result(0, l("Команда отправлена", "Команду надіслано", "Command sent"));
    }

    /**
     * Overlay permission is needed before the service can draw, so it is granted first if it is
     * missing.
     */
    private Result startOverlayService() {
        if (!Settings.canDrawOverlays(this)) {
            // Only a negative port returns the USB help; a zero port still tries the shell grant
            // below.
            if (LauncherDeviceRules.adbPort(DeviceGuard.profile()) < 0) return new Result(1, usbInstallerHelp());
            // Grants SYSTEM_ALERT_WINDOW to this package through appops over the local shell; a
            // failed grant Result is returned unchanged.
            Result grant = RtG2Actions.shell(this, "cmd appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow");
            if (!grant.ok()) return grant;
        }
        // The permission is read back after any grant, so the flag is never saved when the grant
        // did not take effect.
        if (!Settings.canDrawOverlays(this)) return new Result(1, "Overlay permission readback failed");
        // Setting the flag makes onCreate restart the service on later launches.
        getSharedPreferences("home-control", MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        main.post(this::ensureOverlayService);
        return new Result(0, "");
    }
    private String usbInstallerHelp() { return l("Подключите Tanix W2 к ПК по USB и откройте установщик ACMETV Home.", "Підключіть Tanix W2 до ПК через USB і відкрийте інсталятор ACMETV Home.", "Connect Tanix W2 to your PC by USB and open the ACMETV Home installer."); }
    /**
     * Start failures are only logged here, because callers on the main thread have no Result to
     * return.
     */
    private void ensureOverlayService() {
        try { startForegroundService(new Intent(this, InfoOverlayService.class)); }
        catch (RuntimeException error) { Log.e("TZ-RTG2-OVERLAY", "Unable to start overlay service", error); }
    }

    /**
     * Launches the main settings screen, then sends a broadcast limited to this app's package via
     * setPackage, with the navigation target named in its action.
     */
    private Result openRemoteButtons() {
        main.post(() -> {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                sendBroadcast(new Intent("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS").setPackage(getPackageName()));
            } catch (RuntimeException e) { toast(l("Не удалось открыть настройки: ", "Не вдалося відкрити налаштування: ", "Unable to open settings: ") + e.getMessage()); }
        });
        // Success is reported as soon as the task is posted; launch errors appear only as the
        // toast inside it.
        return new Result(0, "");
    }

    private Result market(String packageName) { return url("market://details?id=" + packageName); }
    private Result url(String value) { var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value)); return SafeActivityLaunch.open(this, intent); }
    private Result openDocument() { var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE); return SafeActivityLaunch.open(this, intent); }

    /**
     * Safe to call at any time: it returns at once when the blocked screen was shown, and
     * otherwise runs the audit off the main thread.
     */
    private void refreshAudit() {
        if (audit == null) return;
        // The report is built on the worker and only the setText is posted to the main thread.
        worker.execute(() -> { var report = RtG2Actions.audit(this); main.post(() -> audit.setText(report)); });
    }

    /**
     * Shown instead of the full control screen on untrusted devices; it has no buttons, so no
     * command can be run from it.
     */
    private View blocked() {
        var col = column(); col.setGravity(Gravity.CENTER); col.setPadding(dp(48), dp(48), dp(48), dp(48)); col.setBackgroundColor(getColor(R.color.ctl_background));
        var title = text("ACMETV Home · Control", 28, R.color.ctl_text_primary); title.setTypeface(null, Typeface.BOLD); col.addView(title);
        col.addView(text(l("Профиль заблокирован: поддерживается только оригинальный RockTek G2 Next / G2S · SEID04RT / HPH с Android TV 14 и production-подписью ACMETV.", "Профіль заблоковано: підтримується лише оригінальний RockTek G2 Next / G2S · SEID04RT / HPH з Android TV 14 і production-підписом ACMETV.", "Profile blocked: only an original RockTek G2 Next / G2S · SEID04RT / HPH with Android TV 14 and ACMETV production signature is supported."), 18, R.color.ctl_text_secondary));
        return col;
    }
    /**
     * Section headers get extra top padding to separate groups, and an accent color.
     */
    private TextView section(String value) { var view = text(value, 20, R.color.ctl_accent); view.setTypeface(null, Typeface.BOLD); view.setPadding(0, dp(26), 0, dp(10)); return view; }
    private LinearLayout column() { var view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    /**
     * setTextSize with one argument uses sp units, so the size follows the user's font scale; 1.12
     * adds a little line spacing.
     */
    private TextView text(String value, int sp, int color) { var view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(getColor(color)); view.setLineSpacing(0, 1.12f); return view; }
    /**
     * Buttons change background and text color when they gain focus because a TV remote moves
     * focus instead of touching, and revert when focus leaves.
     */
    private Button button(String label) { var view = new Button(this); view.setText(label); view.setAllCaps(false); view.setFocusable(true); view.setTextColor(Color.WHITE); view.setBackgroundColor(ColorScheme.surface(this, false)); view.setOnFocusChangeListener((v, focused) -> { v.setBackgroundColor(focused ? 0xFF28CFE0 : ColorScheme.surface(this, false)); ((Button) v).setTextColor(focused ? 0xFF07191D : Color.WHITE); }); return view; }
    /**
     * The -1 and -2 layout values are MATCH_PARENT width and WRAP_CONTENT height; a 10 dp bottom
     * margin spaces the cards apart.
     */
    private View panel(View child) { var col = column(); col.setBackgroundColor(ColorScheme.surface(this, false)); col.setPadding(dp(8), dp(7), dp(8), dp(7)); col.addView(child); var params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, 0, 0, dp(10)); col.setLayoutParams(params); return col; }
    /**
     * Converts dp to pixels by screen density and rounds: at density 1.5, dp(7) is 10.5 and rounds
     * to 11 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Picks a string by the default locale's language: "uk" gives Ukrainian, "ru" gives Russian,
     * and any other code, such as "de", gives English.
     */
    private String l(String ru, String uk, String en) { String code = Locale.getDefault().getLanguage(); return "uk".equals(code) ? uk : ("ru".equals(code) ? ru : en); }
    /**
     * Long toasts sit at the bottom center, raised 40 dp so TV overscan does not hide them.
     */
    private void toast(String value) { var toast = Toast.makeText(this, value, Toast.LENGTH_LONG); toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(40)); toast.show(); }
    /**
     * shutdownNow interrupts a running command and drops queued ones, so posts from cancelled work
     * do not arrive after the activity is gone.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    /**
     * One unit of work for the worker thread; the Result it returns decides the toast text shown
     * in execute.
     */
    private interface Command { Result run(); }
}
