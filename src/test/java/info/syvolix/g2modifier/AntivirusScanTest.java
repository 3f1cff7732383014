package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntivirusScanTest {
    /** The boot check runs twice a boot (at start and 90 s later): the history keeps one entry a boot. */
    @Test public void bootCheckKeepsOneHistoryEntryPerBoot() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 7);
        XcpeBootGuard.check(context);
        XcpeBootGuard.check(context);
        JSONArray history = AntivirusScan.history(context);
        assertEquals(1, history.length());
        assertTrue(history.optJSONObject(0).optBoolean("boot"));
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 8);
        XcpeBootGuard.check(context);
        assertEquals(2, AntivirusScan.history(context).length());
    }
}
