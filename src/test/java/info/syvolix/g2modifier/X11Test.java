/*
 * Runs the X11 jobs against a box set up with StandIn.box("X11"), with the HDMI-CEC volume query
 * answered as off. One test follows the control centre's row to X11SettingsActivity and checks
 * that turning CEC volume on sends the set command and updates the global setting while
 * InfoOverlayService exists. Another checks that the AISR button starts the vision app's panel
 * toggle. The third activates setup, checks that the keyboard layout command ran, and then checks
 * that the display guard resets density when the display changes.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;

/** The NEXON X11's own jobs, on the stand-in box playing X11 (SDK 34, its adbd on port 1325). */
@RunWith(RobolectricTestRunner.class)
public class X11Test {
    /**
     * The set command in the first test ends with CEC, so a single answer reports the new state.
     */
    private static final String CEC = "cmd hdmi_control cec_setting get volume_control_enabled";
    private final Application app = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;

    @Before public void box() throws Exception {
        StandIn.box("X11");
        adbd = StandIn.adbd();
        // The box's HDMI-CEC volume control, as `cmd hdmi_control` reports it: off.
        adbd.answer(CEC, 0, "volume_control_enabled = 0\n");
    }

    @Test public void controlCentreRowOpensX11SettingsWhoseVolumeChoiceReachesTheBox() {
        // commit writes synchronously, so the activity reads the activated state on its first
        // creation.
        app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        String set = "cmd hdmi_control cec_setting set volume_control_enabled 1 >/dev/null && " + CEC;
        adbd.answer(set, 0, "volume_control_enabled = 1\n");
        MainActivity centre = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) StandIn.find(centre.getWindow().getDecorView(), "Sleep and volume control.").getParent()).getChildAt(2).performClick();
        // The row is found through its description's parent, whose third child opens settings. The
        // started activity is polled for because the start may happen later.
        RecentAppsActivityTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(X11SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The control service keeps the X11 runtime, which applies the screen's choices over the box's shell.
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        X11SettingsActivity settings = Robolectric.buildActivity(X11SettingsActivity.class, opened).setup().get();
        StandIn.find(settings.getWindow().getDecorView(), "TV volume via HDMI-CEC").performClick();
        // The global setting reaching 1 shows that the read-back answer was applied; -1 is the
        // default while the setting is absent.
        RecentAppsActivityTest.until(() -> Settings.Global.getInt(app.getContentResolver(), "hdmi_control_volume_control_enabled", -1) == 1);
        assertTrue(adbd.commands().contains(set));
        service.destroy();
    }

    @Test public void aisrButtonTogglesAiVisionsMoviePanel() {
        BoxApps.vision(app);
        X11SettingsActivity settings = Robolectric.buildActivity(X11SettingsActivity.class).setup().get();
        StandIn.find(settings.getWindow().getDecorView(), "AI VISION · AISR").performClick();
        Intent panel = shadowOf(app).getNextStartedActivity();
        // The click targets the vision app's entry activity with the TOGGLE_PANEL action, which is
        // why BoxApps.vision runs first.
        assertEquals("info.syvolix.g2svision.MoviePanelEntryActivity", panel.getComponent().getClassName());
        assertEquals("info.syvolix.g2svision.TOGGLE_PANEL", panel.getAction());
    }

    @Test public void setupScreenAppliesTheKeyboardLayoutAndTheDisplayGuardUndoesTheVendorDensity() {
        StandIn.grants();
        // X11KeyboardBridge's report once the box's app_process has run it as the shell user.
        String layout = "CLASSPATH='" + app.getApplicationInfo().sourceDir
                + "' app_process /system/bin info.syvolix.g2modifier.X11KeyboardBridge apply";
        adbd.answer(layout, 0, "TZ_X11_LAYOUT_OK\n");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Button activate = (Button) StandIn.find(setup.getWindow().getDecorView(), "ACTIVATE");
        activate.performClick();
        // The button is enabled again only once activation has finished.
        RecentAppsActivityTest.until(activate::isEnabled);
        assertTrue(adbd.commands().contains(layout));
        // The service is built from the intent that activation started, so it sees the same
        // extras.
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class,
                shadowOf(app).getNextStartedService()).create();
        // The first "wm size && wm density" query shows that the guard has read the display.
        RecentAppsActivityTest.until(() -> adbd.commands().contains("wm size && wm density"));
        // The TV switches to a 4K panel shown at 1080p with the vendor's doubled density: the guard looks again.
        adbd.answer("wm size && wm density", 0,
                "Physical size: 3840x2160\nOverride size: 1920x1080\nPhysical density: 320\nOverride density: 640\n");
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w960dp-h540dp");
        // The display change makes the guard query again; the reset command being followed by the
        // re-query shows that it undid the override.
        RecentAppsActivityTest.until(() -> adbd.commands().contains("wm density reset && wm size && wm density"));
        service.destroy();
    }
}
