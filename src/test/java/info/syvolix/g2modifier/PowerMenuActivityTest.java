/*
 * Drives the power menu from button to box. The test finds the Reboot button by its text and
 * confirms the dialog. It then polls until the activity finishes and checks that the adbd returned
 * by StandIn.adbd received only a reboot command and that the toast reported it.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PowerMenuActivityTest {
    @Test public void confirmedRebootReachesTheBox() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        PowerMenuActivity menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
        // The button is found by its visible label anywhere under the content view, so renaming
        // the label breaks this lookup.
        button((ViewGroup) menu.findViewById(android.R.id.content), "Reboot").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 20 s, idling the main looper every 20 ms, because the command and the finish
        // happen after the click returns.
        long end = System.currentTimeMillis() + 20_000;
        while (!menu.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // List equality means reboot must be the only command; any other shell call fails the
        // test.
        assertEquals(List.of("reboot"), adbd.commands());
        assertEquals("Command sent", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    /**
     * Depth-first search for the first Button whose text equals the given text, returning null if
     * none matches. When a child group contains a match, the search of that group is run again to
     * return the result.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) return button((ViewGroup) child, text);
        }
        return null;
    }
}
