/*
 * Keeps the chosen city's forecast in memory, backed by a per-city JSON cache file and by
 * SharedPreferences. Cache reads, parsing and network fetches run one at a time on a single worker
 * thread, and their results are posted back to the main thread, where all fields change. Each task
 * captures the generation token from the policy, and a result whose generation the policy no
 * longer accepts is dropped. The "next" preference holds the wall-clock time of the next check. A
 * tick polls while the repository is visible and the screen is on, and screen and network events
 * call recover. Call start when shown and stop when hidden; after close every entry point does
 * nothing.
 */
package info.syvolix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class WeatherRepository {
    /**
     * validator is the cached "modified" value, or empty when none is usable; a response marked
     * unchanged makes refresh reuse the cached body.
     */
    interface Source {
        WeatherProvider.Response fetch(double latitude, double longitude, String validator) throws Exception;
    }

    final SharedPreferences prefs;
    /**
     * body is the raw forecast text and is empty when there is no usable data; error holds the
     * last fetch failure message and is cleared by a successful fetch.
     */
    String body = "", error = "";
    /**
     * Wall-clock millis of the fetch that produced body; 0 when nothing is loaded.
     */
    long fetched;
    private long providerExpires;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Source source;
    private final WeatherPolicy policy = new WeatherPolicy();
    private final boolean saverConsumer;
    /**
     * Generation from policy.select, renewed on each city selection and captured by every
     * background task.
     */
    private long token;
    private WeatherSnapshot snapshot;
    /**
     * loading blocks refresh until the cache read posts, parsing allows one snapshot parse at a
     * time, busy marks a fetch in flight, and observing tracks receiver registration.
     */
    private boolean loading, parsing, busy, observing, visible, closed;
    private ConnectivityManager connectivity;
    private Runnable listener;
    /**
     * The negative start makes the first 5 s gate in recover pass, e.g. elapsedRealtime 0 minus
     * -10_000 gives 10_000 >= 5_000.
     */
    private long lastAttemptElapsed = -10_000;
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context value, Intent intent) {
            // Screen on resumes checking at once; screen off cancels the pending tick.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) { recover(); scheduleTick(); }
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) main.removeCallbacks(tick);
        }
    };
    private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network ignored, NetworkCapabilities capabilities) {
            // Only a validated network triggers recovery, posted so that state is touched only on
            // the main thread.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) main.post(WeatherRepository.this::recover);
        }
    };
    /**
     * Stops rescheduling itself while hidden, closed or with the screen off, so start or screen-on
     * must restart it.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (closed || !visible || !interactive()) return;
        refresh(); changed(); scheduleTick(); } };
    WeatherRepository(Context context, Runnable listener) { this(context, listener, false); }
    WeatherRepository(Context context, Runnable listener, boolean saverConsumer) {
        this(context, listener, (latitude, longitude, validator) -> new WeatherProvider().fetch(latitude, longitude,
                validator), saverConsumer);
    }

    WeatherRepository(Context context, Runnable listener, Source source) {
        this(context, listener, source, false);
    }

    WeatherRepository(Context context, Runnable listener, Source source, boolean saverConsumer) {
        // The application context is kept because it is used for files, receivers and system
        // services long after construction.
        this.context = context.getApplicationContext(); this.listener = listener; this.source = source;
        this.saverConsumer = saverConsumer;
        prefs = context.getSharedPreferences("home-weather", Context.MODE_PRIVATE);
        // Restores the stored city's generation and starts the cache read immediately.
        token = policy.select(prefs.getString("city", ""));
        loadCache();
    }

    private File file(String city) {
        // Only the digits of the city id go into the name, e.g. "c-1234" gives weather-1234.json.
        return new File(context.getFilesDir(), "weather-" + city.replaceAll("[^0-9]", "") + ".json");
    }

    // Cache files larger than 2 MiB are rejected.
    private JSONObject read(String city) throws Exception {
        // AtomicFile reads whatever was last committed by finishWrite in write.
        try (InputStream input = new AtomicFile(file(city)).openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) {
                // The size is checked before appending, so the 2 MiB cap (2 × 1024 × 1024 bytes)
                // is never exceeded in memory.
                if (output.size() + count > 2_097_152) throw new IOException("Oversized weather cache");
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Writes the body along with its fetch time, next check, validator and provider expiry.
     * AtomicFile makes readers see either the old or the new file, failWrite drops a partial
     * write, and the rethrow lets refresh record a failure.
     */
    private void write(String city, String value, long fetchedAt, long next, String modified, long expires) throws Exception {
        JSONObject stored = new JSONObject();
        // refresh reuses the stored validator only when this format tag matches.
        stored.put("body", value); stored.put("format", "complete-v1"); stored.put("fetched", fetchedAt);
        stored.put("next", next); stored.put("modified", modified); stored.put("expires", expires);
        AtomicFile target = new AtomicFile(file(city)); FileOutputStream output = null;
        try { output = target.startWrite(); output.write(stored.toString().getBytes(StandardCharsets.UTF_8)); target.finishWrite(output); }
        catch (Exception exception) { if (output != null) target.failWrite(output); throw exception; }
    }

    /**
     * Persists the city, with coordinates as strings that refresh parses back, and resets "next"
     * to 0.
     */
    void select(CityCatalog.City value) {
        if (closed) return;
        prefs.edit().putString("city", value.id).putString("name", value.name).putString("zone", value.zone)
                .putString("lat", Double.toString(value.lat)).putString("lon", Double.toString(value.lon))
                .putLong("next", 0).putBoolean("visible", true).apply();
        // A new token makes results still in flight for the previous city be discarded; clearing
        // the fields makes state return null until the cache or a fetch fills them.
        token = policy.select(value.id); body = ""; snapshot = null; fetched = 0; providerExpires = 0; error = "";
        loadCache(); changed();
    }
    /**
     * Zone and unit preferences are read on the calling thread before the worker runs.
     */
    private void loadCache() { String city = prefs.getString("city", ""), zone = prefs.getString("zone", "UTC"); boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        // loading stays set until the result posts, so refresh cannot fetch while the cache is
        // still being read.
        if (city.isEmpty()) return; long generation = token; loading = true; worker.execute(() -> {
            JSONObject stored = null; WeatherSnapshot parsed = null;
        try { JSONObject cached = read(city); parsed = WeatherSnapshot.parse(cached.getString("body"), zone, fahrenheit, System.currentTimeMillis());
            // The cache is kept only if its fetch time is still current by policy; a missing,
            // oversized or unparsable file leaves stored null.
            if (WeatherPolicy.current(System.currentTimeMillis(), cached.getLong("fetched"))) stored = cached; }
            catch (Exception ignored) { } JSONObject value = stored; WeatherSnapshot ready = parsed;
            main.post(() -> { if (closed || !policy.accept(generation)) return; loading = false;
                // With no usable cache, the validator is dropped and "next" set to 0, so the next
                // fetch is unconditional.
                if (value == null) { prefs.edit().putLong("next", 0).remove("modified:" + city).apply(); }
                else { body = value.optString("body", ""); snapshot = ready; fetched = value.optLong("fetched"); providerExpires = value.optLong("expires", 0);
                    // "next" is rebuilt from the cached values, and an absent cached validator
                    // keeps the one already in preferences.
                    prefs.edit().putLong("next", WeatherPolicy.restoredNext(System.currentTimeMillis(), fetched,
                            value.optLong("next"), providerExpires)).putString("modified:" + city, value.optString("modified",
                            prefs.getString("modified:" + city, ""))).apply(); }
                changed(); refresh(); }); }); }
    /**
     * observe comes before recover so that later screen and network events also trigger recovery.
     */
    void start() { if (closed) return; visible = true; observe(); recover(); main.removeCallbacks(tick); scheduleTick(); }
    void stop() { visible = false; main.removeCallbacks(tick); if (!observing) return; observing = false;
        // Unregistering can throw if the receiver or callback is no longer registered; these
        // errors are ignored.
        try { context.unregisterReceiver(screen); } catch (RuntimeException ignored) { }
        if (connectivity != null) try { connectivity.unregisterNetworkCallback(network); } catch (RuntimeException ignored) { } }
    private boolean interactive() { PowerManager power = context.getSystemService(PowerManager.class);
        // Without a PowerManager the screen is treated as on.
        return power == null || power.isInteractive(); }
    private void observe() { if (observing) return; IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // On Android 13 and later the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(screen, filter); observing = true;
        connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null) try { connectivity.registerDefaultNetworkCallback(network); } catch (RuntimeException ignored) { } }
    /**
     * Forces a check only when no cache read is pending and 5 s have passed since the last
     * attempt, measured on the monotonic clock. It also needs the data to be stale or past its
     * policy time. next becomes max(now, providerExpires), e.g. now 1000 and expiry 5000 give
     * 5000. The listener and refresh run either way.
     */
    void recover() { if (closed || !visible || !interactive()) return; long now = System.currentTimeMillis();
        if (!loading && SystemClock.elapsedRealtime() - lastAttemptElapsed >= 5_000
            && (!WeatherPolicy.current(now, fetched) || now >= WeatherPolicy.next(fetched, providerExpires)))
            prefs.edit().putLong("next", Math.max(now, providerExpires)).apply();
        changed(); refresh(); }
    private void scheduleTick() { if (closed || !visible || !interactive()) return; main.removeCallbacks(tick);
        // The tick waits until "next" but at most 60 s, e.g. 15 s ahead gives 15_000 and 10
        // minutes gives 60_000; a past "next" also waits 60 s.
        long delay = prefs.getLong("next", 0) - System.currentTimeMillis();
        main.postDelayed(tick, delay > 0 ? Math.min(60_000, delay) : 60_000); }
    void refresh() { long now = System.currentTimeMillis(); String city = prefs.getString("city", "");
        // A fetch needs a city, a consumer (the visible flag, the wallpaper setting or
        // saverConsumer), no cache read or fetch in flight, and a due time from the policy.
        if (closed || loading || busy || !interactive() || city.isEmpty() || !WeatherPolicy.hasConsumer(
                prefs.getBoolean("visible", true), new HomeStore(context).bool("weather-wallpaper", false),
                saverConsumer) || !WeatherPolicy.due(visible, now, prefs.getLong("next", 0))) return;
        // Preferences are captured on the main thread; lastAttemptElapsed feeds the 5 s gate in
        // recover.
        busy = true; lastAttemptElapsed = SystemClock.elapsedRealtime(); long generation = token; String latitude = prefs.getString("lat", "0"), longitude = prefs.getString("lon", "0"), zone = prefs.getString("zone", "UTC"); boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        worker.execute(() -> { String fetchedBody = "", stale, validator, message; long retry, fetchedAt = now, expires = providerExpires;
            WeatherSnapshot parsed = null;
            try { JSONObject cached = read(city); stale = cached.getString("body");
                validator = cached.optString("format").equals("complete-v1") ? cached.optString("modified", "") : "";
                // The parse only checks the cached body; if it throws, both stale and validator
                // are cleared, so the request is unconditional.
                WeatherState.parse(stale, zone, false, fetchedAt); }
            catch (Exception ignored) { validator = ""; stale = ""; }
            try { WeatherProvider.Response response = source.fetch(Double.parseDouble(latitude),
                    Double.parseDouble(longitude), validator);
                // An unchanged response reuses the cached body as the new data with a fresh fetch
                // time.
                boolean oldData = response.unchanged; fetchedBody = oldData ? stale : response.body; fetchedAt = System.currentTimeMillis();
                parsed = WeatherSnapshot.parse(fetchedBody, zone, fahrenheit, fetchedAt);
                // A response without lastModified keeps the previous validator.
                if (response.lastModified != null) validator = response.lastModified; expires = response.expires;
                // A failed cache write goes to the catch below, so the fetched data is not
                // applied.
                retry = WeatherPolicy.next(fetchedAt, expires); write(city, fetchedBody, fetchedAt, retry, validator, expires);
                message = ""; }
            catch (Exception exception) { message = exception.getMessage() == null ? "Weather unavailable"
                    : exception.getMessage(); retry = System.currentTimeMillis() + 60_000; }
            final long nextTime = retry; final String modified = validator;
            final String failure = message, value = fetchedBody;
            final WeatherSnapshot ready = parsed; final long fetchedValue = fetchedAt, expiresValue = expires;
            main.post(() -> { busy = false;
                // busy is cleared before the checks so that, for a newer city, refresh can start a
                // fresh fetch at once.
                if (closed) return; if (!policy.accept(generation)) { refresh(); return; }
                // The next time and validator are stored even on failure.
                prefs.edit().putLong("next", nextTime).putString("modified:" + city, modified).apply();
                error = failure;
                // On failure the previous body and snapshot stay in use alongside the error.
                if (failure.isEmpty() && !value.isEmpty()) {
                    body = value; snapshot = ready; fetched = fetchedValue; providerExpires = expiresValue;
                    // Logs the seconds from fetch to the next check, e.g. a gap of 900_000 ms
                    // prints 900s.
                    Log.i("TZWeather", "Validated forecast; next check in " + Math.max(0,
                            nextTime - fetched) / 1000 + "s"); }
                changed(); scheduleTick(); }); }); }
    /**
     * Returns null for closed, stale or empty data. When the snapshot no longer matches, it starts
     * an async parse and returns the old state only if it was built from the same body, zone and
     * units.
     */
    WeatherState state() { long now = System.currentTimeMillis();
        if (closed || !WeatherPolicy.current(now, fetched) || body.isEmpty()) return null;
        String zone = prefs.getString("zone", "UTC"); boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        if (snapshot == null || !snapshot.current(body, zone, fahrenheit, now)) prepareSnapshot();
        return snapshot != null && snapshot.sameInput(body, zone, fahrenheit) ? snapshot.state : null; }

    /**
     * Parses body off the main thread and retries on return if the city, body, zone or units
     * changed meanwhile; a failed parse keeps the old snapshot and does not notify.
     */
    private void prepareSnapshot() { if (closed || parsing || body.isEmpty()) return; long now = System.currentTimeMillis();
        long generation = token; String sourceBody = body, zone = prefs.getString("zone", "UTC");
        boolean fahrenheit = prefs.getBoolean("fahrenheit", false);
        if (snapshot != null && snapshot.current(sourceBody, zone, fahrenheit, now)) return;
        parsing = true; worker.execute(() -> { WeatherSnapshot parsed = null;
            try { parsed = WeatherSnapshot.parse(sourceBody, zone, fahrenheit, now); } catch (Exception ignored) { }
            WeatherSnapshot value = parsed; main.post(() -> { parsing = false; if (closed) return;
                if (!policy.accept(generation) || !body.equals(sourceBody)
                        || !zone.equals(prefs.getString("zone", "UTC")) || fahrenheit != prefs.getBoolean("fahrenheit", false)) {
                    prepareSnapshot(); return; }
                if (value != null) { snapshot = value; changed(); } }); }); }
    /**
     * The listener is read once into a local so close can clear the field without a null race.
     */
    void changed() { Runnable listener = this.listener; if (listener != null && !closed) listener.run(); }
    /**
     * closed is set first so tasks still queued on the worker post callbacks that return early;
     * removeCallbacksAndMessages clears pending ticks and posts on this handler.
     */
    void close() { closed = true; stop(); listener = null; worker.shutdown(); main.removeCallbacksAndMessages(null); }
}
