/*
 * Stores a chosen city in the "home-weather" preferences before Home starts: id, name, zone and
 * coordinates. It then polls the weather panel's content description until it contains "°C" or 20
 * s pass. The text must read "Weather: Kyiv", a temperature in °C, and a "Feels like" temperature.
 */
package info.syvolix.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherPanelTest {
    /** With a city chosen, Home's weather panel shows the forecast fetched from the weather service. */
    @Test public void panelShowsTheForecast() throws Exception {
        StandIn.box();
        StandIn.servers();
        // Written before the activity is built so Home finds a city at setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("home-weather", 0).edit()
                .putString("city", "703448").putString("name", "Kyiv").putString("zone", "Europe/Kiev")
                .putString("lat", "50.4501").putString("lon", "30.5234").apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        // Each round runs the main looper, reads the description, and then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20_000; !shown.contains("°C") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = String.valueOf(home.weather.getContentDescription());
        }
        // The sign is optional so sub-zero forecasts also match.
        assertTrue(shown, shown.matches("Weather: Kyiv -?[0-9]+°C\\. Feels like -?[0-9]+° .*"));
    }
}
