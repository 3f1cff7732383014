/*
 * Arms a one-minute sleep timer before each test, with exact alarms allowed and auto-scheduled,
 * then advances the main looper clock so the alarm fires. The receiver finishes on its own thread,
 * so results are polled from SleepTimer.state and from the first "TZSleepTimer" log entry. Holding
 * SleepTimer's class lock while the alarm fires lets the cancel win the race. A
 * MY_PACKAGE_REPLACED broadcast must re-arm an identical alarm after the old one has been dropped.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SleepTimerReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;

    @Before public void timer() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With auto-scheduling on, the alarm's PendingIntent is delivered once the looper clock
        // passes its trigger time, which is what lets idleFor fire it.
        ShadowAlarmManager.setAutoSchedule(true);
        // A one-minute timer matches the one-minute idleFor in the tests.
        SleepTimer.afterMinutes(context, 1);
    }

    @Test public void dueTimerPutsTheBoxToSleep() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The receiver's thread logs the outcome and then records it as the timer's result.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && !"slept".equals(SleepTimer.state(context).result); ) Thread.sleep(20);
        // A due timer ends with the result "slept", the sent-command log message, and exactly one
        // shell command: the key event.
        assertEquals("slept", SleepTimer.state(context).result);
        assertEquals("Native sleep command sent", outcome());
        assertEquals(List.of("input keyevent 223"), adbd.commands());
    }

    @Test public void timerCancelledBeforeDispatchSendsNothing() throws Exception {
        // The receiver's thread waits for SleepTimer's lock in beginDispatch while the timer is cancelled.
        synchronized (SleepTimer.class) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // cancel returns true because the timer is still pending. Once the lock is released,
            // the receiver logs the cancellation and sends nothing to adbd.
            assertTrue(SleepTimer.cancel(context));
        }
        assertEquals("Sleep cancelled before dispatch", outcome());
        assertTrue(adbd.commands().isEmpty());
    }

    @Test public void updateRearmsTheTimer() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // armed keeps the original trigger time and intent data, so they can be compared after the
        // alarm is cancelled.
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getNextScheduledAlarm();
        // Android drops the app's alarms when it replaces the package, then sends this to the manifest's receivers.
        alarms.cancel(armed.operation);
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(alarms).getNextScheduledAlarm();
        // The re-armed alarm must keep the same trigger time and the same data URI as the one that
        // was dropped.
        assertEquals(armed.getTriggerAtMs(), again.getTriggerAtMs());
        assertEquals(shadowOf(armed.operation).getSavedIntent().getData(), shadowOf(again.operation).getSavedIntent().getData());
    }

    /**
     * Returns the message of the first log entry under the tag, polling every 20 ms for up to 20
     * seconds. It returns null if nothing is logged, which then fails the caller's equality check.
     */
    private static String outcome() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TZSleepTimer")) return item.msg;
        }
        return null;
    }
}
