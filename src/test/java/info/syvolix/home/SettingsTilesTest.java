/*
 * Drives the running Home through its Settings grid under Robolectric on a 960×540 landscape TV
 * screen. It presses tiles and menu items, then checks the stored preferences, the backdrop views,
 * started activities, alarms or toasts that result. Every test starts from the Settings dialog
 * that openSettings opens, and closeHome tears the activity down afterwards. The static helpers
 * tile, choose and settle are also used by WeatherWallpaperTest. Each press is followed by settle,
 * so posted work has run before the next press looks up the newest dialog. Work queued on
 * home.worker is awaited by submitting an empty task and blocking on its future.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.StandIn;
import info.syvolix.g2modifier.MenuDialog;
import info.syvolix.g2modifier.RemoteButtonsActivity;
import info.syvolix.g2modifier.SleepTimerActivity;
import info.syvolix.g2modifier.UpdateActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Home Settings tiles, each opened from the Settings grid of the running Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTilesTest {
    /**
     * Kept so closeHome can run the lifecycle down; home is reread from it in homeShows after the
     * screen is recreated.
     */
    ActivityController<MainActivity> controller;
    MainActivity home;

    /**
     * Settling both before and after settings() lets startup work and then the Settings dialog's
     * layout finish before any helper reads window().
     */
    @Before public void openSettings() throws Exception {
        controller = StandIn.home();
        home = controller.get();
        settle();
        home.settings();
        settle();
    }

    @After public void closeHome() {
        // Restores the process default locale, which languageIsSavedAndTheScreenRecreated switches
        // to Russian, so later tests do not inherit it.
        Locale.setDefault(Locale.US);
        controller.pause().stop().destroy();
    }

    /**
     * Each round sleeps 30 ms of real time so other threads can post back, then runs the main
     * looper and advances its clock by 100 ms. Ten rounds give about 300 ms real time and one
     * second of looper time.
     */
    static void settle() {
        for (int round = 0; round < 10; round++) {
            try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /**
     * Every helper acts on whichever dialog was shown last, so the order of presses decides which
     * menu a later index refers to.
     */
    static View window() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Presses a tile of the Settings grid. */
    static void tile(int index) {
        RecyclerView grid = window().findViewWithTag("syvolix:settings-grid");
        // Scrolling first makes the RecyclerView bind the tile; findViewByPosition returns null
        // for a position not laid out, and the click would then throw.
        grid.scrollToPosition(index);
        settle();
        grid.getLayoutManager().findViewByPosition(index).performClick();
        settle();
    }

    /** Presses an item of the newest menu dialog. */
    static void choose(int index) {
        // Items are the direct children of the view tagged GRID_TAG, so index counts children in
        // layout order.
        ViewGroup grid = window().findViewWithTag(MenuDialog.GRID_TAG);
        grid.getChildAt(index).performClick();
        settle();
    }

    /**
     * Each call consumes one started intent and yields the class name of an explicit intent, the
     * action of an implicit one, or null when nothing was started.
     */
    String started() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test public void builtInWallpaper() {
        // Wallpapers tile, its item 1, then item 2 of that submenu, which must store the "orbit"
        // preset.
        tile(0); choose(1); choose(2);
        assertEquals("orbit", home.store.text("wallpaper-preset", ""));
    }

    /** Picks a picture through the document picker; returns the toast the import ends with. */
    String importImage(byte[] picture) throws Exception {
        tile(0); choose(0);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        // The path carries the byte count, so pictures of different sizes register at different
        // URIs.
        Uri uri = Uri.parse("content://pictures/" + picture.length);
        shadowOf(home.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Blocks on an empty task submitted to the worker after the import, then settles so the
        // toast posted to the main thread is shown.
        home.worker.submit(() -> {}).get();
        settle();
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * A valid 640×360 PNG must be saved. Then bytes that are not a picture must report failure,
     * and the wallpaper loaded afterwards is still 640 wide.
     */
    @Test public void importedImageIsSavedAsTheWallpaperAndAFailedOneKeepsIt() throws Exception {
        Bitmap image = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366aa);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(home.getString(R.string.wallpaper_saved), importImage(png.toByteArray()));
        // Settings is reopened so the second importImage finds the grid for tile(0).
        home.settings(); settle();
        assertEquals(home.getString(R.string.wallpaper_failed), importImage("not a picture".getBytes()));
        assertEquals(640, new WallpaperImporter(home).load().getWidth());
    }

    @Test public void fitAndDimSteps() {
        // Items 4 and 5 of the Wallpapers menu are pressed from two separate openings of Settings.
        tile(0); choose(4);
        home.settings(); settle(); tile(0); choose(5);
        assertTrue(home.store.bool("fit", false));
        assertEquals(60, home.store.number("dim", 40));
        // Child 0 of root is the backdrop image, and child 3 carries the dim colour. Its alpha is
        // 60 percent of 255, which is 15300 / 100 = 153 in integer math.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) home.root.getChildAt(0)).getScaleType());
        assertEquals(60 * 255 / 100, Color.alpha(((ColorDrawable) home.root.getChildAt(3).getBackground()).getColor()));
    }

    @Test public void resetTurnsOffGalleryVideoAndWeather() {
        // Seeds a video wallpaper and turns the weather wallpaper on, so item 6 has both to turn
        // off.
        home.store.putText("video-wallpaper", "orbit");
        home.store.bool("weather-wallpaper", true, true);
        tile(0); choose(6);
        assertEquals("off", home.store.text("video-wallpaper", ""));
        assertFalse(home.store.bool("weather-wallpaper", true));
    }

    @Test public void videoPresetAndARejectedImport() throws Exception {
        // Item 2 opens the video submenu and its item 1 stores "aurora"; the later item 4 of that
        // submenu must ask for video/mp4.
        tile(0); choose(2); choose(1);
        assertEquals("aurora", home.store.text("video-wallpaper", ""));
        home.settings(); settle(); tile(0); choose(2); choose(4);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("video/mp4", picker.getType());
        Uri uri = Uri.parse("content://videos/1");
        shadowOf(home.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("not a video".getBytes()));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        home.worker.submit(() -> {}).get();
        settle();
        // The bytes must be refused with the invalid-video toast, and the "aurora" preset stored
        // earlier stays.
        assertEquals(home.getString(R.string.video_wallpaper_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("aurora", home.store.text("video-wallpaper", ""));
    }

    /** Picks the first scene of the gallery's "All" theme, changing every 5 minutes; returns what the backdrop shows once it is of the type expected. */
    Drawable pickFromGallery(int gallery, Class<?> shown) throws Exception {
        // gallery is the Wallpapers menu item to open (7 and 8 in the callers). choose(0) then
        // takes the first theme of that gallery.
        tile(0); choose(gallery); choose(0);
        RecyclerView scenes = (RecyclerView) WallpaperGalleryTest.find(window(), RecyclerView.class);
        // The scene grid has no adapter until its catalogue is loaded, so this polls for up to 10
        // s of real time, settling each round.
        for (long end = System.currentTimeMillis() + 10_000; scenes.getAdapter() == null && System.currentTimeMillis() < end; ) settle();
        scenes.getLayoutManager().findViewByPosition(0).performClick();
        settle();
        // With the scene pressed, item 1 of the next menu picks the interval that the stored
        // rotation must read as 5 minutes.
        choose(1);
        ImageView backdrop = (ImageView) home.root.getChildAt(0);
        // Polls up to 10 s until the backdrop's drawable is an instance of shown. On timeout the
        // caller's instanceof check fails.
        for (long end = System.currentTimeMillis() + 10_000; !shown.isInstance(backdrop.getDrawable()) && System.currentTimeMillis() < end; ) settle();
        WallpaperRotation rotation = WallpaperRotation.parse(home.store.text(WallpaperRotation.KEY, ""));
        assertEquals(5, rotation.minutes);
        return backdrop.getDrawable();
    }

    @Test public void galleryWithRotationShowsTheScene() throws Exception {
        assertTrue(pickFromGallery(7, BitmapDrawable.class) instanceof BitmapDrawable);
    }

    @Test public void motionGalleryAnimatesTheScene() throws Exception {
        assertTrue(pickFromGallery(8, AnimatedSceneDrawable.class) instanceof AnimatedSceneDrawable);
    }

    @Test public void remoteButtonsOpensItsScreen() {
        tile(3);
        assertEquals(RemoteButtonsActivity.class.getName(), started());
    }

    @Test public void clearImageCacheEmptiesTheDiskCache() throws Exception {
        ImageCache cache = ImageCache.get(home);
        // One 64×64 icon is cached through the worker so the disk cache is non-empty before tile 4
        // is pressed.
        home.worker.submit(() -> cache.appIcon("info.syvolix.home", "channel-icon",
                () -> new BitmapDrawable(home.getResources(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))).get();
        assertTrue(cache.diskBytes() > 0);
        tile(4);
        // The clearing runs on the worker, so the empty task is awaited before the size is read.
        home.worker.submit(() -> {}).get();
        assertEquals(0, cache.diskBytes());
    }

    @Test public void weatherUnitHideAndPanelTransparency() {
        // Weather tile 5. The menu is reopened through home.weather.settings() before each later
        // choice, the last being item 4, then items 0 and 2 of its submenus.
        tile(5); choose(1);
        home.weather.settings(); settle(); choose(2);
        home.weather.settings(); settle(); choose(4); choose(0); choose(2);
        assertTrue(home.getSharedPreferences("home-weather", Context.MODE_PRIVATE).getBoolean("fahrenheit", false));
        assertFalse(home.getSharedPreferences("home-weather", Context.MODE_PRIVATE).getBoolean("visible", true));
        assertEquals(View.GONE, home.weather.getVisibility());
        // The header transparency read with a default of 25 must now be 50.
        assertEquals(50, home.store.number(WeatherPanels.HEADER, 25));
    }

    @Test public void weatherCityIsChosenFromTheSearch() {
        // Item 0 opens the city search dialog; its text field is found by type because it carries
        // no tag.
        tile(5); choose(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) WallpaperGalleryTest.find(window(), EditText.class)).setText("Kyiv");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK starts the search. The loop waits up to 10 s until a newer dialog replaces
        // the search one, and the first entry of that dialog is then chosen.
        for (long end = System.currentTimeMillis() + 10_000; ShadowDialog.getLatestDialog() == ask && System.currentTimeMillis() < end; ) settle();
        choose(0);
        assertEquals("Kyiv", home.getSharedPreferences("home-weather", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test public void languageIsSavedAndTheScreenRecreated() {
        // Language tile 6, item 2, must store "ru" and switch the default locale. Item 1 later
        // switches back to English text.
        tile(6); choose(2);
        assertEquals("ru", home.getSharedPreferences("home-language", Context.MODE_PRIVATE).getString("language", ""));
        assertEquals("ru", Locale.getDefault().getLanguage());
        homeShows("Управление", "Все приложения");
        home.settings(); settle(); tile(6); choose(1);
        homeShows("Control", "All apps");
    }

    /** Home, recreated in the chosen language, shows this header item and row title. */
    void homeShows(String header, String row) {
        // Rereads the activity from the controller, as the screen was recreated, before searching
        // its views.
        home = controller.get();
        assertFalse(header, shown(home, header).isEmpty());
        ArrayList<View> titles = new ArrayList<>();
        home.rows.findViewsWithText(titles, row, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(row, titles.isEmpty());
    }

    @Test public void animationsToggle() {
        // Pressing tile 7 once must flip whatever HomeMotion.requested reported before.
        boolean before = HomeMotion.requested(home);
        tile(7);
        assertEquals(!before, HomeMotion.requested(home));
    }

    @Test public void appearanceAllThirteenFunctionsAndReset() {
        tile(9);
        String[] labels = home.getResources().getStringArray(R.array.appearance_labels);
        // Maps each menu row to the Appearance function it sets, since rows are not in function
        // order: row 0 sets function 8, row 1 function 0, row 2 function 11.
        int[] setting = {8, 0, 11, 1, 10, 9, 2, 3, 4, 5, 6, 7, 12};
        for (int row = 0; row < labels.length; row++) {
            // Picks the option after the current one and wraps. A function at 1 of 3 options moves
            // to 2, and one at 2 of 3 moves to (2 + 1) % 3 = 0, so every row changes its value.
            int option = (Appearance.get(home, setting[row]) + 1) % Appearance.COUNTS[setting[row]];
            choose(row); choose(option);
            assertEquals(labels[setting[row]], option, Appearance.get(home, setting[row]));
        }
        // The item after the last function row asks for a reset, which takes effect only after the
        // confirmation dialog's positive button is pressed.
        choose(labels.length);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        for (int function = 0; function < labels.length; function++)
            assertEquals(labels[function], Appearance.DEFAULTS[function], Appearance.get(home, function));
    }

    @Test public void guideLicenceAndModulesTilesOpenTheirScreens() {
        // Guide is tile 8, licence tile 14 with a true "manage" extra, and modules tile 16.
        // Modules must carry the same extra keys as UpdateActivity.modules(home) builds.
        tile(8); assertEquals(GuideActivity.class.getName(), started());
        tile(14); Intent licence = shadowOf(home).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
        assertTrue(licence.getBooleanExtra("manage", false));
        tile(16); Intent modules = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), modules.getComponent().getClassName());
        assertEquals(UpdateActivity.modules(home).getExtras().keySet(), modules.getExtras().keySet());
    }

    /** Starts the screen that the tile asked Android for, as Android would. */
    Activity follow(int tile) throws Exception {
        tile(tile);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Collects every view under the screen's window whose text contains text, ignoring case, as
     * View.findViewsWithText matches.
     */
    static List<View> shown(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test public void sleepTimerArmsThirtyMinutes() throws Exception {
        // The user has allowed alarms and reminders for the app.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Sleep timer is tile 11. Alarms are allowed above so the screen can arm an exact alarm.
        Activity timer = follow(11);
        assertEquals(SleepTimerActivity.class, timer.getClass());
        shown(timer, "30 min").get(0).performClick();
        settle();
        AlarmManager alarms = home.getSystemService(AlarmManager.class);
        long due = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        // The alarm is on the elapsed-realtime clock, so its trigger minus now must be 30 minutes
        // within a one-minute tolerance.
        assertEquals(30 * 60_000L, due - SystemClock.elapsedRealtime(), 60_000L);
    }

    @Test public void wifiPositionShowsTheSignalAndComparesToTheRememberedOne() throws Exception {
        WifiManager wifi = home.getApplicationContext().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A completed connection to "Home" at -60 dBm is in place before tile 17 opens the meter,
        // so the remembered reading is -60.
        shadowOf(info).setRssi(-60);
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        Activity meter = follow(17);
        assertEquals(WifiPositionActivity.class, meter.getClass());
        shown(meter, home.getString(R.string.wifi_remember)).get(0).performClick();
        shadowOf(info).setRssi(-52);
        // The signal changes to -52 after remembering. One second of looper time lets the screen
        // show the new reading.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, shown(meter, "Signal: -52 dBm").size());
        // The comparison line is formatted from the remembered -60 and the difference 8, which is
        // -52 minus -60.
        assertEquals(1, shown(meter, meter.getString(R.string.wifi_comparison, -60, 8)).size());
    }

    @Test public void rowEntryChoice() {
        // Tile 15, item 1, must turn on the first-tile-on-row-entry option.
        tile(15); choose(1);
        assertTrue(home.store.bool("first-tile-on-row-entry", false));
    }
}
