/*
 * Fetches a forecast from the public MET Norway locationforecast service as UTF-8 text, using a
 * conditional request when a previous Last-Modified value is passed in. A 304 reply returns a
 * Response marked unchanged with no body. Bad coordinates, any status other than 200 or 203, and
 * oversized bodies throw IOException. The connection is disconnected in the finally block on every
 * path after it is opened.
 */
package info.syvolix.home;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class WeatherProvider {
    static final String ATTRIBUTION =
            "Weather: MET Norway \u00b7 CC BY 4.0\n" +
            "https://api.met.no \u00b7 https://creativecommons.org/licenses/by/4.0/\n" +
            "City data: GeoNames \u00b7 CC BY 4.0 \u00b7 https://www.geonames.org\n" +
            "Daily ranges and feels-like values computed by ExampleLauncher.";

    /**
     * body stays null on a 304 reply; expires is 0 when the header is absent or cannot be parsed;
     * lastModified is null when absent.
     */
    static class Response { String body; boolean unchanged; long expires;
            String lastModified; }

    Response fetch(double latitude, double longitude, String ifModifiedSince)
            throws Exception {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
                Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new IOException("Invalid coordinates");
        // Locale.US keeps a decimal point in the query on every device locale; coordinates are
        // rounded to four decimals.
        String url = String.format(Locale.US,
                "https://api.met.no/weatherapi/locationforecast/2.0/complete" +
                "?lat=%.4f&lon=%.4f", latitude, longitude);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent",
                "ExampleLauncher/1.1 (+https://launcher-vendor.example)");
        if (ifModifiedSince != null && !ifModifiedSince.isEmpty())
            connection.setRequestProperty("If-Modified-Since",
                    ifModifiedSince);
        try {
        Response result = new Response();
        int code = connection.getResponseCode();
        // Headers are read before the status check, so a 304 reply still carries the new expiry
        // time.
        result.expires = connection.getHeaderFieldDate("Expires", 0L);
        result.lastModified = connection.getHeaderField("Last-Modified");
        result.unchanged = code == HttpURLConnection.HTTP_NOT_MODIFIED;
        if (result.unchanged) return result;
        if (code != HttpURLConnection.HTTP_OK &&
                code != HttpURLConnection.HTTP_NOT_AUTHORITATIVE)
            throw new IOException("Weather HTTP " + code);
        // 203 is accepted but logged as a deprecation notice.
        if (code == HttpURLConnection.HTTP_NOT_AUTHORITATIVE)
            Log.w("TZWeather", "MET API deprecation response203");
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Bodies over 1 MiB are rejected.
            byte[] chunk = new byte[8_192]; int length;
            while ((length = in.read(chunk)) != -1) {
                // Reject before copying the oversized fragment.
                if (out.size() + length > 1_048_576)
                    throw new IOException("Oversized weather data");
                out.write(chunk, 0, length);
            }
            // Bytes are decoded only after the whole body is read, so a multibyte character split
            // across chunks stays intact.
            result.body = out.toString("UTF-8");
        }
        return result;
        } finally { connection.disconnect(); }
    }
}
