/*
 * Checks that the launcher, started on an installation marked as initialized, shows the
 * release-notes dialog for 1.0 and stores it as seen. It installs one TV-launcher app, starts
 * MainActivity with window focus, then advances the main looper until a dialog appears.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import info.syvolix.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {
    @Test public void anExistingInstallationSeesThisVersionsHighlights() throws Exception {
        StandIn.box();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes the flag synchronously, so it is in place before the activity is
        // created.
        app.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();
        // One exported activity that answers MAIN in the leanback launcher category gives the
        // launcher a TV app.
        ComponentName tv = new ComponentName("com.example.tv", "com.example.tv.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ActivityInfo info = packages.addActivityIfNotPresent(tv);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(tv, filter);
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        long end = System.currentTimeMillis() + 10_000;
        // Each turn waits 20 ms of real time and advances the paused main looper by 500 ms. The
        // loop gives up after 10 seconds.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("What's new · 1.0", shadowOf(shown).getTitle().toString());
        // Only the first 31 characters are compared, which are exactly the first highlight line.
        assertEquals("• SYVOLIX Home: the TV launcher", shadowOf(shown).getMessage().toString().substring(0, 31));
        // The seen value must be 1, and 0 means nothing was stored.
        assertEquals(1, app.getSharedPreferences("home-release-notes", Context.MODE_PRIVATE).getLong("seen", 0));
    }
}
