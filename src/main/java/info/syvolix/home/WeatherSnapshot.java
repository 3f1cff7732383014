/*
 * Keeps a parsed `WeatherState` together with the exact inputs and the minute it was parsed.
 * `sameInput` compares body, zone and unit. `current` also requires the same epoch minute, so
 * callers reparse when time-dependent output may have changed.
 */
package info.syvolix.home;

final class WeatherSnapshot {
    final WeatherState state;
    private final String body, zone;
    private final boolean fahrenheit;
    private final long minute;
    /**
     * `floorDiv` buckets times by whole minutes and also rounds negative times down.
     */
    private WeatherSnapshot(String body, String zone, boolean fahrenheit, long now, WeatherState state) { this.body=body; this.zone=zone; this.fahrenheit=fahrenheit; minute=Math.floorDiv(now,60_000); this.state=state; }
    static WeatherSnapshot parse(String body, String zone, boolean fahrenheit, long now) throws Exception { return new WeatherSnapshot(body,zone,fahrenheit,now,WeatherState.parse(body,zone,fahrenheit,now)); }
    boolean sameInput(String body, String zone, boolean fahrenheit) { return this.body.equals(body)&&this.zone.equals(zone)&&this.fahrenheit==fahrenheit; }
    boolean current(String body, String zone, boolean fahrenheit, long now) { return minute==Math.floorDiv(now,60_000)&&sameInput(body,zone,fahrenheit); }
}
