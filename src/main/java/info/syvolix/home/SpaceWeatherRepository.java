/*
 * Keeps the latest Kp reading, loaded from SharedPreferences at construction and refreshed from
 * the NOAA feed on one background thread. While active, a main-thread tick every 60 seconds calls
 * refresh(), which does nothing until the stored next time has passed. The worker only downloads
 * and parses; its result is posted back to the main looper. There the busy flag, the data and the
 * preferences are updated and the changed callback runs.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns NOAA's 30-minute cadence and persists only official Kp observations. */
final class SpaceWeatherRepository {
    private static final String URL =
            "https://services.swpc.noaa.gov/products/noaa-planetary-k-index.json";
    private static final long INTERVAL = 30L * 60L * 1000L;
    /**
     * The tick only polls; real requests are limited to one per INTERVAL through next.
     */
    private static final int TIMERS_MS = 60_000;
    /**
     * Bodies over 256 KiB (262,144 bytes) are rejected.
     */
    private static final int MAX_BODY = 256 * 1024;

    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active || closed) return;
            refresh();
            main.postDelayed(this, TIMERS_MS);
        }
    };

    SpaceWeatherData data;
    private long next;
    private boolean active;
    private boolean busy;
    private boolean closed;

    SpaceWeatherRepository(Context context, Runnable changed) {
        this.changed = changed;
        prefs = context.getSharedPreferences("home-space-weather", Context.MODE_PRIVATE);
        long cachedTime = prefs.getLong("at", 0);
        // SharedPreferences has no double type, so Kp is stored as raw long bits. The default of
        // -1 fails the 0 to 9 check, which means no reading.
        double cachedKp = Double.longBitsToDouble(prefs.getLong(
                "kp", Double.doubleToLongBits(-1)));
        if (cachedKp >= 0 && cachedKp <= 9) {
            data = new SpaceWeatherData(cachedKp, cachedTime);
            // Drops a cached reading whose time is missing or later than the device clock.
            if (cachedTime <= 0 || cachedTime > System.currentTimeMillis()) data = null;
        }
        // next is saved only together with a successful reading, so after a failed fetch a restart
        // may fetch sooner than 30 minutes.
        next = prefs.getLong("next", 0);
    }

    void setActive(boolean value) {
        active = value;
        // Removing the tick before posting it again stops repeated setActive(true) calls from
        // stacking timers.
        main.removeCallbacks(tick);
        if (value) {
            refresh();
            main.postDelayed(tick, TIMERS_MS);
        }
    }

    void refresh() {
        long now = System.currentTimeMillis();
        if (closed || !active || busy || now < next) return;
        busy = true;
        // next is advanced before the fetch, so a failed request also waits a full interval before
        // the next try.
        next = now + INTERVAL;
        worker.execute(() -> {
            SpaceWeatherData fresh = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(URL).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(7000);
                connection.setRequestProperty("User-Agent",
                        "HomeLauncher/1.1 (+https://launcher.example)");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("NOAA unavailable");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before writing: with 4096-byte reads, the fetch fails as soon as
                        // the total would pass 262,144 bytes.
                        if (output.size() + read > MAX_BODY) {
                            throw new IOException("Oversized Kp data");
                        }
                        output.write(buffer, 0, read);
                    }
                    fresh = SpaceWeatherData.parse(output.toString("UTF-8"),
                            System.currentTimeMillis());
                }
            } catch (Exception ignored) {
                // Keep the previous observation; never fabricate a geomagnetic reading.
            } finally {
                if (connection != null) connection.disconnect();
            }
            SpaceWeatherData result = fresh;
            main.post(() -> {
                // busy is cleared on the main thread after every fetch, including failed ones and
                // ones finishing after close().
                busy = false;
                if (closed) return;
                if (result != null) {
                    data = result;
                    prefs.edit().putLong("at", result.time)
                            .putLong("kp", Double.doubleToLongBits(result.kp))
                            .putLong("next", next).apply();
                }
                // Runs after each finished fetch while active, even when no new reading arrived.
                if (active) changed.run();
            });
        });
    }

    boolean storm() {
        long now = System.currentTimeMillis();
        // Reports a storm only for a current reading with Kp of at least 5, which matches
        // stormLevel of 1 or more.
        return data != null && data.current(now) && data.kp >= 5.0;
    }

    void close() {
        closed = true;
        active = false;
        // An in-flight fetch may still post its result after this; that result is ignored because
        // closed is true.
        worker.shutdown();
        main.removeCallbacksAndMessages(null);
    }
}
