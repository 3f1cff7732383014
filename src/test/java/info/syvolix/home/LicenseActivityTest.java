/*
 * Robolectric test that opens LicenseActivity with the manage extra set, presses its "Check again"
 * button, then waits until the refusal text asking for the activation code appears and checks that
 * the screen has not started finishing.
 */
package info.syvolix.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import info.syvolix.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    /**
     * Without the licence server's key (the app ships none) the licence stays refused: after
     * "Check again" the screen asks for the original activation code.
     */
    @Test public void checkAgainEndsRefused() throws Exception {
        StandIn.box();
        StandIn.servers();
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class).putExtra("manage", true)).setup().get();
        ViewGroup root = screen.findViewById(android.R.id.content);
        StandIn.find(root, "Check again").performClick();
        View refused = null;
        // Loops for up to twenty seconds of wall time: each pass advances the paused main looper
        // by one second so posted delays elapse, searches for the refusal text, then sleeps 20 ms
        // so work on other threads can post its result before the next pass.
        for (long end = System.currentTimeMillis() + 20_000; refused == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            refused = StandIn.find(root, "Choose Activation code and enter the original code for this box.");
        }
        assertNotNull(refused);
        // A refusal leaves the activity open instead of closing it.
        assertFalse(screen.isFinishing());
    }
}
