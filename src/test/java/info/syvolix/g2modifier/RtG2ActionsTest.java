/*
 * Checks that RtG2Actions.restoreCec reports the box's result. With adbd's default answer it
 * returns "CEC Volume Control enabled". When the scripted command exits with 255, the Result
 * carries that code and the shell output unchanged.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtG2ActionsTest {
    @Test public void restoringCecReportsTheBoxsExitStatus() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        Context context = RuntimeEnvironment.getApplication();
        String command = "cmd hdmi_control cec_setting set volume_control_enabled 1 >/dev/null";
        assertEquals("CEC Volume Control enabled", RtG2Actions.restoreCec(context).output);
        // Scripts the exact command string restoreCec is expected to run, so any change to its
        // wording breaks this test.
        adbd.answer(command, 255, "Unknown setting\n");
        LocalAdbShell.Result failed = RtG2Actions.restoreCec(context);
        assertEquals(255, failed.code);
        assertEquals("Unknown setting\n", failed.output);
    }
}
