package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
    private static final String READ = "cmd hdmi_control cec_setting get power_control_mode";
    private final Application app = RuntimeEnvironment.getApplication();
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

    @Test public void durationArmsTheSleepAlarm() {
        AdditionalRemotesActivityTest.click(screen.getWindow().getDecorView(), "30 min");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(SleepTimer.ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(SleepTimer.state(app).active);
        assertEquals(30 * 60_000L, SleepTimer.state(app).remainingMillis, 60_000L);
    }

    @Test public void cecModeIsSetOnTheBox() {
        AdditionalRemotesActivityTest.click(screen.getWindow().getDecorView(), "Box only");
        RecentAppsActivityTest.until(() -> adbd.commands().contains("cmd hdmi_control cec_setting set power_control_mode none"));
    }
}
