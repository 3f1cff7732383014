/*
 * Runs MainActivity as the home screen under Robolectric on a 960×540 landscape TV configuration
 * and drives it like a remote: clicks, long presses, D-pad keys and dialog buttons. Before each
 * test the box state, the adb daemon and the apps are set up. settle paces every step: it lets
 * background workers finish, idles the main looper and passes window focus between Home and the
 * newest dialog. Views are found by tag, or by exact visible text or description. Started
 * activities are read one at a time from the shadow application's queue.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import info.syvolix.SigningCertificates;
import info.syvolix.StandIn;
import info.syvolix.stubs.BoxApps;
import info.syvolix.g2modifier.OverlayToggleActivity;
import info.syvolix.g2modifier.PlayerModuleActivity;
import info.syvolix.g2modifier.PowerMenuActivity;
import info.syvolix.g2modifier.QuickSettingsActivity;
import info.syvolix.g2modifier.RecentAppsActivity;
import info.syvolix.g2modifier.RemoteKeysService;
import info.syvolix.g2modifier.SetupActivity;
import info.syvolix.stubs.BoxAdbd;

import com.tananaev.adblib.AdbCrypto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The Home screen's jobs, started as HomeStart does on the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = SigningCertificates.class)
public class HomeScreenTest {
    private Application app;
    private MainActivity home;
    private BoxAdbd adbd;
    /**
     * Kept so that focus changes, pause, new intents and resume can be delivered to the running
     * activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The focus last reported to the activity, so settle sends a change only when it differs.
     */
    private boolean focused;

    /**
     * Each test calls launch itself, so it can change packages or preferences before Home starts.
     */
    @Before public void start() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        app = RuntimeEnvironment.getApplication();
        StandIn.apps();
    }

    private void launch() {
        // Started with MAIN and the HOME category, the way the system starts a launcher.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        home = controller.get();
        settle();
    }

    /**
     * Lets the catalogue and TV workers finish and runs what they post. As on the box, Home's
     * window gets focus once started and gives it to a dialog while one shows.
     */
    private void settle() {
        // Twelve rounds, each a real 40 ms sleep followed by 100 ms of main-looper time. The sleep
        // lets worker threads finish, and the idle runs what they posted.
        for (int round = 0; round < 12; round++) {
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Home has focus only while no shown dialog is still showing, and the change is sent
            // once per transition.
            boolean focus = ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
            if (focus != focused) controller.windowFocusChanged(focus);
            focused = focus;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is showing but has no window focus is given focus directly through its
            // view root, so input inside it behaves as on the box.
            if (!focus && dialog != null && dialog.isShowing() && !dialog.getWindow().getDecorView().hasWindowFocus())
                ((ShadowViewRootImpl) Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        }
    }

    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog counts only while it is still showing; otherwise Home's own window is
        // searched.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : home.getWindow().getDecorView();
    }

    /** The shown view, in `parent` or the window with input, whose text or description is `label`. */
    private View view(View parent, String label) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches substrings, so only a shown view whose description or text
        // equals label exactly is returned. If several match, the first one found wins.
        for (View view : found)
            if (view.isShown() && (label.equals(view.getContentDescription() == null ? null : view.getContentDescription().toString())
                    || view instanceof TextView text && label.equals(text.getText().toString()))) return view;
        throw new AssertionError("not on screen: " + label);
    }

    private View view(String label) { return view(window(), label); }

    /**
     * Every click is followed by settle, so any dialog or update it posts is in place before the
     * next lookup.
     */
    private void click(View view) { view.performClick(); settle(); }
    private void click(String label) { click(view(label)); }
    private View tag(String tag) { return home.getWindow().getDecorView().findViewWithTag(tag); }

    /**
     * Each call takes the next started intent from the queue, so successive calls see successive
     * launches; it returns null when none is left.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * A depth-first search that stops at any view not shown, so text inside hidden sections does
     * not count.
     */
    private static boolean shown(View root, String text) {
        if (!root.isShown()) return false;
        if (root instanceof TextView view && view.getText().toString().equals(text)) return true;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (shown(group.getChildAt(i), text)) return true;
        return false;
    }

    @Test public void showsTheRows() {
        ComponentName phone = new ComponentName("com.example.phone", "com.example.phone.Main");
        // Registered as an exported MAIN/LAUNCHER activity before launch, so Home finds it among
        // the installed apps.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone).exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, launcher);
        launch();
        // The titles include row headings, app tiles and content cards, and each must be reachable
        // through shown views only.
        View root = home.rows;
        for (String title : new String[] {"Favourites", "All apps", "Other apps", "Continue watching", "Movies", "SmartTube",
                "Mountain Road", "Northern Lights", "Harbour Lights"})
            assertTrue(title, shown(root, title));
    }

    /** A card shows the poster that its program names, read through ImageCache from the poster's server. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardShowsItsPoster() {
        StandIn.servers();
        launch();
        ArrayList<View> cards = new ArrayList<>();
        home.rows.findViewsWithText(cards, "Mountain Road", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The card's first child holds the poster ImageView as its own first child.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) cards.get(0)).getChildAt(0)).getChildAt(0);
        Bitmap poster = BitmapFactory.decodeFile("stubs/data/tmdb/mountain-road.jpg");
        boolean shown = false;
        // Gives the load up to 40 settle rounds; sameAs requires the drawn bitmap to match the
        // decoded file in size, config and pixels.
        for (int round = 0; round < 40 && !shown; round++) {
            settle();
            shown = image.getDrawable() instanceof BitmapDrawable drawn && poster.sameAs(drawn.getBitmap());
        }
        assertTrue(shown);
    }

    private static final String NETFLIX = "com.netflix.ninja/com.netflix.ninja.MainActivity";
    /**
     * Row id used inside the content-row, row-icon, row-move and section:channel tags.
     */
    private static final String MOVIES_ROW = "com.example.movies:1";

    private void key(View target, int code) {
        // A full press is a down event followed by an up event, then a settle.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) target.dispatchKeyEvent(new KeyEvent(action, code));
        settle();
    }

    private void button(int which) { click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which)); }

    @Test public void launchesAnAppFromItsTile() {
        launch();
        // App tiles are tagged app:<list>:<component>, and all-app-order is the list that holds
        // every app.
        click(tag("app:all-app-order:" + NETFLIX));
        Intent started = started();
        assertEquals(NETFLIX, started.getComponent().flattenToString());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test public void opensACardOrElseOffersTheSourceApp() {
        launch();
        click(view(tag("content-row:" + MOVIES_ROW), "Northern Lights"));
        Intent opened = started();
        // The card must start the source app's activity with ACTION_VIEW and carry the item's id
        // as an extra.
        assertEquals("com.example.movies/.MainActivity " + Intent.ACTION_VIEW, opened.getComponent().flattenToShortString() + " " + opened.getAction());
        assertEquals("11", opened.getStringExtra("id"));

        // The same app answering MAIN only: the card offers the app itself.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(opened.getComponent());
        BoxApps.install(app, "com.example.movies", "Movies");
        click(view(tag("content-row:" + MOVIES_ROW), "Northern Lights"));
        // Once the VIEW filter is gone the click starts nothing; the dialog's positive button then
        // starts the app's main activity.
        assertNull(started());
        assertTrue(shown(window(), "This item can't be opened here."));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.movies/.MainActivity", started().getComponent().flattenToShortString());
    }

    @Test public void savingACardShowsTheSavedRow() {
        launch();
        // A long press opens the card's menu, and settle lets the menu show before its item is
        // clicked.
        view(tag("content-row:" + MOVIES_ROW), "Harbour Lights").performLongClick();
        settle();
        click("Add to favourites");
        assertTrue(shown(tag("content-row:saved"), "Harbour Lights"));
        assertTrue(shown(home.rows, "Saved"));
    }

    @Test public void appMenuFavouritesMovesAndShowsAppInfo() {
        launch();
        tag("app:all-app-order:" + NETFLIX).performLongClick();
        settle();
        click("Add to favourites");
        HomeStore store = new HomeStore(app);
        // A favourited app is stored in the apps list and gets a second tile tagged app:apps:.
        assertTrue(store.list("apps").contains(NETFLIX));
        assertTrue(tag("app:apps:" + NETFLIX).isShown());

        List<String> before = OrderPolicy.complete(store.list("all-app-order"), List.of());
        tag("app:all-app-order:" + NETFLIX).performLongClick();
        settle();
        click("Move");
        // In move mode, LEFT shifts the tile one place earlier and CENTER confirms the move.
        key(home.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_LEFT);
        key(home.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> order = store.list("all-app-order");
        // movies index + 1 = tile index + 2 means tile = movies − 1, so the tile now sits directly
        // before the movies app.
        assertEquals(order.indexOf("com.example.movies/com.example.movies.MainActivity") + 1, order.indexOf(NETFLIX) + 2);

        tag("app:all-app-order:" + NETFLIX).performLongClick();
        settle();
        click("App info");
        Intent info = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.netflix.ninja", info.getDataString());
    }

    @Test public void drawerListsAndOpensApps() {
        launch();
        click(tag("top:All apps"));
        View drawer = window().findViewWithTag("app-drawer");
        assertTrue(shown(drawer, "Netflix") && shown(drawer, "SmartTube"));
        click(view(drawer, "Movies"));
        assertEquals("com.example.movies/.MainActivity", started().getComponent().flattenToShortString());
    }

    @Test public void rowControlsMoveHideRenameAndRestoreRows() {
        launch();
        HomeStore store = new HomeStore(app);
        // The row's position and the tag of the section above it, recorded before the move.
        int place = home.rows.indexOfChild(tag("section:channel:" + MOVIES_ROW));
        String above = (String) home.rows.getChildAt(place - 1).getTag();
        click(tag("row-icon:" + MOVIES_ROW));
        click(tag("row-move:" + MOVIES_ROW));
        // The icon opens the row controls and the first row-move click starts moving. UP lifts the
        // row one place, and the second click ends the move.
        key(tag("row-move:" + MOVIES_ROW), KeyEvent.KEYCODE_DPAD_UP);
        click(tag("row-move:" + MOVIES_ROW));
        assertEquals(place - 1, home.rows.indexOfChild(tag("section:channel:" + MOVIES_ROW)));
        List<String> order = store.list("row-order");
        // "section:" is 8 characters long, so the search for ':' from index 8 finds the colon
        // after the section kind. For example, section:channel:com.example.movies:1 gives
        // com.example.movies:1, which the moved row must now precede in row-order.
        assertTrue(order.indexOf(MOVIES_ROW) < order.indexOf(above.substring(above.indexOf(':', 8) + 1)));

        tag("row-icon:" + MOVIES_ROW).performLongClick();
        settle();
        // The rename dialog gives its EditText focus, so the focused view is the field to type in.
        click("Rename");
        ((EditText) window().findFocus()).setText("Films");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(home.rows, "Films"));

        click(tag("row-icon:" + MOVIES_ROW));
        click(view(tag("section:channel:" + MOVIES_ROW), "Hide"));
        assertTrue(store.list("hidden-rows").contains(MOVIES_ROW));
        // A hidden row's content-row view is removed from the window, not just made invisible.
        assertNull(tag("content-row:" + MOVIES_ROW));

        click(tag("top:Settings"));
        // Show hidden rows in Settings empties hidden-rows, and the row's content view returns.
        click("Show hidden rows");
        assertTrue(store.list("hidden-rows").isEmpty());
        assertNotNull(tag("content-row:" + MOVIES_ROW));
    }

    @Test public void searchFiltersTheRows() {
        launch();
        click(tag("top:Search"));
        ((EditText) window().findFocus()).setText("north");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(home.rows, "Northern Lights"));
        // The filter hides both non-matching cards and app tiles.
        assertTrue(!shown(home.rows, "Harbour Lights") && !shown(home.rows, "Netflix"));
        // The clear control's label includes the active query.
        click("Clear search: north");
        assertTrue(shown(home.rows, "Harbour Lights"));
    }

    @Test public void steshSearchAndVoiceAreHandedToStesh() {
        launch();
        click(tag("top:STESH"));
        Intent search = started();
        assertEquals("ua.tvsearch.app/.MainActivity", search.getComponent().flattenToShortString());
        assertEquals("ua.tvsearch.app.WIDGET_SEARCH", search.getAction());
        assertTrue(search.getBooleanExtra("ua.tvsearch.app.OPEN_KEYBOARD", false));
        click(tag("top:Voice"));
        assertEquals("ua.tvsearch.app.action.START_STEFANIA", started().getAction());
        // In Home's own search dialog, the neutral button sends the typed text as a standard
        // ACTION_SEARCH with SearchManager.QUERY.
        click(tag("top:Search"));
        ((EditText) window().findFocus()).setText("lights");
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent query = started();
        assertEquals(Intent.ACTION_SEARCH, query.getAction());
        assertEquals("lights", query.getStringExtra(SearchManager.QUERY));
    }

    @Test public void withoutSteshItsSetupOpens() {
        // Both the activity and its package are removed, and checkActivities makes starting an
        // unresolvable intent fail, so Home must fall back to SetupActivity.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("ua.tvsearch.app", "ua.tvsearch.app.MainActivity"));
        shadowOf(app.getPackageManager()).removePackage("ua.tvsearch.app");
        shadowOf(app).checkActivities(true);
        launch();
        click(tag("top:STESH"));
        assertEquals(SetupActivity.class.getName(), started().getComponent().getClassName());
    }

    /** A remote button's request for the apps, delivered to the running Home as Android does: paused, new intent, resumed. */
    private void openApps() {
        controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra("info.syvolix.home.OPEN_APPS", true)).resume();
        settle();
    }

    @Test public void openAppsRequestShowsTheDrawerUnlessAHandoverWaits() {
        launch();
        SharedPreferences handover = app.getSharedPreferences("handover", 0);
        // A nonce that expires ten minutes ahead (600 000 ms) makes the open-apps request show the
        // keep-home prompt instead of the drawer. After it is answered, the next request opens the
        // drawer.
        handover.edit().putString("nonce", "n2").putLong("expires", System.currentTimeMillis() + 600_000).commit();
        openApps();
        assertTrue(shown(window(), "Keep this home screen?"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(window().findViewWithTag("app-drawer"));
        openApps();
        assertNotNull(window().findViewWithTag("app-drawer"));
    }

    @Test public void functionsMenuStartsItsScreens() {
        app.getSharedPreferences("home-v1", 0).edit().putInt("look-functions", 0).commit();
        launch();
        click(tag("top:Functions"));
        // Expected classes in the order of R.array.home_function_actions; each label is looked up
        // again and must start the class at the same index. Only the first must carry
        // fromHomeFunctions.
        String[] screens = {QuickSettingsActivity.class.getName(), RecentAppsActivity.class.getName(),
                OverlayToggleActivity.class.getName(), "ua.tvsearch.app.MainActivity",
                PlayerModuleActivity.class.getName(), PowerMenuActivity.class.getName()};
        String[] labels = app.getResources().getStringArray(R.array.home_function_actions);
        for (int item = 0; item < labels.length; item++) {
            click(labels[item]);
            Intent started = started();
            assertEquals(labels[item], screens[item], started.getComponent().getClassName());
            if (item == 0) assertTrue(started.getBooleanExtra("fromHomeFunctions", false));
        }
    }

    private void until(java.util.function.BooleanSupplier done) {
        // Settles up to 20 times and stops as soon as the condition holds, so callers assert the
        // condition again afterwards.
        for (int round = 0; round < 20 && !done.getAsBoolean(); round++) settle();
    }

    private static final String DRIVE = "/dev/bus/usb/001/002";

    /** A USB drive plugged in while Home shows, with the box's local ADB key in place. */
    private void plugDrive() throws Exception {
        // The key pair is written to the files directory before the device appears, so Home can
        // reach the local adb daemon for the eject.
        AdbCrypto.generateAdbKeyPair(data -> java.util.Base64.getEncoder().encodeToString(data)).saveAdbKeyPair(
                new java.io.File(app.getFilesDir(), "rtg2_adb.key"), new java.io.File(app.getFilesDir(), "rtg2_adb.pub"));
        // The mass-storage device is registered with permission granted, and the top bar must then
        // show a tile tagged with the device path, which until waits for before the click.
        shadowOf(home.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(new UsbDevice.Builder(
                DRIVE, 0x0781, 0x5581, UsbConstants.USB_CLASS_MASS_STORAGE, 0, 0, "SanDisk",
                "Ultra", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                }), true);
        until(() -> tag("top:usb:" + DRIVE) != null);
        click(tag("top:usb:" + DRIVE));
    }

    private String ejectCommand() {
        // The exact shell line Home must send to eject DRIVE: UsbStorageEject run through
        // app_process from Home's own APK. The tests script the daemon's answer to this line.
        return "CLASSPATH='" + app.getApplicationInfo().sourceDir
                + "' app_process /system/bin info.syvolix.g2modifier.UsbStorageEject " + DRIVE;
    }

    @Test public void headerShowsTheClockAndEjectsAUsbDrive() throws Exception {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Exit code 0 with the all-volumes-unmounted line counts as a confirmed eject; the next
        // test answers exit code 1 with no output.
        adbd.answer(ejectCommand(), 0, "TZ_USB_ALL_VOLUMES_UNMOUNTED\n");
        launch();
        // With the 24-hour setting, the clock, which is top's third child, reads HH:mm.
        assertTrue(((TextClock) home.top.getChildAt(2)).getText().toString().matches("\\d\\d:\\d\\d"));
        plugDrive();
        // The drive dialog's positive button starts the eject.
        button(DialogInterface.BUTTON_POSITIVE);
        until(() -> shown(window(), "The drive can now be unplugged safely."));
        assertTrue(shown(window(), "The drive can now be unplugged safely."));
        assertTrue(adbd.commands().contains(ejectCommand()));
    }

    @Test public void anUnconfirmedEjectOffersStorageSettings() throws Exception {
        adbd.answer(ejectCommand(), 1, "");
        launch();
        plugDrive();
        button(DialogInterface.BUTTON_POSITIVE);
        String unconfirmed = "The eject could not be confirmed. Eject the drive in storage settings before unplugging it.";
        until(() -> shown(window(), unconfirmed));
        assertTrue(shown(window(), unconfirmed));
        button(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the unconfirmed-eject dialog opens storage settings.
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, started().getAction());
    }

    @Test public void handoverAsksToKeepThisHome() {
        SharedPreferences handover = app.getSharedPreferences("handover", 0);
        handover.edit().putString("nonce", "n1").putLong("expires", System.currentTimeMillis() + 600_000).commit();
        launch();
        assertTrue(shown(window(), "Keep this home screen?"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(handover.getBoolean("confirmed", false));
    }

    @Test public void handoverKeepsHomeByItselfOnceTheRemoteIsBound() {
        SharedPreferences handover = app.getSharedPreferences("handover", 0);
        // With autoKeep set, a stock home recorded and the remote service marked connected, Home
        // confirms the handover by itself and closes the prompt.
        handover.edit().putString("nonce", "n3").putBoolean("autoKeep", true)
                .putLong("expires", System.currentTimeMillis() + 600_000).commit();
        app.getSharedPreferences("home-control", 0).edit().putString("stock-home", "com.google.android.tvlauncher/.MainActivity")
                .putInt("stock-state", 1).putInt("recovery-state", -1).commit();
        // A static flag, reset in finally so that later tests do not see a connected remote.
        RemoteKeysService.connected = true;
        try {
            launch();
            assertTrue(shown(window(), "Keep this home screen?"));
            until(() -> handover.getBoolean("confirmed", false));
            assertTrue(handover.getBoolean("confirmed", false));
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        } finally {
            RemoteKeysService.connected = false;
        }
    }

    /** TOX3: Home's earlier process ran the remote service until the user stopped the app in Settings. */
    @Test public void tox3OffersToTurnTheStoppedRemoteServiceBackOn() throws Exception {
        // That process first: Robolectric keeps the permissions the box grants per process id.
        ShadowProcess.setPid(4100);
        StandIn.box("TOX3");
        app.getSharedPreferences("home-control", 0).edit().putBoolean("activated", true).commit();
        RemoteKeysService remote = Robolectric.setupService(RemoteKeysService.class);
        // Android connects the accessibility service; onServiceConnected is protected.
        java.lang.reflect.Method connected = RemoteKeysService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(remote);
        remote.onDestroy();
        // Android's record of the stop; Home comes back in a new process.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder().setPid(4100).setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
                .setDescription("stop info.syvolix.home due to from pid 4300").setTimestamp(System.currentTimeMillis()).build());
        // The relaunched process gets a new pid, and Home must find the user-requested exit record
        // of its earlier process and offer to restore the remote buttons.
        ShadowProcess.setPid(4200);
        launch();
        assertTrue(shown(window(), "Restore remote buttons"));
        button(DialogInterface.BUTTON_POSITIVE);
        // Accepting writes RemoteKeysService alone into the enabled accessibility services
        // setting.
        assertEquals(new ComponentName(app, RemoteKeysService.class).flattenToString(),
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test public void releaseHistoryListsReleases() {
        launch();
        click(tag("top:Settings"));
        click("What's new");
        assertTrue(shown(window(), "Release history"));
        // Opening the 1.0 entry shows its notes under the title "What's new · 1.0".
        click("1.0");
        assertTrue(shown(window(), "What's new · 1.0"));
    }
}
