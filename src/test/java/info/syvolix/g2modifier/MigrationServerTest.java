/*
 * Checks that MigrationServer.inventory lists the installed apps that can be moved, once each.
 * install registers a package with Robolectric's package manager, writes a four-byte file as its
 * APK and adds a launcher activity for each category it is given. The test then reads back the
 * items array and the skipped count. install reads app's cache dir and package manager, so the
 * test must set app before it installs anything.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import info.syvolix.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MigrationServerTest {
    /**
     * Set by the test before any install call; install dereferences it, so it is null until the
     * test assigns it.
     */
    private Application app;

    /** A stand-in installed app with an APK file and launcher activities in the given categories. */
    private void install(String packageName, String label, int flags, String... categories) throws Exception {
        // The APK is a real file in the cache dir so that sourceDir points at something. The item
        // size of 4 checked below comes from the four bytes written here.
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        packages.installPackage(info);
        for (String category : categories) {
            // Each category gets its own activity, named by the length of the category string. The
            // LEANBACK_LAUNCHER and LAUNCHER strings differ in length, so one package with both
            // categories gets two distinct components.
            ComponentName component = new ComponentName(packageName, packageName + ".Main" + category.length());
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    @Test public void inventoryListsTheLaunchableAppsOnce() throws Exception {
        StandIn.box();
        app = RuntimeEnvironment.getApplication();
        // This package has two launcher activities, yet it must appear once. Its label holds a
        // newline, which the inventory is expected to turn into a space ("Example TV").
        install("com.example.tv", "Example\nTV", 0, Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER);
        install("com.example.phone", "A phone app", 0, Intent.CATEGORY_LAUNCHER);
        // FLAG_SYSTEM makes this launchable app one of the two entries counted as skipped.
        install("com.example.system", "System app", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_LAUNCHER);
        // With no categories this package has no launcher activity. It is neither listed nor
        // counted in skipped.
        install("com.example.service", "No launcher", 0);
        JSONObject inventory = MigrationServer.inventory(app);
        JSONArray items = inventory.getJSONArray("items");
        // Two items remain, and the phone app comes before the TV app.
        assertEquals(2, items.length());
        assertEquals("com.example.phone", items.getJSONObject(0).getString("id"));
        assertEquals("com.example.tv.apk", items.getJSONObject(1).getString("name"));
        assertEquals("Example TV", items.getJSONObject(1).getString("label"));
        assertEquals(4, items.getJSONObject(1).getLong("size"));
        // The system app and this app itself are launchable but not portable.
        assertEquals(2, inventory.getInt("skipped"));
    }
}
