/*
 * Robolectric tests of AntivirusScan's history, covering a manual scan started from the modules
 * screen of UpdateActivity and boot checks run through XcpeBootGuard. The manual scan finishes on
 * its own, so the test polls the static AntivirusScan.running flag in wall-clock time and then
 * idles the main looper before reading the screen. Both tests read only what the screen shows or
 * what AntivirusScan.history returns.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.SigningCertificates;
import info.syvolix.StandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = SigningCertificates.class)
public class AntivirusScanTest {
    @Test public void manualScanOnModulesScreenRecordsItsResultInTheHistory() throws Exception {
        StandIn.box();
        Context context = RuntimeEnvironment.getApplication();
        // Two extra packages marked installed, so the scan has apps to check besides the test
        // application.
        for (String name : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        // The expected count is read back from the package manager rather than taken as 2, because
        // the list can hold more than these two, such as the test's own application.
        int installed = context.getPackageManager().getInstalledApplications(0).size();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, UpdateActivity.modules(context)).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Before any scan the history is empty and the screen shows the empty text.
        assertTrue(texts(content).contains(context.getString(R.string.antivirus_empty)));

        view(content, context.getString(R.string.antivirus_check)).performClick();
        // Waits up to 20 s of wall time in 20 ms steps while the scan runs; if it never ends, the
        // loop gives up and the assertions below fail.
        long end = System.currentTimeMillis() + 20_000;
        while (AntivirusScan.running && System.currentTimeMillis() < end) Thread.sleep(20);
        // One second of looper time lets posted UI updates run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String shown = texts(content);
        assertTrue(shown, shown.contains(context.getString(R.string.antivirus_manual)));
        // antivirus_checked is formatted with the installed count, so the result must report every
        // app that the package manager lists.
        assertTrue(shown, shown.contains(context.getString(R.string.antivirus_checked, installed)));
        assertTrue(shown, shown.contains(context.getString(R.string.antivirus_no_match)));
        // The empty text is gone once the history has an entry.
        assertFalse(shown.contains(context.getString(R.string.antivirus_empty)));
    }

    /** The boot check runs twice a boot (at start and 90 s later): the history keeps one entry a boot. */
    @Test public void bootCheckKeepsOneHistoryEntryPerBoot() {
        Context context = RuntimeEnvironment.getApplication();
        // The boot_count value in Settings.Global is what separates boots: two checks with the
        // same value leave one entry, and a new value adds a second.
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 7);
        XcpeBootGuard.check(context);
        XcpeBootGuard.check(context);
        JSONArray history = AntivirusScan.history(context);
        assertEquals(1, history.length());
        // The single entry is marked as coming from a boot check.
        assertTrue(history.optJSONObject(0).optBoolean("boot"));
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 8);
        XcpeBootGuard.check(context);
        assertEquals(2, AntivirusScan.history(context).length());
    }

    /**
     * Concatenates the text of every TextView under view, one per line and depth first; buttons
     * count because they are TextViews, and a TextView's own children are not visited.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Returns the first TextView (buttons included) whose text equals text, searching depth first,
     * or null if there is none.
     */
    private static View view(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = view(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
