/*
 * Exercises the setup screen through its buttons. Each test finds a button by label, clicks it,
 * and waits until the button is enabled again. It then reads the status text from the last view of
 * the screen's first column. Activation is checked against the shell commands the BoxAdbd
 * recorded, the service that was started, and the status heading. The other tests check that a
 * package's version is listed in the status and that a row opens developer settings.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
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

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * adbd is kept so the tests can read back, in order, the shell commands that the screen sent.
     */
    private BoxAdbd adbd;
    private SetupActivity screen;

    @Before public void open() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        screen = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    @Test public void activationGrantsThroughLocalAdbAndStartsTheControlService() throws Exception {
        StandIn.grants();
        // The components that the remote's default buttons open.
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        BoxApps.vision(app);
        BoxApps.settings(app);
        press("ACTIVATE");
        // The first two commands must be "id" and then one chained grant: the
        // WRITE_SECURE_SETTINGS grant plus two appops. subList(0, 2) ignores anything the screen
        // sends afterwards.
        assertEquals(List.of("id", "pm grant info.syvolix.home android.permission.WRITE_SECURE_SETTINGS"
                + " && appops set info.syvolix.home SYSTEM_ALERT_WINDOW allow && appops set info.syvolix.home REQUEST_INSTALL_PACKAGES allow"),
                adbd.commands().subList(0, 2));
        assertEquals(InfoOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The status must begin with "ACTIVATED" followed by the model line; the status text is
        // also the failure message, so a failure shows all of it.
        assertTrue(status(), status().startsWith("ACTIVATED\nModel: RT-G2 Next"));
    }

    @Test public void statusListsTheBundledComponents() {
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        press("CHECK STATUS");
        // The installed package appears on its own "label: version" line, with version 1.0 as
        // given to BoxApps.install.
        assertTrue(status(), status().contains("\nSTESH: 1.0\n"));
    }

    @Test public void developerSettingsRowOpensThem() {
        press("DEVELOPER SETTINGS");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * press relies on the screen disabling the button while it works. It idles the main looper
     * every 20 ms until the button is enabled again, or gives up after 20 seconds. A button that
     * stays enabled ends the loop after the first idle.
     */
    private void press(String label) {
        Button button = (Button) AdditionalRemotesActivityTest.find(screen.getWindow().getDecorView(), label);
        button.performClick();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (button.isEnabled()) break;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * status depends on the view layout: the content view's first child holds a column as its own
     * first child, and the column's last child is the status TextView. A change to that layout
     * breaks these casts.
     */
    private String status() {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        android.view.ViewGroup column = (android.view.ViewGroup) root.getChildAt(0);
        return ((android.widget.TextView) column.getChildAt(column.getChildCount() - 1)).getText().toString();
    }
}
