/*
 * Robolectric test of LaunchRouter.open, which turns a ContentItem's intent URI into an activity
 * start. The shadow package manager registers one exported activity of com.app with a VIEW filter
 * for https and javascript data, and the shadow application records each started Intent. After the
 * one accepted link, the test reads that Intent's component, data, flags and extras, then expects
 * every other URI to be refused with nothing further started.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchRouterTest {
    /**
     * The source package is com.app, the same package that owns the registered activity, so only
     * the URI varies between cases.
     */
    private static ContentItem item(String uri) {
        ContentItem item = new ContentItem();
        item.sourcePackage = "com.app";
        item.intentUri = uri;
        return item;
    }

    @Test public void startsOnlyExportedActivitiesOfTheSourceApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ShadowApplication shadow = shadowOf(app);
        ComponentName play = new ComponentName("com.app", "com.app.Play");
        ActivityInfo info = packages.addActivityIfNotPresent(play);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // The filter also takes the javascript scheme, so the later javascript: item is turned
        // down by the router itself rather than by a failed filter match.
        filter.addDataScheme("javascript");
        packages.addIntentFilterForActivity(play, filter);
        LaunchRouter router = new LaunchRouter(app);

        assertTrue(router.open(item("intent://app.example/watch/1#Intent;scheme=https;S.id=7;d.rate=1.5;end")));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(play, started.getComponent());
        assertEquals("https://app.example/watch/1", started.getDataString());
        // Only FLAG_ACTIVITY_NEW_TASK is set; the string extra S.id survives while the double
        // extra d.rate does not.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("7", started.getStringExtra("id"));
        assertFalse(started.hasExtra("rate"));

        // Each must return false: a package or component outside com.app, a javascript URI, an
        // action no activity handles, and text that cannot be parsed.
        assertFalse(router.open(item("intent://app.example/1#Intent;scheme=https;package=com.other;end")));
        assertFalse(router.open(item("intent://app.example/1#Intent;scheme=https;component=com.other/.Play;end")));
        assertFalse(router.open(item("javascript:alert(1)")));
        assertFalse(router.open(item("intent:#Intent;action=com.app.UNKNOWN;end")));
        assertFalse(router.open(item("%%bad")));
        // Once the activity is no longer exported, even a plain https link that matches the filter
        // is refused; the null check confirms no start was recorded after the first.
        info.exported = false;
        assertFalse(router.open(item("https://app.example/watch/1")));
        assertNull(shadow.getNextStartedActivity());
    }
}
