/*
 * Tests GuideActivity's header and model picker. The header text names the guide version and the
 * selected model, and the button next to it opens a dialog of models. The second test repeats the
 * pick with the uk and ru languages stored in the home-language preferences; if a model name were
 * missing there, the guide would finish. click presses a dialog item by its exact content
 * description and is also used by other tests.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import info.syvolix.StandIn;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    @Test public void showsTheBoxModelAndAnyModelPicked() {
        StandIn.box();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The content view's first child holds a layout whose first two children are the header
        // text and the model button, and both tests index them this way.
        ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup root = (ViewGroup) ((ViewGroup) page).getChildAt(0);
        assertEquals("SYVOLIX Home guide · 1.0 · RockTek RT-G2 Next", ((TextView) root.getChildAt(0)).getText().toString());
        ((Button) root.getChildAt(1)).performClick();
        click(ShadowDialog.getLatestDialog(), "Tanix W2");
        // The root is walked again from the content view instead of reusing the earlier reference
        // before the header is read.
        root = (ViewGroup) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("SYVOLIX Home guide · 1.0 · Tanix W2", ((TextView) root.getChildAt(0)).getText().toString());
        assertFalse(guide.isFinishing());
    }

    /** The picker lists every model in the chosen language; one missing there closes the guide. */
    @Test public void everyLanguageNamesEveryModel() {
        StandIn.box();
        for (String language : new String[]{"uk", "ru"}) {
            // commit writes synchronously, so the activity built next already reads the chosen
            // language.
            RuntimeEnvironment.getApplication().getSharedPreferences("home-language", 0).edit()
                    .putString("language", language).commit();
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            ((Button) root.getChildAt(1)).performClick();
            click(ShadowDialog.getLatestDialog(), "KINHANK G1");
            assertFalse(language, guide.isFinishing());
        }
    }

    static void click(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches substrings and ignores case, so this exact comparison picks
        // the intended item. Only the first exact match is clicked.
        for (View view : found) if (label.contentEquals(view.getContentDescription())) { view.performClick(); return; }
        throw new AssertionError("no item " + label);
    }
}
