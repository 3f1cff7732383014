/*
 * Tests the recent apps screen against scripted adbd answers: the current user id, a recents dump
 * with one task for the installed package, and a package dump that reports it stopped. open builds
 * the screen and waits for its Open button. The tests check that Open starts the app's main
 * activity and that Close app sends a force-stop for user 0. until is the polling helper that
 * other tests in this package also call.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentAppsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BoxAdbd adbd;
    private RecentAppsActivity screen;

    @Before public void open() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        BoxApps.install(app, "com.netflix.ninja", "Netflix");
        // 10050 is the uid the recents dump shows: A=10050, and u0a50 is the same uid in Android's
        // short form. This ties the task to the installed package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.netflix.ninja").applicationInfo.uid = 10050;
        adbd.answer("am get-current-user", 0, "0\n");
        // Netflix's task has ended its activities, as after Back: opening it launches the app afresh.
        adbd.answer("dumpsys activity recents", 0, "ACTIVITY MANAGER RECENT TASKS (dumpsys activity recents)\n"
                + "  * Recent #0: Task{5 #42 type=standard A=10050:com.netflix.ninja}\n"
                + "    userId=0 effectiveUid=u0a50\n    taskId=42 \n    mActivityComponent=com.netflix.ninja/.MainActivity\n");
        adbd.answer("dumpsys package com.netflix.ninja", 0, "    User 0: ceDataInode=1 installed=true stopped=true enabled=0\n");
        screen = Robolectric.buildActivity(RecentAppsActivity.class).setup().get();
        // Setup is done only once the Open button has appeared.
        until(() -> find("Open") != null);
    }

    @Test public void openingARecentAppLaunchesIt() {
        find("Open").performClick();
        until(screen::isFinishing);
        assertEquals("com.netflix.ninja.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void closingARecentAppForceStopsItOnTheBox() {
        find("Close app").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until at least five commands have arrived. Entries 2 to 4 must then be the user
        // lookup, the force-stop for that user and the package dump, in that order.
        until(() -> adbd.commands().size() >= 5);
        assertEquals(List.of("am get-current-user", "am force-stop --user 0 com.netflix.ninja", "dumpsys package com.netflix.ninja"),
                adbd.commands().subList(2, 5));
    }

    /**
     * Delegates to the text search in AdditionalRemotesActivityTest over the whole window.
     */
    private View find(String text) {
        return AdditionalRemotesActivityTest.find(screen.getWindow().getDecorView(), text);
    }

    /**
     * Polls for up to 20 s, idling the main looper and then sleeping 20 ms, and asserts done at
     * the end. An interrupt becomes an AssertionError, so callers need no throws clause.
     */
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(done.getAsBoolean());
    }
}
