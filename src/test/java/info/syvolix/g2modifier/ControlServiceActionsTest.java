package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The control service's jobs (overlay, screenshot, system power dialog) from the screens and remote paths that ask for them. */
@RunWith(RobolectricTestRunner.class)
public class ControlServiceActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;
    private ServiceController<InfoOverlayService> service;

    @Before public void start() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(InfoOverlayService.class).create();
    }

    @After public void stop() {
        service.destroy();
    }

    @Test public void powerMenuCommandsReachTheBox() {
        PowerMenuActivity menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
        click(menu, "Power off");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(menu::isFinishing);
        click(Robolectric.buildActivity(PowerMenuActivity.class).setup().get(), "Sleep");
        until(() -> adbd.commands().contains("input keyevent 223"));
        assertTrue(adbd.commands().contains("reboot -p"));
        // The system dialog and the screenshot go through the control service.
        click(Robolectric.buildActivity(PowerMenuActivity.class).setup().get(), "System power menu");
        click(Robolectric.buildActivity(PowerMenuActivity.class).setup().get(), "Screenshot");
        until(() -> adbd.commands().contains("input keyevent --longpress 26")
                && adbd.commands().contains("mkdir -p /sdcard/Pictures; screencap -p /sdcard/Pictures/SYVOLIX_RTG2.png"));
    }

    @Test public void toggleFromTheRemoteShowsAndHidesTheOverlay() {
        Robolectric.buildActivity(OverlayToggleActivity.class).setup();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(InfoOverlayService.ACTION_TOGGLE_OVERLAY, toggle.getAction());
        service.withIntent(toggle).startCommand(0, 1);
        until(() -> overlay() != null);
        // The shown overlay reads the box's figures over local ADB, at most every 3.5 s of its ticks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        until(() -> adbd.commands().stream().anyMatch(command -> command.startsWith("head -n 1 /proc/stat; echo __TZ_TEMP__")));
        new OverlayToggleReceiver().onReceive(app, new Intent(InfoOverlayService.ACTION_TOGGLE_OVERLAY));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(null, overlay());
    }

    @Test public void remoteButtonSetupTapsTheSettingsEntry() {
        String dump = "uiautomator dump /sdcard/tz-remote-buttons.xml >/dev/null 2>&1; cat /sdcard/tz-remote-buttons.xml";
        adbd.answer(dump, 0, "<node index=\"3\" text=\"Set up remote buttons\" class=\"android.widget.TextView\" bounds=\"[100,200][300,260]\" />");
        // What the control centre's remote-button row sends after opening Settings.
        app.sendBroadcast(new Intent("info.syvolix.home.NAVIGATE_REMOTE_BUTTONS").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        until(() -> adbd.commands().contains("input tap 200 230"));
    }

    private View overlay() {
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.view.WindowManager.class))).getViews())
            if (view instanceof android.widget.TextView text && text.getText().toString().startsWith("SYVOLIX")) return view;
        return null;
    }

    private static void click(android.app.Activity screen, String label) {
        AdditionalRemotesActivityTest.click(screen.getWindow().getDecorView(), label);
    }

    private static void until(BooleanSupplier done) {
        RecentAppsActivityTest.until(done);
    }
}
