/*
 * End-to-end Robolectric test of an additional remote. The AdditionalRemotesActivity screen is
 * clicked to start learning, key events are fed to a connected RemoteKeysService, and the captured
 * button is given an action through the dialog the screen opens. REMOTE and connect are also used
 * by AdditionalRemoteControllerTest, so changing the device here changes that test too. Views are
 * found by content description or button text, and every click is followed by an idle of the main
 * looper, so dialogs and list updates exist before the next lookup.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdditionalRemotesActivityTest {
    /**
     * Input device id of the remote; every event built here carries it, and InputDevice.getDevice
     * looks the registered device up by it.
     */
    static final int REMOTE = 7;

    /** A Bluetooth remote that is not the profile's own, as InputManager lists it. */
    static void connect(Context context) {
        // Registers an external keyboard-source device whose descriptor, "ur02-remote", is the id
        // the controller test uses for its record.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(REMOTE).setName("UR02 Remote").setDescriptor("ur02-remote").setExternal(true)
                .setSources(InputDevice.SOURCE_KEYBOARD).setVendorId(0x1234).setProductId(1).build());
    }

    /**
     * Returns the boolean that the service's onKeyEvent gives for an event stamped with the
     * current uptime.
     */
    static boolean press(RemoteKeysService service, int action, int key, int scan) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, key, 0, 0, REMOTE, scan, 0, InputDevice.SOURCE_KEYBOARD);
        // Robolectric's KeyEvent does not look its device up by id.
        shadowOf(event).setDevice(InputDevice.getDevice(REMOTE));
        return service.onKeyEvent(event);
    }

    @Test public void learnedButtonRunsItsAssignedActionThroughTheRemoteService() {
        StandIn.box();
        Context context = RuntimeEnvironment.getApplication();
        connect(context);
        RemoteKeysService service = Robolectric.setupService(RemoteKeysService.class);
        service.onServiceConnected();
        AdditionalRemotesActivity screen = Robolectric.buildActivity(AdditionalRemotesActivity.class).setup().get();

        click(screen.getWindow().getDecorView(), "UR02 Remote · configure");
        click(screen.getWindow().getDecorView(), "Add / learn button");
        // While learning, the service takes the down press and captures it; the idle lets the
        // screen show the button's gesture menu.
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        shadowOf(Looper.getMainLooper()).idle();
        // The captured button opens its gesture menu: single press → Power menu.
        click(dialog(), "Single press: Original / unassigned");
        click(dialog(), "Power menu");
        // The matching up is also taken, after the single-press action was chosen.
        assertTrue(press(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        // The screen's list now names the button by its label together with its action.
        assertNotNull(find(screen.getWindow().getDecorView(), "Green → Power menu"));

        // With only a single press assigned, the start is already recorded when the up returns, so
        // no looper idle is needed before reading it.
        assertTrue(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        assertTrue(press(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0x190));
        assertEquals(PowerMenuActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Decor view of the most recently shown dialog; throws a NullPointerException if no dialog has
     * been shown.
     */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /**
     * Fails with the text as its message when nothing matches, and idles the main looper after the
     * click so that whatever the click posted has run.
     */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view whose content description equals text, or a
     * Button whose text equals it; a null description is compared as "".
     */
    static View find(View view, String text) {
        if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
