/*
 * Turns a stored transparency percentage into a panel background colour, and offers a two-step
 * dialog for changing it. `color` reads the percentage for a key, defaulting to 25, and converts
 * it to an alpha byte. `show` first asks which panel to change, then offers 0–100% in 25% steps
 * for that panel's key. After a choice it saves the value and redraws the weather panel and the
 * backdrop so the change shows at once.
 */
package info.syvolix.home;

final class WeatherPanels {
    static final String HEADER = "weather-header-transparency";
    static final String MAGNETIC = "weather-magnetic-transparency";

    static int color(HomeStore store, String key, int rgb) {
        // The stored value is clamped to 0–100 so the alpha cannot overflow a byte.
        int clear = Math.max(0, Math.min(100, store.number(key, 25)));
        // Higher transparency gives lower alpha: 25% becomes 75 × 255 / 100 = 191.25, which rounds
        // to 191 (0xBF) and replaces the top byte of `rgb`.
        return (Math.round((100 - clear) * 255f / 100) << 24) | (rgb & 0xffffff);
    }

    static String title() {
        return WeatherBackdropSettings.l("Прозрачность погодных блоков",
                "Прозорість погодних блоків", "Weather panel transparency");
    }

    static void show(MainActivity activity) {
        new StableDialog(activity)
                .icons(10, 3)
                .setTitle(title())
                .setItems(new String[]{WeatherBackdropSettings.l("Виджет погоды", "Віджет погоди", "Weather widget"),
                        WeatherBackdropSettings.l("Магнитная активность", "Магнітна активність", "Geomagnetic activity")},
                        (dialog, which) -> {
                            String key = which == 0 ? HEADER : MAGNETIC;
                            new StableDialog(activity).setTitle(title()).setSingleChoiceItems(
                                    new String[]{"0%", "25%", "50%", "75%", "100%"},
                                    Math.max(0, Math.min(4, activity.store.number(key, 25) / 25)),
                                    (option, selected) -> {
                                        // Stores the option index times 25, so picking "75%" saves
                                        // 75; both panels are then refreshed before the dialog
                                        // closes.
                                        activity.store.number(key, selected * 25, true);
                                        activity.weather.refreshPanel();
                                        activity.content.weatherBackdrop.update();
                                        option.dismiss();
                                    }).setNegativeButton(android.R.string.cancel, null).show();
                        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
