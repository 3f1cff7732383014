/*
 * Robolectric test of Home's content row for the com.netflix.ninja package. It registers that
 * package's activity with a launcher filter, builds MainActivity, then polls the window for the
 * view tagged content-row:netflix-new and expects its adapter to hold three items.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NetflixRowTest {
    /** With Netflix installed, Home's Netflix-new row shows the catalogue's items. */
    @Test public void rowShowsTheCatalogue() throws Exception {
        StandIn.box();
        StandIn.servers();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName netflix = new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
        // Adds the activity with a MAIN plus CATEGORY_LEANBACK_LAUNCHER filter, the way a TV app
        // appears as installed to package queries.
        packages.addActivityIfNotPresent(netflix);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(netflix, launcher);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView row = null;
        // findViewWithTag returns null until the row has been added, so the loop stops as soon as
        // it exists or after twenty seconds of wall time, advancing the looper by 100 ms and
        // sleeping 20 ms per pass.
        for (long end = System.currentTimeMillis() + 20_000; row == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            row = home.getWindow().getDecorView().findViewWithTag("content-row:netflix-new");
        }
        assertNotNull(row);
        // Three items are expected in the row's adapter.
        assertEquals(3, row.getAdapter().getItemCount());
    }
}
