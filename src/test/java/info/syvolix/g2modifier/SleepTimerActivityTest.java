/*
 * Checks that the sleep timer screen's HDMI-CEC choice reaches the box. The power_control_mode
 * read is answered with "to_tv", and the test waits until the "Box only" button is fully opaque.
 * It then clicks the button, waits for the mode to be read back, and looks for the matching set
 * command among the recorded shell commands.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertTrue;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
    /**
     * READ must be answered before the activity is built, so that the screen's first read gets
     * "to_tv".
     */
    private static final String READ = "cmd hdmi_control cec_setting get power_control_mode";
    private BoxAdbd adbd;
    private SleepTimerActivity screen;

    @Before public void open() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        adbd.answer(READ, 0, "to_tv\n");
        screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        // The CEC buttons take clicks once the box's mode is read and shown.
        RecentAppsActivityTest.until(() -> AdditionalRemotesActivityTest.find(screen.getWindow().getDecorView(), "Box only").getAlpha() == 1f);
    }

    @Test public void cecModeIsSetOnTheBox() {
        AdditionalRemotesActivityTest.click(screen.getWindow().getDecorView(), "Box only");
        // The buttons take clicks again once the mode is read back after the change.
        RecentAppsActivityTest.until(() -> AdditionalRemotesActivityTest.find(screen.getWindow().getDecorView(), "Box only").getAlpha() == 1f);
        // "Box only" is sent to the box as the mode value "none".
        assertTrue(adbd.commands().contains("cmd hdmi_control cec_setting set power_control_mode none"));
    }
}
