/*
 * Robolectric tests of the screensaver settings screen, the gallery download entry and
 * HomeDreamService. Each test sets up the box with StandIn, then drives the screen through the
 * helpers at the end of the class: button finds a Button by text prefix, chip picks an entry from
 * the newest menu dialog, and waitFor idles the main looper until the flattened text shows the
 * expected status. BoxAdbd's commands() lists the shell commands sent, and dream() brings up the
 * dream service so its view tree can be searched after a theme or preference change.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import info.syvolix.StandIn;
import info.syvolix.g2modifier.DreamControl;
import info.syvolix.g2modifier.MenuDialog;
import info.syvolix.stubs.BoxAdbd;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaverSettingsActivityTest {
    @Test public void chosenThemeAndDelayReachDreamAndBox() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        SaverSettingsActivity screen = Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
        View root = screen.findViewById(android.R.id.content);
        button(root, "Theme: ").performClick();
        // Chip indexes follow the menu's order, so adding or reordering themes or delays shifts
        // these numbers.
        chip(10).performClick(); // weather
        button(root, "Home screensaver, start after ").performClick();
        chip(2).performClick(); // 10 min
        // The status text changes only after the work completes, so the test polls for it instead
        // of reading it straight away.
        waitFor(() -> text(root).contains("Home screensaver selected"));
        // Ten minutes is 600 000 ms, the value written to screen_off_timeout.
        assertTrue(adbd.commands().contains("settings put system screen_off_timeout '600000'"));
        assertTrue(adbd.commands().contains("settings put secure screensaver_components '" + DreamControl.COMPONENT + "'"));
        // The box's settings are the ones the app reads in its own process.
        assertEquals(DreamControl.COMPONENT, Settings.Secure.getString(screen.getContentResolver(), "screensaver_components"));
        assertEquals("600000", Settings.System.getString(screen.getContentResolver(), "screen_off_timeout"));

        // A dream started after choosing weather contains a WeatherBackdrop, which shows that the
        // saved theme reaches the service.
        View dream = dream();
        assertNotNull(find(dream, WeatherBackdrop.class));
    }

    /**
     * A box that does not keep one setting: enable stops at that write, puts back what it wrote
     * before and keeps no snapshot.
     */
    @Test public void refusedScreensaverSettingIsRolledBack() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        // Scripts the reply to the default-component write, the write the enable sequence stops
        // at.
        adbd.answer("settings put secure screensaver_default_component '" + DreamControl.COMPONENT + "'", 0, "");
        SaverSettingsActivity screen = Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
        View root = screen.findViewById(android.R.id.content);
        button(root, "Home screensaver, start after ").performClick();
        chip(0).performClick();
        waitFor(() -> text(root).contains("Failed: "));
        assertTrue(text(root).contains("Could not enable; original settings preserved"));
        // Five settings put commands are counted across the attempt and its rollback; adding,
        // removing or reordering writes changes this count.
        assertEquals(5, adbd.commands().stream().filter(command -> command.startsWith("settings put")).count());
        assertNull(Settings.Secure.getString(screen.getContentResolver(), "screensaver_components"));
        assertFalse(screen.getSharedPreferences("home-dream-backup", 0).getBoolean("saved", false));
    }

    @Test public void galleryDownloadEntryOpensTheDownload() throws Exception {
        StandIn.box();
        StandIn.adbd();
        StandIn.servers();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WallpaperGallery.show(home);
        // The last child of the gallery dialog's grid is the download entry; it starts
        // SaverSettingsActivity, whose Intent is read back from the shadow to build the screen.
        ViewGroup entries = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(MenuDialog.GRID_TAG);
        entries.getChildAt(entries.getChildCount() - 1).performClick();
        SaverSettingsActivity screen = Robolectric.buildActivity(SaverSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The confirmation dialog appears later, so the test polls until the newest dialog has a
        // message view, then matches "Download <size> MB?".
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().matches("Download [0-9.]+ MB\\?"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View root = screen.findViewById(android.R.id.content);
        // The test waits for the " · " separator in the status, then expects nothing missing and
        // gallery-revision moved from 0 to 1.
        waitFor(() -> text(root).contains(" · "));
        assertTrue(text(root).contains("Gallery downloaded"));
        assertEquals(0, SaverGallery.missingBytes(screen));
        assertEquals(1, screen.getSharedPreferences("home-saver", 0).getLong("gallery-revision", 0));
    }

    /** Restore puts back the screensaver settings the box had before Home's was selected. */
    @Test public void restoreBringsBackThePreviousScreensaver() throws Exception {
        SaverSettingsActivity screen = open();
        String colors = "com.android.dreams.basic/com.android.dreams.basic.Colors";
        // Seeds an earlier screensaver component before enabling Home's so that restore has a
        // value to bring back.
        Settings.Secure.putString(screen.getContentResolver(), "screensaver_components", colors);
        View root = screen.findViewById(android.R.id.content);
        button(root, "Home screensaver, start after ").performClick();
        chip(0).performClick();
        waitFor(() -> text(root).contains("Home screensaver selected · "));
        button(root, "Restore previous screensaver").performClick();
        // After restore the components setting equals the seeded value, the default component and
        // timeout, unset before, are unset again, and the backup flag is cleared.
        waitFor(() -> text(root).contains("Previous screensaver restored · Another screensaver is selected on the box"));
        assertEquals(colors, Settings.Secure.getString(screen.getContentResolver(), "screensaver_components"));
        assertNull(Settings.Secure.getString(screen.getContentResolver(), "screensaver_default_component"));
        assertNull(Settings.System.getString(screen.getContentResolver(), "screen_off_timeout"));
        assertFalse(screen.getSharedPreferences("home-dream-backup", 0).getBoolean("saved", false));
    }

    /** Removing the downloaded scenes bumps the revision that makes Home reload its gallery wallpaper. */
    @Test public void removingDownloadedScenesBumpsTheGalleryRevision() throws Exception {
        SaverSettingsActivity screen = open();
        // Takes the first catalogue scene that is not bundled and writes a one-byte file at its
        // local path, so there is a downloaded scene to remove.
        File scene = SaverGallery.catalog(screen, true).stream().filter(s -> !s.bundled).findFirst().get().local(screen);
        scene.getParentFile().mkdirs();
        Files.write(scene.toPath(), new byte[] {1});
        View root = screen.findViewById(android.R.id.content);
        button(root, "Remove downloaded scenes").performClick();
        waitFor(() -> text(root).contains("Downloaded scenes removed · "));
        assertFalse(scene.exists());
        assertEquals(1, screen.getSharedPreferences("home-saver", 0).getLong("gallery-revision", 0));
    }

    /** A link that is not an https YouTube video keeps the dialog open; a good one is stored. */
    @Test public void youtubeLinkIsCheckedBeforeItIsStored() throws Exception {
        SaverSettingsActivity screen = open();
        View root = screen.findViewById(android.R.id.content);
        button(root, "YouTube video: none").performClick();
        // Idles the looper so the link dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText link = find(dialog.getWindow().getDecorView(), EditText.class);
        // An http link keeps the dialog open with an error on the field; the https one closes it
        // and is stored as the full link, not as the extracted id.
        link.setText("http://youtu.be/dQw4w9WgXcQ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("An https YouTube video link is needed", link.getError().toString());
        link.setText("https://youtu.be/dQw4w9WgXcQ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("https://youtu.be/dQw4w9WgXcQ", screen.getSharedPreferences("home-saver", 0).getString("youtube", ""));
        assertNotNull(button(root, "YouTube video: https://youtu.be/dQw4w9WgXcQ"));
    }

    @Test public void slideTimeIsStored() throws Exception {
        SaverSettingsActivity screen = open();
        View root = screen.findViewById(android.R.id.content);
        button(root, "Slide time: 60 s").performClick();
        // Chip 2 of the slide menu maps to 120 seconds, stored as an int under "slide", and the
        // button label follows.
        chip(2).performClick();
        assertEquals(120, screen.getSharedPreferences("home-saver", 0).getInt("slide", 0));
        assertNotNull(button(root, "Slide time: 120 s"));
    }

    /** The quote and weather themes show what the rate, exchange and NOAA services answer. */
    @Test public void saverShowsRatesTradesAndKp() throws Exception {
        StandIn.box();
        StandIn.servers();
        SharedPreferences saver = RuntimeEnvironment.getApplication().getSharedPreferences("home-saver", 0);
        // commit writes synchronously, so each theme is in place before the next dream() builds a
        // new service.
        saver.edit().putString("theme", "currencies").commit();
        View rates = dream();
        waitFor(() -> text(rates).contains("USD/UAH  41.2134"));
        assertTrue(text(rates).contains("NBU · Official NBU rate · UAH per unit"));
        saver.edit().putString("theme", "crypto").commit();
        View trades = dream();
        waitFor(() -> text(trades).contains("BTC/USD  67321.45"));
        assertTrue(text(trades).contains("Coinbase · Coinbase last trade · USD"));
        saver.edit().putString("theme", "weather").commit();
        WeatherBackdrop backdrop = find(dream(), WeatherBackdrop.class);
        StringBuilder drawn = new StringBuilder();
        // A Canvas subclass that records every drawText string, since the backdrop draws its text
        // onto the canvas rather than through TextViews.
        Canvas canvas = new Canvas(Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.append(text).append('\n'); }
        };
        // Each poll clears the buffer and redraws, so only the latest frame's text is matched;
        // this reading of Kp 1.3 is labelled Quiet.
        waitFor(() -> { drawn.setLength(0); backdrop.draw(canvas); return drawn.toString().contains("Kp 1.3 / 9 · NOAA · "); });
        assertTrue(drawn.toString().contains("Geomagnetic activity: Quiet"));
    }

    /**
     * Shared setup for tests that need only the box and adbd; StandIn.servers is not called here.
     */
    private static SaverSettingsActivity open() throws Exception {
        StandIn.box();
        StandIn.adbd();
        return Robolectric.buildActivity(SaverSettingsActivity.class).setup().get();
    }

    /** Starts HomeDreamService as the dream manager does: bind, attach, then its DreamActivity. */
    private static View dream() throws Exception {
        ServiceController<HomeDreamService> controller = Robolectric.buildService(HomeDreamService.class).create();
        DreamService service = controller.get();
        // DreamService keeps its manager in the private mDreamManager field; the proxy put there
        // builds a DreamActivity through Robolectric when startDreamActivity is called and returns
        // null for every other method.
        Field manager = DreamService.class.getDeclaredField("mDreamManager");
        manager.setAccessible(true);
        manager.set(service, Proxy.newProxyInstance(IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup();
                    return null;
                }));
        // Binds with SERVICE_INTERFACE and calls attach with a fresh Binder token, the path after
        // which the service asks the manager to start its DreamActivity; the callback ignores the
        // result.
        IDreamService.Stub.asInterface(service.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) {}
                });
        // Runs the main-looper work posted during attach before the service window's decor view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return service.getWindow().getDecorView();
    }

    /**
     * Checks the condition, sleeps 20 ms so background threads can post results, then runs queued
     * main-looper tasks; after twenty seconds of wall time the final assert fails if the condition
     * is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the child at index of the grid tagged GRID_TAG in the newest dialog; with no dialog
     * or no grid this throws NullPointerException.
     */
    static View chip(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((ViewGroup) dialog.getWindow().getDecorView().findViewWithTag(MenuDialog.GRID_TAG)).getChildAt(index);
    }

    /**
     * Depth-first search that returns the first Button whose label starts with prefix, or null if
     * none does.
     */
    static Button button(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(prefix)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Each TextView, Buttons and EditTexts included, adds its text and a newline in depth-first
     * order; views that are neither TextViews nor groups add nothing.
     */
    static String text(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Depth-first; the root itself is returned if it matches, otherwise the first matching
     * descendant, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
