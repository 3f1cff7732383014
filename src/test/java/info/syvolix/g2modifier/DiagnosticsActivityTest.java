package info.syvolix.g2modifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.StandIn;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiagnosticsActivityTest {
    /** A confirmed report reaches the report server, which keeps it under the id the screen shows. */
    @Test public void sentReportShowsItsId() throws Exception {
        StandIn.box();
        StandIn.servers();
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        ViewGroup root = screen.findViewById(android.R.id.content);
        await(() -> find(root, "Report ready."));
        find(root, "Send report to support").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = (TextView) await(() -> find(root, "Report received: "));
        String id = status.getText().toString().substring("Report received: ".length(), "Report received: ".length() + 20);
        assertTrue(id, id.matches("TZH-[0-9A-F]{16}"));
        assertTrue(new File("target/stubs/reports/" + id + ".json").isFile());
    }

    private static View await(Supplier<View> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            View found = value.get();
            if (found != null) return found;
        }
        throw new AssertionError("Not shown");
    }

    private static View find(View view, String text) {
        if (view instanceof TextView shown && shown.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
