/*
 * Tests the weather wallpaper menu using SettingsTilesTest's static tile, choose and settle. These
 * act on the newest dialog, so the press order matters. Before each test, the Wallpapers tile's
 * item 3 opens this menu. Each test presses items there and checks the stored keys or the weather
 * backdrop's visibility. The activity is destroyed after each test.
 */
package info.syvolix.home;

import static info.syvolix.home.SettingsTilesTest.choose;
import static info.syvolix.home.SettingsTilesTest.settle;
import static info.syvolix.home.SettingsTilesTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import info.syvolix.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The weather wallpaper menu, opened from Settings › Wallpapers in the running Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class WeatherWallpaperTest {
    ActivityController<MainActivity> controller;
    MainActivity home;

    @Before public void openWeatherWallpapers() throws Exception {
        controller = StandIn.home();
        home = controller.get();
        settle();
        home.settings(); settle();
        // Every test begins with the weather wallpaper menu as the latest dialog.
        tile(0); choose(3);
    }

    @After public void closeHome() { controller.pause().stop().destroy(); }

    @Test public void automaticShowsTheBackdropAndAsksForACity() {
        // Item 0 turns the weather wallpaper on with scene "auto" and makes the backdrop visible.
        choose(0);
        assertTrue(home.store.bool("weather-wallpaper", false));
        assertEquals("auto", home.store.text("weather-scene", ""));
        assertEquals(View.VISIBLE, home.content.weatherBackdrop.getVisibility());
        // No city is stored yet, so the weather menu follows.
        assertEquals("Weather", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void demonstrationLoop() {
        // Item 9, then item 0 of its submenu, stores the "tour" scene and shows the backdrop.
        choose(9); choose(0);
        assertEquals("tour", home.store.text("weather-scene", ""));
        assertEquals(View.VISIBLE, home.content.weatherBackdrop.getVisibility());
    }

    @Test public void galleryScene() {
        // Item 5 opens the scene list. Its item 7 must store WeatherScene.KINDS[7], so the list
        // follows the order of KINDS.
        choose(5); choose(7);
        assertEquals(WeatherScene.KINDS[7], home.store.text("weather-scene", ""));
        assertTrue(home.store.bool("weather-wallpaper", false));
    }

    @Test public void noaaPanelToggle() {
        // Item 4 stores false; the read defaults to true so a missing key would fail.
        choose(4);
        assertFalse(home.store.bool("weather-magnetic", true));
    }

    @Test public void photorealisticStyle() {
        // Item 8 opens the style choice, and its item 1 stores "photo".
        choose(8); choose(1);
        assertEquals("photo", home.store.text("weather-style", ""));
    }
}
