/*
 * Shows a weather header row with a condition icon, temperature, city name with a summary line,
 * and the moon phase, and opens detail and settings dialogs on click. WeatherRepository is created
 * with update as its callback, so each repository change redraws the row. While the details dialog
 * is open, detailsRefresh also refreshes that dialog, and a SpaceWeatherRepository feeds its
 * geomagnetic section until the dialog is dismissed. City search runs on activity.worker and posts
 * its results back through activity.handler. start, stop and close forward to the repository.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

final class WeatherView extends LinearLayout {
    final WeatherRepository repo;
    private final MainActivity activity;
    private final TextView temperature, location, summaryLine, moonLabel;
    private final ImageView symbol, moon;
    /**
     * Index of the current 15-minute window; Long.MIN_VALUE makes the first update always compute
     * the moon. For example, now = 1,800,000 ms gives slot 1800000 / 15 / 60000 = 2.
     */
    private long moonSlot = Long.MIN_VALUE;
    /**
     * Spoken moon summary cached with moonSlot, so the content description can reuse it between
     * slot changes.
     */
    private String moonDescription = "";
    /**
     * Non-null only while a details dialog is showing: details assigns it and the dialog's dismiss
     * listener clears it.
     */
    private Runnable detailsRefresh;
    WeatherView(MainActivity activity) {
        super(activity); this.activity = activity;
        // Blocking descendant focus makes the whole row a single focus target, so focus changes
        // and clicks land on this view.
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setFocusable(true); setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS); setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), 0);
        symbol = new ImageView(activity); addView(symbol, new LayoutParams(Ui.dp(activity, 35), Ui.dp(activity, 35)));
        temperature = Ui.text(activity, "", 22); temperature.setSingleLine(true); temperature.setTextColor(0xff86f1f6);
        LayoutParams temperatureParams = new LayoutParams(-2, -2); temperatureParams.leftMargin = Ui.dp(activity, 3); addView(temperature, temperatureParams);
        LinearLayout texts = new LinearLayout(activity); texts.setOrientation(VERTICAL); texts.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take whatever width remains between the
        // temperature and the moon icon.
        LayoutParams textsParams = new LayoutParams(0, -1, 1f); textsParams.leftMargin = Ui.dp(activity, 8); addView(texts, textsParams);
        // A marquee only scrolls while the view is selected, and the focus listener below toggles
        // that; a repeat limit of -1 keeps it scrolling.
        location = Ui.text(activity, "", 16); location.setSingleLine(true); location.setEllipsize(TextUtils.TruncateAt.MARQUEE); location.setMarqueeRepeatLimit(-1); texts.addView(location, new LayoutParams(-1, -2));
        summaryLine = Ui.text(activity, "", 12); summaryLine.setTextColor(0xffbfced7); summaryLine.setSingleLine(true); summaryLine.setEllipsize(TextUtils.TruncateAt.END); texts.addView(summaryLine, new LayoutParams(-1, -2));
        moon = new ImageView(activity); LayoutParams moonParams = new LayoutParams(Ui.dp(activity, 27), Ui.dp(activity, 27)); moonParams.leftMargin = Ui.dp(activity, 6); addView(moon, moonParams);
        moonLabel = Ui.text(activity, "", 12); moonLabel.setTextColor(0xffe4d4b5); moonLabel.setGravity(Gravity.CENTER_VERTICAL); moonLabel.setPadding(Ui.dp(activity, 5), 0, 0, 0); addView(moonLabel, new LayoutParams(-2, -1));
        // Focus changes redraw the highlighted background and start or stop the city marquee.
        refreshPanel(); setOnFocusChangeListener((v, hasFocus) -> { refreshPanel(); location.setSelected(hasFocus); });
        // The repository is created before the first update() because update reads repo.prefs and
        // repo.state().
        setOnClickListener(v -> details()); repo = new WeatherRepository(activity, this::update); update();
    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Visibility is set before super.onMeasure so this same pass measures the row with or
        // without the moon label, which is shown only at 405dp or wider.
        moonLabel.setVisibility(MeasureSpec.getSize(widthMeasureSpec) >= Ui.dp(activity, 405) ? VISIBLE : GONE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * Background colour comes from WeatherPanels for the HEADER panel, with a focus-dependent
     * default; the border colour is 0 when unfocused.
     */
    void refreshPanel() { setBackground(Ui.bg(WeatherPanels.color(activity.store, WeatherPanels.HEADER, hasFocus() ? 0xff24384a : 0xff1c2a36), hasFocus() ? 0xff66f1ff : 0)); }
    void update() {
        // The backdrop and any open details dialog are refreshed before the visibility check, so
        // they still update while the row is hidden.
        if (activity.content != null) activity.content.weatherBackdrop.update();
        // Copied to a local variable so the null check and the run use the same value.
        Runnable refresh = detailsRefresh; if (refresh != null) refresh.run();
        boolean enabled = repo.prefs.getBoolean("visible", true);
        // When hidden, the method returns here, so the texts and icon keep their old values until
        // the row is shown again.
        if (!enabled) { setVisibility(GONE); return; }
        setVisibility(VISIBLE); WeatherState state = repo.state(); symbol.setImageDrawable(new WeatherIcon(state == null ? "unknown" : state.symbol));
        // An empty "name" preference shows a prompt in place of the city.
        String city = repo.prefs.getString("name", ""), name = city.isEmpty() ? localize("Выбрать город", "Обрати місто", "Choose city") : city;
        String line;
        String temperatureText;
        // Three cases: with no city, a generic title and no temperature; with no state, a
        // no-forecast notice; otherwise the temperature in the chosen unit plus either a stale
        // notice or feels-like and wind.
        if (city.isEmpty()) { temperatureText = ""; line = localize("Погода", "Погода", "Weather"); }
        else if (state == null) { temperatureText = ""; line = localize("Нет данных", "Немає даних", "No forecast"); }
        else { boolean fahrenheit = repo.prefs.getBoolean("fahrenheit", false); temperatureText = WeatherPolicy.temperature(state.temperature, fahrenheit) + (fahrenheit ? "°F" : "°C"); line = WeatherPolicy.stale(System.currentTimeMillis(), repo.fetched) ? localize("Данные устарели", "Дані застаріли", "Outdated forecast") : localize("Ощущается ", "Відчувається ", "Feels like ") + WeatherPolicy.temperature(state.feels, fahrenheit) + "°   ·   " + WeatherDetails.wind(state); }
        temperature.setText(temperatureText); temperature.setVisibility(temperatureText.isEmpty() ? GONE : VISIBLE);
        // The moon icon, label and description are rebuilt only when the 15-minute slot changes;
        // the label shows the phase name and the illuminated fraction as a rounded percent, e.g.
        // 0.437 becomes 44%.
        location.setText(name); summaryLine.setText(line); long now = System.currentTimeMillis(), slot = now / 15 / 60000; if (slot != moonSlot) { moonSlot = slot; LunarPhase phase = LunarPhase.at(now); moon.setImageDrawable(new MoonIcon(phase)); moonLabel.setText(WeatherDetails.lunarName(phase) + "\n" + Math.round(phase.illuminated * 100.0) + "%"); moonDescription = WeatherDetails.lunarSummary(now); }
        setContentDescription(localize("Погода", "Погода", "Weather") + ": " + name + " " + temperatureText + ". " + line + ". " + moonDescription);
    }
    void details() {
        // This check reads the "city" preference, while the header reads "name"; with no "city"
        // set, the settings list opens instead of the details.
        if (repo.prefs.getString("city", "").isEmpty()) { settings(); return; }
        WeatherState state = repo.state(); LinearLayout body = new LinearLayout(activity); body.setOrientation(VERTICAL); body.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 8), Ui.dp(activity, 18), Ui.dp(activity, 8));
        TextView summary = Ui.text(activity, "", 14); summary.setTag("weather-details-summary"); body.addView(summary);
        TextView moonDetails = Ui.text(activity, "", 14); moonDetails.setTag("weather-details-moon"); moonDetails.setPadding(0, Ui.dp(activity, 8), 0, 0); body.addView(moonDetails);
        TextView magneticDetails = Ui.text(activity, "", 14); magneticDetails.setTag("weather-details-magnetic"); magneticDetails.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 8)); body.addView(magneticDetails);
        SpaceWeatherRepository[] magneticHolder = new SpaceWeatherRepository[1];
        Runnable renderMagnetic = () -> {
            SpaceWeatherData data = magneticHolder[0].data;
            long now = System.currentTimeMillis();
            magneticDetails.setText(WeatherDetails.magneticTitle(data, now) + "\n" + WeatherDetails.magneticValues(data) + "\n" + WeatherDetails.magneticExplanation());
            magneticDetails.setTextColor(WeatherDetails.magneticColor(data, now));
        };
        magneticHolder[0] = new SpaceWeatherRepository(activity, renderMagnetic);
        (detailsRefresh = () -> { long now = System.currentTimeMillis(); moonDetails.setText(WeatherDetails.lunarSummary(now)); MoonIcon icon = new MoonIcon(LunarPhase.at(now)); icon.setBounds(0, 0, Ui.dp(activity, 24), Ui.dp(activity, 24)); moonDetails.setCompoundDrawables(icon, null, null, null); moonDetails.setCompoundDrawablePadding(Ui.dp(activity, 6)); WeatherState current = repo.state(); if (current == null) summary.setText(localize("Нет свежих данных. Проверьте подключение.", "Немає свіжих даних. Перевірте з’єднання.", "No recent weather. Check the connection.")); else { boolean fahrenheit = repo.prefs.getBoolean("fahrenheit", false); summary.setText(current.icon() + " " + WeatherPolicy.temperature(current.temperature, fahrenheit) + "°" + (fahrenheit ? "F" : "C") + " · " + localize("Ощущается: ", "Відчувається: ", "Feels like: ") + WeatherPolicy.temperature(current.feels, fahrenheit) + "°\n" + WeatherDetails.wind(current) + "\n" + WeatherDetails.precipitation(current) + "\n" + localize("Обновлено: ", "Оновлено: ", "Updated: ") + DateFormat.format("dd.MM HH:mm", repo.fetched) + (WeatherPolicy.stale(System.currentTimeMillis(), repo.fetched) ? " · " + localize("Данные устарели", "Дані застаріли", "Data is stale") : "")); } }).run();
        // Renders any data already held, then activates the space-weather repository so later data
        // arrives through renderMagnetic.
        renderMagnetic.run(); magneticHolder[0].setActive(true);
        // The weekly cards use the state captured when the dialog opened; detailsRefresh does not
        // rebuild them.
        if (state != null) {
            TextView weekLabel = Ui.text(activity, localize("Прогноз на неделю", "Прогноз на тиждень", "7-day forecast"), 18); weekLabel.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 10)); body.addView(weekLabel);
            LinearLayout week = new LinearLayout(activity); week.setTag("weather-week"); body.addView(week); boolean fahrenheit = repo.prefs.getBoolean("fahrenheit", false); DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("EEE\ndd.MM", Locale.getDefault());
            for (WeatherState.Day day : state.forecast) {
                // Card padding and margins are raw pixels, not dp, unlike the rest of the layout.
                LinearLayout card = new LinearLayout(activity); card.setOrientation(VERTICAL); card.setGravity(Gravity.CENTER); card.setBackground(Ui.bg(0xff26313e, 0)); card.setPadding(4, 10, 4, 10); LayoutParams params = new LayoutParams(0, -2, 1); params.setMargins(3, 0, 3, 0); week.addView(card, params);
                TextView dayText = Ui.text(activity, dayFormat.format(day.date), 14); dayText.setGravity(Gravity.CENTER); card.addView(dayText);
                ImageView weatherIcon = new ImageView(activity); weatherIcon.setImageDrawable(new WeatherIcon(day.symbol)); card.addView(weatherIcon, new LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
                TextView temperatures = Ui.text(activity, WeatherPolicy.temperature(day.low, fahrenheit) + "° / " + WeatherPolicy.temperature(day.high, fahrenheit) + "°", 14); temperatures.setGravity(Gravity.CENTER); card.addView(temperatures);
            }
        }
        TextView attribution = Ui.text(activity, "Weather: MET Norway · CC BY 4.0\nhttps://api.met.no · https://creativecommons.org/licenses/by/4.0/\nCity data: GeoNames · CC BY 4.0 · https://www.geonames.org\nDaily ranges and feels-like values computed by SYVOLIX Home.\nSpace weather: NOAA SWPC · https://www.spaceweather.gov/products/planetary-k-index", 10); attribution.setPadding(0, Ui.dp(activity, 14), 0, 0); body.addView(attribution);
        // Scroll height is the smaller of 430dp and 70% of screen height; on a 1000 px tall screen
        // that cap is 700 px.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(body); LinearLayout dialogRoot = new LinearLayout(activity); dialogRoot.addView(scroll, new LayoutParams(-1, Math.min(Ui.dp(activity, 430), (int) (activity.getResources().getDisplayMetrics().heightPixels * .70f))));
        AlertDialog dialog = new StableDialog(activity).setTitle(repo.prefs.getString("name", "Weather")).setView(dialogRoot).setPositiveButton(android.R.string.ok, null).setNeutralButton(localize("Настроить", "Налаштувати", "Configure"), (d, w) -> settings()).show();
        // Dismissing the dialog stops update() from writing into its views and closes the
        // space-weather repository.
        dialog.setOnDismissListener(d -> { detailsRefresh = null; magneticHolder[0].close(); });
        // Width is the smaller of 780dp and 94% of screen width. The refresh is requested after
        // the dialog is shown, so its result reaches the dialog through update and detailsRefresh.
        dialog.getWindow().setLayout(Math.min(Ui.dp(activity, 780), (int) (activity.getResources().getDisplayMetrics().widthPixels * .94f)), -2); repo.refresh();
    }
    void settings() {
        // Item order defines the indices 0–4 handled in the listener: city, unit toggle,
        // visibility toggle, data source, panels.
        new StableDialog(activity).icons(18, 10, 21, 19, 15).setTitle(localize("Погода", "Погода", "Weather")).setItems(new String[]{localize("Выбрать город", "Обрати місто", "Choose city"), repo.prefs.getBoolean("fahrenheit", false) ? "°F → °C" : "°C → °F", repo.prefs.getBoolean("visible", true) ? localize("Скрыть погоду", "Приховати погоду", "Hide weather") : localize("Показать погоду", "Показати погоду", "Show weather"), localize("Источник данных", "Джерело даних", "Data source"), WeatherPanels.title()}, (dialog, which) -> {
            // The panels entry returns before the update and refresh that the other entries
            // trigger.
            if (which == 4) { WeatherPanels.show(activity); return; }
            if (which == 0) chooseCity(); if (which == 1) repo.prefs.edit().putBoolean("fahrenheit", !repo.prefs.getBoolean("fahrenheit", false)).apply(); if (which == 2) repo.prefs.edit().putBoolean("visible", !repo.prefs.getBoolean("visible", true)).apply();
            if (which == 3) new StableDialog(activity).setMessage("Weather: MET Norway · CC BY 4.0\nhttps://api.met.no · https://creativecommons.org/licenses/by/4.0/\nCity data: GeoNames · CC BY 4.0 · https://www.geonames.org\nDaily ranges and feels-like values computed by SYVOLIX Home.\n\n" + localize("Запрос прогноза передаёт MET Norway координаты выбранного города и IP. Поиск города выполняется на устройстве.", "Запит прогнозу передає MET Norway координати обраного міста та IP. Пошук міста виконується на пристрої.", "Forecast requests send the selected city coordinates and IP to MET Norway. City search runs locally.")).setPositiveButton(android.R.string.ok, null).show();
            // Runs after every other choice, including choose-city, which at this point has only
            // opened its input dialog.
            update(); repo.refresh();
        }).show();
    }
    private void chooseCity() {
        EditText input = new EditText(activity); input.setSingleLine(true); input.setHint(localize("Город, минимум 2 символа", "Місто, мінімум 2 символи", "City, at least 2 characters"));
        new StableDialog(activity).setTitle(localize("Выбор города", "Вибір міста", "Choose city")).setView(input).setPositiveButton(localize("Найти", "Знайти", "Search"), (d, w) -> {
            // The search runs on the worker thread; the query is read before the task is
            // submitted.
            String query = input.getText().toString(); activity.worker.execute(() -> { try { List<CityCatalog.City> results = CityCatalog.search(activity, query);
                // The isDestroyed guard stops dialogs or toasts from being shown for a destroyed
                // activity. Labels are "name · country", and the chosen index maps back to the
                // same results list for repo.select.
                activity.handler.post(() -> { if (activity.isDestroyed()) return; if (results.isEmpty()) Toast.makeText(activity, localize("Город не найден. Попробуйте другое написание.", "Місто не знайдено. Спробуйте інше написання.", "City not found. Try another spelling."), Toast.LENGTH_LONG).show(); else { String[] labels = new String[results.size()]; for (int i = 0; i < labels.length; i++) labels[i] = results.get(i).name + " · " + results.get(i).country; new StableDialog(activity).icons(10).setTitle(localize("Выберите город", "Оберіть місто", "Select city")).setItems(labels, (dlg, index) -> repo.select(results.get(index))  ).show(); } }); }
            catch (Exception e) { activity.handler.post(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show()); } }); }).setNegativeButton(android.R.string.cancel, null).show();
    }
    /**
     * Chooses by language code only: "ru" and "uk" get their own text, and every other language
     * gets English.
     */
    private String localize(String ru, String uk, String en) { String language = Locale.getDefault().getLanguage(); return language.equals("ru") ? ru : language.equals("uk") ? uk : en; }
    /**
     * start triggers an immediate update after starting the repository, so the row reflects stored
     * state without waiting for a callback.
     */
    void start() { repo.start(); update(); } void stop() { repo.stop(); } void close() { repo.close(); }
}
