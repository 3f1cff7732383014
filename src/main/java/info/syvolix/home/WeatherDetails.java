/*
 * Builds the localized text and status colour for the weather and geomagnetic panels out of
 * weather, moon-phase and space-weather data. Each string is assembled from Russian, Ukrainian and
 * English variants through `l`, and numbers go through `n`, so one decimal place follows the
 * device locale. Missing or non-finite values turn into the shared "unavailable" text instead of
 * being formatted. The magnetic helpers treat null data as unavailable and check `current(time)`
 * so stale readings are reported separately from live ones.
 */
package info.syvolix.home;

import android.text.format.DateFormat;

import java.util.Locale;

final class WeatherDetails {
    /**
     * Picks one of the three language variants by delegating to the backdrop settings helper, so
     * every string here follows the same language choice.
     */
    private static String l(String ru, String uk, String en) { return WeatherBackdropSettings.l(ru, uk, en); }
    /**
     * Uses the default locale, so 3.25 may render as "3.3" or "3,3" depending on the device.
     */
    private static String n(double value) { return String.format(Locale.getDefault(), "%.1f", value); }
    private static String none() { return l("Нет данных", "Немає даних", "Unavailable"); }

    static String wind(WeatherState s) {
        String value = l("Ветер: ", "Вітер: ", "Wind: ") + n(s.wind) + l(" м/с", " м/с", " m/s");
        if (Double.isFinite(s.windDirection)) {
            String[] dirs = l("С,СВ,В,ЮВ,Ю,ЮЗ,З,СЗ", "Пн,ПнСх,Сх,ПдСх,Пд,ПдЗх,Зх,ПнЗх",
                    "N,NE,E,SE,S,SW,W,NW").split(",");
            // Splits the circle into eight 45° sectors: 100° gives 2.22, which rounds to 2 (E);
            // 350° gives 7.78, which rounds to 8, and % 8 wraps it back to 0 (N).
            value += " · " + dirs[(int) Math.round(s.windDirection / 45) % 8];
        }
        // Gusts are optional; a NaN gust leaves the text with only speed and direction.
        if (Double.isFinite(s.windGust)) {
            value += " · " + l("порывы до ", "пориви до ", "gusts up to ") + n(s.windGust)
                    + l(" м/с", " м/с", " m/s");
        }
        return value;
    }

    private static String period(int hours) {
        return " (" + l("за ", "за ", "over ") + hours
                + l(" ч)", " год)", " h)");
    }

    static String precipitation(WeatherState s) {
        // Each line falls back to "unavailable" on its own, so a known amount can appear beside an
        // unknown probability.
        String amount = Double.isFinite(s.precipitation)
                ? n(s.precipitation) + l(" мм", " мм", " mm") + period(s.precipitationHours)
                : none();
        String probability = Double.isFinite(s.precipitationProbability)
                ? Math.round(s.precipitationProbability) + "%" + period(s.probabilityHours)
                : none();
        return l("Осадки: ", "Опади: ", "Precipitation: ") + amount + "\n"
                + l("Вероятность осадков: ", "Імовірність опадів: ", "Precipitation probability: ")
                + probability;
    }

    static String lunarName(LunarPhase p) {
        switch (p.stage) {
            case NEW: return l("Новолуние", "Молодик", "New moon");
            case WAXING_CRESCENT: return l("Растущий серп", "Зростаючий серп", "Waxing crescent");
            case FIRST_QUARTER: return l("Первая четверть", "Перша чверть", "First quarter");
            case WAXING_GIBBOUS: return l("Растущая Луна", "Зростаючий Місяць", "Waxing gibbous");
            case FULL: return l("Полнолуние", "Повня", "Full moon");
            case WANING_GIBBOUS: return l("Убывающая Луна", "Спадний Місяць", "Waning gibbous");
            case LAST_QUARTER: return l("Последняя четверть", "Остання чверть", "Last quarter");
            // Besides the waning crescent, the default also catches any other stage value.
            default: return l("Убывающий серп", "Спадний серп", "Waning crescent");
        }
    }

    static String lunarSummary(long time) {
        LunarPhase p = LunarPhase.at(time);
        // `illuminated` is a fraction; 0.456 becomes 46 after scaling and rounding.
        long percent = Math.round(p.illuminated * 100);
        return l("Фаза Луны: ", "Фаза Місяця: ", "Moon phase: ") + lunarName(p) + " · "
                + l("освещено " + percent + "%", "освітлено " + percent + "%", percent + "% illuminated");
    }

    static String magneticLevel(SpaceWeatherData data) {
        if (data == null) return none();
        int g = SpaceWeatherData.stormLevel(data.kp);
        // Below storm level, Kp under 4 counts as quiet and anything higher as elevated but not a
        // storm.
        if (g == 0) {
            if (data.kp < 4) return l("Спокойно", "Спокійно", "Quiet");
            return l("Повышенная активность", "Підвищена активність", "Elevated activity");
        }
        // Index 0 is an empty placeholder, so the storm level `g` can index the names directly;
        // the g == 0 case has already returned.
        String[] ru = {"", "Слабая буря", "Умеренная буря", "Сильная буря", "Очень сильная буря", "Экстремальная буря"};
        String[] uk = {"", "Слабка буря", "Помірна буря", "Сильна буря", "Дуже сильна буря", "Екстремальна буря"};
        String[] en = {"", "Minor storm", "Moderate storm", "Strong storm", "Severe storm", "Extreme storm"};
        return "G" + g + " · " + l(ru[g], uk[g], en[g]);
    }

    static String magneticTitle(SpaceWeatherData data, long time) {
        return l("Магнитная активность", "Магнітна активність", "Geomagnetic activity") + ": "
                + (data == null ? none() : !data.current(time)
                ? l("данные устарели", "дані застаріли", "stale data") : magneticLevel(data));
    }

    static String magneticValues(SpaceWeatherData data) {
        return data == null ? "NOAA · " + none()
                : "Kp " + n(data.kp) + " / 9 · NOAA · "
                + DateFormat.format("dd.MM HH:mm", data.time);
    }

    static String magneticExplanation() {
        return l("Kp — глобальный индекс за 3 часа. G1–G5 — уровни магнитной бури. Сияние на шпалерах — визуализация активности, а не прогноз видимости в вашем городе.",
                "Kp — глобальний індекс за 3 години. G1–G5 — рівні магнітної бурі. Сяйво на шпалерах — візуалізація активності, а не прогноз видимості у вашому місті.",
                "Kp is a global 3-hour index. G1–G5 are geomagnetic storm levels. Wallpaper aurora illustrates activity, not visibility at your location.");
    }

    static int magneticColor(SpaceWeatherData data, long time) {
        // Grey when there is no data or it is stale; otherwise Kp 7 and up gets the warmest tint,
        // 5 to under 7 the middle one, and lower values the cool one. For example, Kp 6 fails the
        // first test and gets the middle colour.
        return data == null || !data.current(time) ? 0xffb6c2cf
                : data.kp >= 7 ? 0xffffad80 : data.kp >= 5 ? 0xffffda85 : 0xff80e3dc;
    }
}
