/*
 * Turns a JSON forecast's properties.timeseries into current conditions and a per-day summary.
 * `parse` picks the latest entry not after now, or entry 0 if all are later. It reads that entry's
 * instant details, fills precipitation from the shortest next_N_hours window that has it, and
 * derives a felt temperature and symbol. It then groups every entry from today through six days
 * ahead, in the given zone, into `Day` records with lows, highs and a near-noon symbol. NaN fields
 * mean the value was absent or out of range.
 */
package info.syvolix.home;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeatherState {
    /**
     * Low and high start at the first reading. A `distanceFromNoon` of 100 exceeds any real hour
     * distance (at most 12), so the first known symbol always replaces "unknown".
     */
    static final class Day { final LocalDate date; double low, high; String symbol="unknown"; int distanceFromNoon=100; Day(LocalDate date,double value){this.date=date; low=high=value;} }
    double temperature;
    double feels;
    double cloudPercent = Double.NaN;
    double wind;
    double windDirection = Double.NaN;
    double windGust = Double.NaN;
    double precipitation = Double.NaN;
    double precipitationProbability = Double.NaN;
    int precipitationHours;
    int probabilityHours;
    String symbol;
    final List<String> days = new ArrayList<>();
    final List<Day> forecast = new ArrayList<>();

    /**
     * Tries the 1-, 6- and 12-hour summaries in that order and returns the first symbol_code
     * found.
     */
    static String symbol(JSONObject data) {
        for (String interval : new String[]{"next_1_hours","next_6_hours","next_12_hours"}) {
            JSONObject block=data.optJSONObject(interval); JSONObject summary=block==null?null:block.optJSONObject("summary");
            if (summary!=null && summary.has("symbol_code")) return summary.optString("symbol_code","unknown");
        }
        return "unknown";
    }

    static WeatherState parse(String body, String zoneName, boolean fahrenheit, long nowMillis) throws Exception {
        JSONArray series = new JSONObject(body).getJSONObject("properties").getJSONArray("timeseries");
        if (series.length()==0) throw new IllegalArgumentException("Empty forecast");
        int current=0;
        // The loop relies on ascending times and stops at the first future entry; for entries at
        // 10:00, 11:00 and 12:00 with now 11:30, `current`=1.
        for (int i=0;i<series.length();i++) if (Instant.parse(series.getJSONObject(i).getString("time")).toEpochMilli()<=nowMillis) current=i; else break;
        JSONObject point=series.getJSONObject(current).getJSONObject("data");
        JSONObject details=point.getJSONObject("instant").getJSONObject("details");
        WeatherState state=new WeatherState();
        state.temperature=details.getDouble("air_temperature");
        state.wind=details.optDouble("wind_speed",0);
        state.windDirection=bounded(details,"wind_from_direction",0,360);
        state.windGust=bounded(details,"wind_speed_of_gust",0,200);
        // Takes the first interval (1, then 6, then 12 hours) that reports a valid value.
        for (int hours : new int[]{1,6,12}) {
            JSONObject block=point.optJSONObject("next_" + hours + "_hours");
            JSONObject blockDetails=block==null?null:block.optJSONObject("details");
            if (Double.isNaN(state.precipitation)) {
                state.precipitation=bounded(blockDetails,"precipitation_amount",0,10_000);
                // `precipitationHours` records which window supplied the amount and stays 0 if
                // none did.
                if (Double.isFinite(state.precipitation)) state.precipitationHours=hours;
            }
            if (Double.isNaN(state.precipitationProbability)) {
                state.precipitationProbability=bounded(blockDetails,"probability_of_precipitation",0,100);
                if (Double.isFinite(state.precipitationProbability)) state.probabilityHours=hours;
            }
        }
        state.cloudPercent=details.optDouble("cloud_area_fraction",Double.NaN);
        // A missing humidity counts as 50%; `vapour` is the vapour pressure derived from humidity
        // and temperature.
        double humidity=details.optDouble("relative_humidity",50), vapour=humidity/100*6.105*Math.exp(17.27*state.temperature/(state.temperature+237.7));
        // For 20° at 50% humidity, `vapour`≈11.66, so with wind 2 the felt temperature is
        // 20+3.85−1.4−4≈18.45.
        state.feels=state.temperature+0.33*vapour-0.7*state.wind-4;
        state.symbol=symbol(point);

        // An unknown or malformed zone name falls back to the device zone.
        ZoneId zone; try{zone=ZoneId.of(zoneName);}catch(Exception e){zone=ZoneId.systemDefault();}
        LocalDate today=Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        Map<LocalDate,Day> byDate = new TreeMap<>();
        for(int i=0;i<series.length();i++){
            JSONObject item=series.getJSONObject(i); ZonedDateTime when=Instant.parse(item.getString("time")).atZone(zone); LocalDate date=when.toLocalDate();
            // Keeps only dates from today through today+6 in the chosen zone.
            if(date.isBefore(today)||!date.isBefore(today.plusDays(7))) continue;
            JSONObject data=item.getJSONObject("data"); double value=data.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature");
            // A symbol is taken from the entry whose local hour is closest to 12; on a tie the
            // earlier entry keeps it.
            Day day=byDate.get(date); if(day==null){day=new Day(date,value);byDate.put(date,day);} day.low=Math.min(day.low,value); day.high=Math.max(day.high,value); String code=symbol(data); int distance=Math.abs(when.getHour()-12); if(!code.equals("unknown")&&distance<day.distanceFromNoon){day.symbol=code;day.distanceFromNoon=distance;}
        }
        // The `TreeMap` returns days in date order, so `forecast` and `days` stay aligned and
        // sorted.
        state.forecast.addAll(byDate.values());
        // Each line is the ISO date, three spaces, then low° / high° in the chosen unit.
        for(Day day:state.forecast)state.days.add(day.date+"   "+WeatherPolicy.temperature(day.low,fahrenheit)+"° / "+WeatherPolicy.temperature(day.high,fahrenheit)+"°");
        return state;
    }

    /**
     * Checks run in priority order: thunder, snow, rain, then clear (moon if "night"), and
     * anything else, including null, shows a cloud.
     */
    String icon() { String value=symbol==null?"":symbol; return value.contains("thunder")?"ϟ":value.contains("snow")?"❄":value.contains("rain")?"☂":value.contains("clear")?(value.contains("night")?"☾":"☀"):"☁"; }

    private static double bounded(JSONObject object, String key, double minimum, double maximum) {
        // Returns NaN for a null object, a missing key, a non-finite value, or a value outside the
        // inclusive range.
        double value=object==null?Double.NaN:object.optDouble(key,Double.NaN);
        return Double.isFinite(value)&&value>=minimum&&value<=maximum?value:Double.NaN;
    }
}
