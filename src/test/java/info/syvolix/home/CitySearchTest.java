/*
 * Drives the weather settings' city chooser: search opens the settings, picks "Choose city", types
 * the query and confirms. It then waits until a new dialog or a toast appears. A Cyrillic spelling
 * must produce exactly one "Kyiv · UA" result, and an unknown name must produce the not-found
 * toast.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import info.syvolix.StandIn;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {
    @Test public void findsACityByAnyOfItsNamesAndSaysWhenNoneMatches() throws Exception {
        StandIn.box();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog results = search(home, "киев");
        ArrayList<View> found = new ArrayList<>();
        results.getWindow().getDecorView().findViewsWithText(found, "Kyiv · UA", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        search(home, "Atlantis");
        assertEquals("City not found. Try another spelling.", ShadowToast.getTextOfLatestToast());
    }

    private static Dialog search(MainActivity home, String query) throws InterruptedException {
        home.weather.settings();
        GuideActivityTest.click(ShadowDialog.getLatestDialog(), "Choose city");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) WallpaperGalleryTest.find(ask.getWindow().getDecorView(), EditText.class)).setText(query);
        // Cleared before confirming, so the loop below stops only on a toast caused by this query.
        ShadowToast.reset();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result arrives asynchronously, so the loop sleeps and idles the main looper until
        // the dialog changes, a toast appears or ten seconds pass. On a timeout it returns
        // whatever dialog is latest, which may still be the asking dialog.
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowDialog.getLatestDialog() == ask && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }
}
