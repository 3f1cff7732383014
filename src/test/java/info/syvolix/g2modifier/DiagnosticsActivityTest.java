package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiagnosticsActivityTest {
    @Test public void reportShowsLicensingMacAndRedactsLogLines() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        adbd.answer("echo HOME_DIAGNOSTIC_OK", 0, "HOME_DIAGNOSTIC_OK\n");
        adbd.answer("getprop ro.product.name", 0, "SEID04RT\n");
        adbd.answer("readlink /sys/class/net/eth0", 0, "../../devices/platform/ff3f0000.ethernet/net/eth0\n");
        adbd.answer("cat /sys/class/net/eth0/address", 0, "00:1a:2b:3c:4d:5e\n");
        adbd.answer("cat /sys/class/net/eth0/addr_assign_type", 0, "0\n");
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "home-diagnostics");
        dir.mkdirs();
        Files.write(new File(dir, "events.log").toPath(), ("2024-05-01T12:00:00Z control_service_started -1ms\n"
                + "2024-05-01T12:00:01Z sent by owner@mail.example from 192.168.1.20 mac 00:1A:2B:3C:4D:5E"
                + " token=abc123secret serial 0123456789ABCDEF\n").getBytes(StandardCharsets.UTF_8));

        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView details = null;
        long end = System.currentTimeMillis() + 20_000;
        while (details == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            details = report((ViewGroup) screen.findViewById(android.R.id.content));
        }
        JSONObject report = new JSONObject(details.getText().toString());
        assertEquals("001A2B3C4D5E", report.getJSONObject("state").getString("licensing_mac"));
        String events = report.getJSONArray("events").toString();
        assertTrue(events.contains("control_service_started -1ms"));
        for (String secret : new String[] {"owner@mail.example", "192.168.1.20", "00:1A:2B:3C:4D:5E", "abc123secret", "0123456789ABCDEF"}) {
            assertFalse(secret, events.contains(secret));
        }
    }

    /** A confirmed report reaches the report server, and the screen shows the id it answers with. */
    @Test public void sentReportShowsItsId() throws Exception {
        StandIn.box();
        StandIn.servers();
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        ViewGroup root = screen.findViewById(android.R.id.content);
        await(() -> StandIn.find(root, "Report ready."));
        StandIn.find(root, "Send report to support").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = (TextView) await(() -> StandIn.find(root, "Report received: "));
        String id = status.getText().toString().substring("Report received: ".length(), "Report received: ".length() + 20);
        assertTrue(id, id.matches("TZH-[0-9A-F]{16}"));
    }

    private static View await(Supplier<View> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = value.get();
            if (found != null) return found;
        }
        throw new AssertionError("Not shown");
    }

    /** The TextView holding the report's JSON. */
    private static TextView report(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith("{")) return (TextView) child;
            if (child instanceof ViewGroup && report((ViewGroup) child) != null) return report((ViewGroup) child);
        }
        return null;
    }
}
