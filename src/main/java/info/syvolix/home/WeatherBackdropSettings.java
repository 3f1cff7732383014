/*
 * Builds the localized dialogs that control the weather wallpaper: a main menu, a style picker, an
 * offline demonstration menu, a gallery of scene kinds with phase and palette, and an about
 * screen. Each choice writes keys to the activity's HomeStore, such as weather-wallpaper,
 * weather-scene, weather-intensity or weather-phase, and then calls a.content.applySettings() so
 * the backdrop reads the new values. Entries that cycle or toggle a value reopen their own menu
 * afterwards, so the label shows the new state. All user text is chosen among Russian, Ukrainian
 * and English from the device's default locale language.
 */
package info.syvolix.home;

import java.util.Locale;

/** Minimal settings for the kind, phase, palette and ambient motion of generated scenes. */
final class WeatherBackdropSettings {
    /**
     * Row i holds the ru, uk and en labels for WeatherScene.KINDS[i], and name() looks a kind up
     * by that same index, so rows must stay in the same order as KINDS; there are 15 rows.
     */
    static final String[][] NAMES = {
            {"Ясное небо", "Ясне небо", "Clear sky"}, {"Лёгкие облака", "Легкі хмари", "Fair sky"},
            {"Облачность", "Хмарність", "Cloudy"}, {"Туман", "Туман", "Fog"}, {"Дождь", "Дощ", "Rain"},
            {"Снег", "Сніг", "Snow"}, {"Мокрый снег", "Мокрий сніг", "Sleet"}, {"Гроза", "Гроза", "Thunderstorm"},
            {"Метель", "Хуртовина", "Blizzard"}, {"Мороз", "Мороз", "Frost"}, {"Жара", "Спека", "Heat"},
            {"Град · демо", "Град · демо", "Hail · demo"}, {"Пыль · демо", "Пил · демо", "Dust · demo"},
            {"Сияние · демо", "Сяйво · демо", "Aurora · demo"}, {"Метеоры · демо", "Метеори · демо", "Meteors · demo"}
    };

    /**
     * The language code is read on every call, so a locale change shows up the next time a dialog
     * is built; any language other than ru or uk, for example de, falls back to English.
     */
    static String pick(String ru, String uk, String en) {
        String v = Locale.getDefault().getLanguage();
        return v.equals("ru") ? ru : v.equals("uk") ? uk : en;
    }

    /**
     * Short alias that forwards straight to pick with the same three strings.
     */
    static String l(String ru, String uk, String en) { return pick(ru, uk, en); }

    static String title() {
        return pick("Погодные обои", "Погодні шпалери", "Weather wallpapers");
    }

    /**
     * Linear search over KINDS by string equality; a value that matches no kind, such as auto or
     * tour, gets the no-recent-weather label instead of a scene name.
     */
    static String name(String kind) {
        for (int i = 0; i < WeatherScene.KINDS.length; i++)
            if (WeatherScene.KINDS[i].equals(kind)) return pick(NAMES[i][0], NAMES[i][1], NAMES[i][2]);
        return pick("Нет свежей погоды", "Немає свіжої погоди", "No recent weather");
    }

    static void show(MainActivity a) {
        HomeStore s = a.store;
        // Localized enabled and disabled words, reused by every on/off row below.
        String on = a.getString(R.string.enabled), off = a.getString(R.string.disabled);
        // The index of each row is the w value checked in the click handler, so the order here,
        // the icons list and the handler must change together; the check mark appears only when
        // the wallpaper is on and the scene is auto.
        String[] names = {
                (s.bool("weather-wallpaper", false) && s.text("weather-scene", "auto").equals("auto") ? "✓ " : "") + pick("Автоматически по погоде", "Автоматично за погодою", "Automatic weather"),
                pick("Вернуть обычные обои", "Повернути звичайні шпалери", "Restore regular wallpaper"),
                pick("Анимация: ", "Анімація: ", "Animation: ") + (s.bool("weather-animation", true) ? on : off),
                pick("Интенсивность: ", "Інтенсивність: ", "Intensity: ") + (WeatherScene.intensity(s.number("weather-intensity", 1)) + 1) + " / 3",
                pick("Магнитная активность NOAA: ", "Магнітна активність NOAA: ", "NOAA geomagnetic activity: ") + (s.bool("weather-magnetic", true) ? on : off),
                pick("Галерея · 720 комбинаций", "Галерея · 720 комбінацій", "Gallery · 720 combinations"),
                pick("Город и прогноз", "Місто та прогноз", "City & forecast"),
                pick("О режиме и источниках", "Про режим і джерела", "About & data sources"),
                pick("Оформление: ", "Оформлення: ", "Style: ") + (s.text("weather-style", "material").equals("photo") ? pick("Фотореализм", "Фотореалізм", "Photorealistic") : "Material"),
                pick("Демонстрация · без погоды", "Демонстрація · без погоди", "Demonstration · offline"),
                WeatherPanels.title()};
        // Eleven icon values, one for each of the eleven rows in names, in the same order.
        new StableDialog(a).icons(0, 26, 12, 3, 19, 0, 19, 19, 0, 12, 15)
                .setTitle(title()).setItems(names, (d, w) -> {
                    // Automatic mode turns the wallpaper on and sets the scene to auto; if no city
                    // is saved in the weather preferences, the city settings open next, because
                    // auto scenes follow that city's forecast.
                    if (w == 0) {
                        s.bool("weather-wallpaper", true, true);
                        s.putText("weather-scene", "auto");
                        a.content.applySettings();
                        if (a.weather.repo.prefs.getString("city", "").isEmpty())
                            a.weather.settings();
                    }
                    // Only the wallpaper flag is cleared; weather-scene keeps its value.
                    if (w == 1) {
                        s.bool("weather-wallpaper", false, true);
                        a.content.applySettings();
                    }
                    if (w == 2) {
                        // The flag is read with its default of true and written back inverted,
                        // then the menu reopens so the row shows the new on/off word.
                        s.bool("weather-animation", !s.bool("weather-animation", true), true);
                        a.content.applySettings();
                        show(a);
                    }
                    if (w == 3) {
                        // The normalized level from WeatherScene.intensity is advanced and wrapped
                        // modulo 3, so 0 becomes 1, 1 becomes 2 and 2 becomes 0; the wrapped value
                        // is stored.
                        int value = (WeatherScene.intensity(s.number("weather-intensity", 1))
                                + 1) % 3;
                        s.number("weather-intensity", value, true);
                        a.content.applySettings();
                        show(a);
                    }
                    if (w == 4) {
                        // Same toggle pattern as animation, also defaulting to true, and the menu
                        // reopens afterwards.
                        s.bool("weather-magnetic", !s.bool("weather-magnetic", true), true);
                        a.content.applySettings();
                        show(a);
                    }
                    // The remaining rows open other dialogs and store nothing here.
                    if (w == 5) gallery(a);
                    if (w == 6) a.weather.settings();
                    if (w == 7) about(a);
                    if (w == 8) styles(a);
                    if (w == 9) demonstration(a);
                    if (w == 10) WeatherPanels.show(a);
                }).show();
    }

    /**
     * Only photo and material are ever stored; any other stored value is shown with the Material
     * row checked.
     */
    static void styles(MainActivity a) {
        String style = a.store.text("weather-style", "material");
        new StableDialog(a).icons(0, 0).setTitle(
                        pick("Оформление погоды", "Оформлення погоди", "Weather style"))
                .setItems(new String[]{(style.equals("photo") ? "" : "✓ ") + "Material",
                        (style.equals("photo") ? "✓ " : "")
                                + pick("Фотореализм · фото и живые эффекты",
                                "Фотореалізм · фото та живі ефекти",
                                "Photorealistic · photos & live effects")}, (d, w) -> {
                    // Row 1 stores photo and row 0 stores material; this menu does not reopen
                    // after the choice.
                    a.store.putText("weather-style", w == 1 ? "photo"
                            : "material");
                    a.content.applySettings();
                }).show();
    }

    /** Offline showcase of scenes that do not reflect a real forecast. */
    static void demonstration(MainActivity a) {
        // The current scene decides which of the two loop rows gets a check mark.
        String scene = a.store.text("weather-scene", "auto");
        String[] names = {
                (scene.equals("tour") ? "✓ " : "") + pick("Показ по кругу · 15 сцен", "Показ по колу · 15 сцен", "Loop · 15 scenes"),
                (scene.equals("tour-all") ? "✓ " : "") + pick("Показ по кругу · 720 сочетаний", "Показ по колу · 720 поєднань", "Loop · 720 combinations"),
                pick("Выбрать сцену вручную", "Обрати сцену вручну", "Choose a scene"),
                pick("Смена сцен: ", "Зміна сцен: ", "Scene interval: ")
                        + (WeatherDemo.intervalMillis(a.store.number("weather-demo-seconds", 30)) / 1_000L)
                        + pick(" с", " с", " s"),
                pick("Оформление · Material / Фотореализм", "Оформлення · Material / Фотореалізм", "Style · Material / Photorealistic"),
                pick("Вернуться к реальной погоде", "Повернутися до реальної погоди", "Return to actual weather")};
        new StableDialog(a).icons(12, 12, 0, 12, 0, 26)
                .setTitle(pick("Демонстрация · без прогноза", "Демонстрація · без прогнозу", "Demonstration · not a forecast"))
                .setItems(names, (d, w) -> {
                    // Both loop rows turn the wallpaper on; row 0 stores tour and row 1 stores
                    // tour-all.
                    if (w == 0 || w == 1) {
                        a.store.bool("weather-wallpaper", true, true);
                        a.store.putText("weather-scene", w == 0 ? "tour" : "tour-all");
                        a.content.applySettings();
                    }
                    if (w == 2) gallery(a);
                    if (w == 3) {
                        // The interval is read back through intervalMillis and then cycled 15 to
                        // 30, 30 to 60 and 60 to 15; any other result also goes to 15; the menu
                        // then reopens with the new value.
                        int seconds = (int) (WeatherDemo.intervalMillis(
                                a.store.number("weather-demo-seconds", 30)) / 1_000L);
                        a.store.number("weather-demo-seconds",
                                seconds == 15 ? 30 : seconds == 30 ? 60 : 15, true);
                        a.content.applySettings();
                        demonstration(a);
                    }
                    if (w == 4) styles(a);
                    // Same steps as the automatic row in the main menu, including opening city
                    // settings when no city is saved.
                    if (w == 5) {
                        a.store.bool("weather-wallpaper", true, true);
                        a.store.putText("weather-scene", "auto");
                        a.content.applySettings();
                        if (a.weather.repo.prefs.getString("city", "").isEmpty())
                            a.weather.settings();
                    }
                }).show();
    }

    static void gallery(MainActivity a) {
        // Eighteen rows: 15 scene kinds, then phase, palette and the return row at indexes 15 to
        // 17.
        String[] names = new String[18];
        for (int i = 0; i < 15; i++) names[i] = name(WeatherScene.KINDS[i]);
        String[] phases = {pick("Рассвет", "Світанок", "Dawn"), pick("День", "День", "Day"),
                pick("Закат", "Захід сонця", "Dusk"), pick("Ночь", "Ніч", "Night")};
        names[15] = pick("Время суток: ", "Час доби: ", "Time of day: ")
                + phases[Math.floorMod(a.store.number("weather-phase", 1), 4)];
        String[] seasons = {pick("Зима", "Зима", "Winter"), pick("Весна", "Весна", "Spring"),
                pick("Лето", "Літо", "Summer"), pick("Осень", "Осінь", "Autumn")};
        names[16] = pick("Палитра: ", "Палітра: ", "Palette: ")
                + seasons[Math.floorMod(a.store.number("weather-season", 0), 4)];
        names[17] = pick("Вернуться к реальной погоде", "Повернутися до реальної погоди", "Return to actual weather");
        new StableDialog(a).icons(0)
                .setTitle(pick("Галерея · демонстрация, не прогноз",
                        "Галерея · демонстрація, не прогноз",
                        "Gallery · demonstration, not a forecast"))
                .setItems(names, (d, w) -> {
                    // Choosing a kind turns the wallpaper on and pins that kind, so the scene
                    // stops following the forecast.
                    if (w < 15) { a.store.bool("weather-wallpaper", true, true);
                        a.store.putText("weather-scene", WeatherScene.KINDS[w]); }
                    // Phase and palette advance from the raw stored value modulo 4; for example 3
                    // becomes 0, moving Night to Dawn.
                    if (w == 15) a.store.number("weather-phase", (a.store.number("weather-phase", 1) + 1) % 4, true);
                    if (w == 16) a.store.number("weather-season", (a.store.number("weather-season", 0) + 1) % 4, true);
                    if (w == 17) { a.store.bool("weather-wallpaper", true, true);
                        a.store.putText("weather-scene", "auto"); }
                    // Runs for every row, so each change reaches the backdrop before any reopen.
                    a.content.applySettings();
                    // Only the two cycling rows reopen the gallery, so their labels refresh;
                    // picking a kind or returning closes it.
                    if (w == 15 || w == 16) gallery(a);
                }).show();
    }

    private static void about(MainActivity a) {
        // The data can be null; then the status falls back to the no-recent-data text.
        SpaceWeatherData data = a.content.weatherBackdrop.space.data;
        // Kp and time are shown only when data.current is true for the present time; Locale.US
        // makes the decimal separator a dot in every language, and Instant prints as ISO-8601 in
        // UTC.
        String status = data != null && data.current(System.currentTimeMillis())
                ? String.format(java.util.Locale.US, "Kp %.2f · %s UTC", data.kp, java.time.Instant.ofEpochMilli(data.time))
                : pick("NOAA: нет свежих данных", "NOAA: немає свіжих даних", "NOAA: no recent data");
        // The localized explanation comes first, then the NOAA status line, then attribution lines
        // that stay in English in every language.
        new StableDialog(a).setTitle(title()).setMessage(pick(
                "Автоматический фон следует прогнозу выбранного города MET Norway и его часовому поясу. При отсутствии данных — нейтральный фон. Галерея показывает художественные сцены, а не текущую погоду. Сияние при Kp ≥ 5 — декоративное обозначение глобальной магнитной активности, не прогноз местного северного сияния. Град, пыль и метеоры доступны только в галерее. Это не система предупреждения об опасной погоде. В обоих стилях освещённая часть Луны соответствует текущей дате и времени. Положение небесных тел художественное. Облачность учитывает прогноз. Анимация останавливается вне Home и при отключении анимаций интерфейса.",
                "Автоматичний фон відповідає прогнозу обраного міста MET Norway та його часовому поясу. Без даних — нейтральний фон. Галерея показує художні сцени, а не поточну погоду. Сяйво за Kp ≥ 5 — декоративне позначення глобальної магнітної активності, не прогноз місцевого північного сяйва. Град, пил і метеори доступні лише в галереї. Це не система попередження про небезпечну погоду. В обох стилях освітлена частина Місяця відповідає поточній даті й часу. Положення небесних тіл художнє. Хмарність враховує прогноз. Анімація зупиняється поза Home та за вимкнених анімацій інтерфейсу.",
                "Automatic scenes follow the selected city’s MET Norway forecast and time zone. Missing data gives a neutral sky. The gallery shows artistic scenes, not current weather. Glow at Kp ≥ 5 illustrates global geomagnetic activity, not local aurora visibility. Hail, dust and meteors are gallery-only. This is not a severe-weather warning system. Both styles show the illuminated portion of the Moon for the current date and time. The positions of celestial objects are artistic. Cloud cover follows the forecast. Animation stops outside Home and when interface animations are disabled."
        ) + "\n\n" + status + "\nMET Norway · CC BY 4.0 · https://api.met.no"
                + "\nNOAA SWPC · https://www.swpc.noaa.gov")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
