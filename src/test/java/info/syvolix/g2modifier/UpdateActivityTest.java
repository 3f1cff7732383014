/*
 * Opens the update screen, waits for the feeds' offers to render, and follows one install through
 * its confirmation dialog to the toast that reports the refusal. await idles the main looper every
 * 20 ms until a supplier yields a non-null value or 20 seconds pass. find walks the view tree
 * depth-first for a TextView whose text equals a label.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import info.syvolix.ApkShadows;
import info.syvolix.SigningCertificates;
import info.syvolix.StandIn;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {ApkShadows.DataSource.class, ApkShadows.Signers.class, SigningCertificates.class})
public class UpdateActivityTest {
    /**
     * The signed feeds offer Home 1.1.0 and STESH; installing STESH downloads an APK whose size,
     * SHA-256, package and version match the feed, and its foreign signer blocks it.
     */
    @Test public void offeredUpdateStopsAtTheSignerCheck() throws Exception {
        StandIn.box();
        StandIn.servers();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ViewGroup root = screen.findViewById(android.R.id.content);
        // The "1.0 → 1.1.0" row shows the installed and offered versions of the first offer.
        assertNotNull(await(() -> find(root, "1.0 → 1.1.0")));
        // The Install button is taken only after the "Not installed → 4.2" row exists. find then
        // returns the first "Install" in depth-first order.
        Button install = await(() -> find(root, "Not installed → 4.2") == null ? null : (Button) find(root, "Install"));
        install.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the signer is named as the cause, because the size, SHA-256, package and version
        // had to match the feed before this check.
        assertEquals("Update blocked: Downloaded APK signer is not trusted",
                await(() -> ShadowToast.getTextOfLatestToast()));
    }

    // Returns null after the timeout, so callers fail on use or on assertNotNull.
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
        }
        return null;
    }

    // Button extends TextView, so buttons are matched by their label. contentEquals compares any
    // CharSequence, including styled text.
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
