/*
 * Robolectric tests of this package's MainActivity, pressing each row's button and checking what
 * resulted: the Intent Android was asked for, the shell commands recorded by BoxAdbd,
 * Settings.Global values, preferences, toasts or the audit text. open registers handler apps for
 * market links, https links and document picking before building the screen. press clicks a
 * button, idles the main looper until the button is enabled again, and then reduces the first
 * recorded activity or service start to a string, which is what most assertions compare.
 * savedStockHome and handler are static and package-visible.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The control centre's rows, each pressed as on the box: what the box, Android or the app's services got. */
@RunWith(RobolectricTestRunner.class)
public class ControlCentreTest {
    /**
     * The application the screen runs in; all recorded starts and stops, preferences and toasts
     * are read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;
    private MainActivity screen;

    @Before public void open() throws Exception {
        StandIn.box();
        // Keeps the returned BoxAdbd, whose commands() lists each command the screen sent, in
        // order.
        adbd = StandIn.adbd();
        BoxApps.vision(app);
        handler(app, "com.android.vending", Intent.ACTION_VIEW, "market");
        handler(app, "com.android.browser", Intent.ACTION_VIEW, "https");
        handler(app, "com.android.documentsui", Intent.ACTION_OPEN_DOCUMENT, null);
        BoxApps.settings(app);
        // The screen is built only after the handler apps exist.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void screenAndAppRowsStartTheirActivities() {
        assertEquals(SetupActivity.class.getName(), press("OPEN SETUP", 0));
        assertEquals("info.syvolix.g2svision.MainActivity", press("OPEN AI VISION", 0));
        assertEquals("info.syvolix.g2svision.MoviePanelEntryActivity", press("OPEN PANEL", 0));
        assertEquals(AutostartActivity.class.getName(), press("OPEN LIST", 0));
        // Several rows share the label OPEN; nth counts matches in tree order, so index 0 is this
        // row and index 1 the settings row below.
        assertEquals(DiagnosticsActivity.class.getName(), press("OPEN", 0));
        assertEquals(UpdateActivity.class.getName(), press("CHECK UPDATES", 0));
        // The settings intent has no component outside com.android. packages and no data, so press
        // reports its action.
        assertEquals(Settings.ACTION_SETTINGS, press("OPEN", 1));
        assertEquals(RemoteButtonsActivity.class.getName(), press("ASSIGN", 0));
        // Implicit intents are reported by their data string; the two store rows send market links
        // that differ only in the package id.
        assertEquals("market://details?id=com.alphainventor.filemanager", press("OPEN GOOGLE PLAY", 0));
        assertEquals("market://details?id=org.localsend.localsend_app", press("OPEN GOOGLE PLAY", 1));
        // The document picker intent has no data, so press returns its action.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, press("OPEN FILE", 0));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, press("DEFAULT APPS", 0));
        assertEquals("info.syvolix.home.MainActivity", press("OPEN HOME", 0));
        assertEquals("https://acmetv.example/g2-modifier/", press("OPEN ACMETV", 0));
    }

    @Test public void boxRowsSendTheirCommands() {
        press("TEST", 0);
        press("REBOOT", 0);
        press("REBOOT RECOVERY", 0);
        press("SET 25/25", 0);
        press("ENABLE CEC VOLUME", 0);
        // After these five presses, exactly five commands are recorded, in press order.
        assertEquals(List.of("getprop ro.product.model; id", "reboot", "reboot recovery",
                "cmd hdmi_control cec_setting set volume_control_enabled 0 >/dev/null; sleep 1; "
                        + "i=0; while [ $i -lt 30 ]; do input keyevent 24; i=$((i+1)); done",
                "cmd hdmi_control cec_setting set volume_control_enabled 1 >/dev/null"), adbd.commands());
        // The AFR row's label shows its state. Pressing it flips Off to On and sends a sixth
        // command, at index 5, that runs box-afr.sh under nohup.
        press("YouTube AFR · Off", 0);
        assertEquals("YouTube AFR · On", find("YouTube AFR · On", 0).getText().toString());
        assertEquals(true, adbd.commands().get(5).contains("nohup sh box-afr.sh"));
    }

    @Test public void overlayAndServiceRowsReachTheControlService() {
        press("START SERVICE", 0);
        // Without the overlay permission the box is asked to grant it; the stand-in runs nothing.
        assertEquals(List.of("cmd appops set info.syvolix.home SYSTEM_ALERT_WINDOW allow"), adbd.commands());
        ShadowSettings.setCanDrawOverlays(true);
        // press prints the service action, and a start with no action prints "null". So ACTIVATE
        // starts the service without an action, while the next rows send the toggle and power-menu
        // actions.
        assertEquals(InfoOverlayService.class.getName() + " null", press("ACTIVATE", 0));
        assertEquals(InfoOverlayService.class.getName() + " info.syvolix.home.action.TOGGLE_OVERLAY", press("SHOW / HIDE", 0));
        assertEquals(InfoOverlayService.class.getName() + " info.syvolix.home.POWER_MENU", press("OPEN MENU", 0));
        press("STOP", 0);
        // STOP asks Android to stop the service and writes activated as false; the getBoolean
        // default of true makes that write necessary for the check to pass.
        assertEquals(InfoOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, app.getSharedPreferences("home-control", Context.MODE_PRIVATE).getBoolean("activated", true));
    }

    @Test public void animationRowsSetAndRestoreTheScales() {
        press("SET 0.5×", 0);
        // Each scale is read with a default other than the expected value, so each check passes
        // only when the row wrote the setting.
        assertEquals(0.5f, Settings.Global.getFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f), 0);
        press("DISABLE ANIMATIONS", 0);
        assertEquals(0f, Settings.Global.getFloat(app.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 1f), 0);
        press("RESTORE", 0);
        assertEquals(1f, Settings.Global.getFloat(app.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 0f), 0);
    }

    @Test public void deviceAuditDescribesTheBox() {
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 0.5f);
        // The audit button is clicked directly, without press's wait for the button.
        // RecentAppsActivityTest.until is given the condition that the audit text mentions the
        // window scale set above.
        find("REFRESH AUDIT", 0).performClick();
        RecentAppsActivityTest.until(() -> audit().contains("window 0.5x"));
        assertEquals("DEVICE=RockTek RT-G2 Next", audit().split("\n")[0]);
    }

    /**
     * Text of the audit view, or "" while no view starting with DEVICE= exists yet, so a repeated
     * check never meets null.
     */
    private String audit() {
        android.widget.TextView shown = audit(screen.getWindow().getDecorView());
        return shown == null ? "" : shown.getText().toString();
    }

    private static android.widget.TextView audit(View view) {
        // Pattern-matching instanceof binds text and group; the audit is the first TextView, depth
        // first, whose text starts with "DEVICE=".
        if (view instanceof android.widget.TextView text && text.getText().toString().startsWith("DEVICE=")) return text;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            android.widget.TextView found = audit(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void restoreHomeGivesTheSavedStockLauncherBack() {
        // savedStockHome primes the preferences and the BoxAdbd answers, and returns the command
        // the restore must send.
        String restore = savedStockHome(app, adbd);
        press("RESTORE HOME", 0);
        // The restore command is the second command recorded.
        assertEquals(restore, adbd.commands().get(1));
        // The toast's second line reports the verified result built from the canned answers.
        assertEquals("Stock HOME visible; original package states verified", ShadowToast.getTextOfLatestToast().split("\n")[1]);
    }

    /** The stock launcher that the PC installer saved, and the box's answers once it is back; returns the restore command. */
    static String savedStockHome(Context app, BoxAdbd adbd) {
        String stock = "com.google.android.tvlauncher/.MainActivity";
        // The saved launcher, its state and a recovery state of -1 go to home-control, the same
        // preferences the screen's other tests use.
        app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                .putString("stock-home", stock).putInt("stock-state", 1).putInt("recovery-state", -1).commit();
        // The box answers that the current user is 0, the user id named by the query and restore
        // commands below.
        adbd.answer("am get-current-user", 0, "0\n");
        // The query prints the marker lines __HOME__, __WINDOW__, __STOCK__ and __RECOVERY__, each
        // followed by its section's output. The canned answer gives the stock launcher as HOME, as
        // the focused window and as enabled=1, and leaves the recovery section empty.
        adbd.answer("echo __HOME__; cmd package resolve-activity --brief --user 0 -a android.intent.action.MAIN -c android.intent.category.HOME; "
                + "echo __WINDOW__; dumpsys window | grep mCurrentFocus; echo __STOCK__; dumpsys package com.google.android.tvlauncher | grep 'User 0:.*enabled='; "
                + "echo __RECOVERY__; dumpsys package com.google.android.tungsten.setupwraith | grep 'User 0:.*enabled='; true", 0,
                "__HOME__\n" + stock + "\n__WINDOW__\n  mCurrentFocus=Window{5 u0 com.google.android.tvlauncher/com.google.android.tvlauncher.MainActivity}\n"
                        + "__STOCK__\n    User 0: installed=true enabled=1\n__RECOVERY__\n");
        // The restore enables the launcher package, sets it as the home activity, starts it and
        // waits with -W, then enables the package again; && stops the chain at the first failing
        // step.
        return "pm enable --user 0 com.google.android.tvlauncher && cmd package set-home-activity --user 0 " + stock
                + " && am start -W --user 0 -n " + stock + " && pm enable --user 0 com.google.android.tvlauncher";
    }
    /** A stand-in app of the box that handles `action` (with `scheme`, if any). */
    static void handler(Context app, String pkg, String action, String scheme) {
        // An exported activity named pkg.Handler, added only when not already present.
        ComponentName component = new ComponentName(pkg, pkg + ".Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).exported = true;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try { filter.addDataType("*/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        }
        // With a scheme set, only intents whose data uses that scheme match, such as market: or
        // https: links.
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Presses the nth button labelled `label` and waits for its row to finish; returns what Android was asked to start. */
    private String press(String label, int nth) {
        Button button = find(label, nth);
        assertNotNull(label, button);
        button.performClick();
        // The button counts as busy while it is disabled; the loop idles the looper every 20 ms
        // until the button is enabled again, giving up after 20 s of wall time.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (button.isEnabled()) break;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Only the next recorded activity start is read. An explicit component outside
        // com.android. packages gives its class name; otherwise press returns the data string, and
        // failing that the action.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) return started.getComponent() != null && !started.getComponent().getPackageName().startsWith("com.android.")
                ? started.getComponent().getClassName() : started.getData() != null ? started.getDataString() : started.getAction();
        // Without an activity start, a service start gives its class and action joined by a space;
        // the result is null when neither happened.
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName() + " " + service.getAction();
    }

    private Button find(String label, int nth) {
        return find(screen.getWindow().getDecorView(), label, new int[]{nth});
    }

    /**
     * skip is a one-element array shared by all recursive calls, so the count of matches still to
     * pass survives across branches. The post-decrement runs only when the label matches, so nth 1
     * passes the first match and returns the second.
     */
    private static Button find(View view, String label, int[] skip) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText()) && skip[0]-- == 0) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label, skip);
            if (found != null) return found;
        }
        return null;
    }
}
