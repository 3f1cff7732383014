/*
 * Robolectric tests of ColorScheme. Each stored look-scheme value is applied by building
 * SleepTimerActivity and opening a MenuDialog, then the page, menu item and dialog colours are
 * checked against white text with the WCAG contrast-ratio formula. Values outside 0 to 2, or a
 * value stored under the key with another type, must fall back to the Basic themes.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;

import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorSchemeTest {
    /**
     * Appearance stores the look scheme as int look-scheme in home-v1: 0 dark, 1 basic, 2 light. The
     * screens and menus draw white text on every scheme's page, panels and focused panel.
     */
    @Test public void everySchemeColoursScreenAndDialogReadably() throws Exception {
        StandIn.box();
        StandIn.adbd();
        // One luminance per scheme; the array length also bounds the scheme loop to 0, 1 and 2.
        float[] page = new float[3];
        for (int scheme = 0; scheme < page.length; scheme++) {
            // commit writes synchronously, so the activity built next reads the new scheme.
            RuntimeEnvironment.getApplication().getSharedPreferences("home-v1", Context.MODE_PRIVATE)
                    .edit().putInt("look-scheme", scheme).commit();
            SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // The first child of the content view carries the page colour as a ColorDrawable, and
            // that colour must equal the theme's windowBackground.
            int panel = ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
            assertEquals(panel, color(screen, android.R.attr.windowBackground));
            page[scheme] = Color.luminance(panel);
            AlertDialog dialog = new MenuDialog.Builder(screen).setItems(new String[] {"A", "B"}, null).show();
            shadowOf(Looper.getMainLooper()).idle();
            // The menu's items live in the view tagged MenuDialog.GRID_TAG; child 0 is taken as
            // the focused item and child 1 as a plain one.
            ViewGroup grid = dialog.getWindow().getDecorView().findViewWithTag(MenuDialog.GRID_TAG);
            int focused = fill(grid, 0), plain = fill(grid, 1);
            // Each background, the dialog theme's colorBackground included, must give white text a
            // ratio of at least 4.5; a failure reports the background in hex.
            for (int back : new int[] {panel, plain, focused, color(dialog.getContext(), android.R.attr.colorBackground)}) {
                assertTrue(Integer.toHexString(back), contrast(Color.WHITE, back) >= 4.5);
            }
            // The focused menu item stands out from the others.
            assertTrue(contrast(focused, plain) >= 1.5);
            dialog.dismiss();
        }
        assertTrue("Light is lighter than Basic, Basic than Dark", page[0] < page[1] && page[1] < page[2]);
    }

    @Test public void unknownOrLegacySchemeIsBasic() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit().putInt("look-scheme", 7).commit();
        assertEquals(R.style.ctl_Activity_Basic, ColorScheme.activityTheme(context));
        // putString replaces the int under the same key, so ColorScheme must cope with a value of
        // the wrong type as well as with an unknown number.
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit().putString("look-scheme", "dark").commit();
        assertEquals(R.style.ctl_Dialog_Basic, ColorScheme.dialogTheme(context));
    }

    /**
     * Resolves attr in the context's theme, following references, and returns the raw data, which
     * for a colour attribute is the ARGB int.
     */
    private static int color(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Contrast ratio from relative luminance, brighter over darker, each plus 0.05. White (1.0) on
     * black (0.0) gives 1.05 / 0.05 = 21, and white on a luminance of 0.18 gives 1.05 / 0.23 ≈
     * 4.57, just above 4.5.
     */
    private static double contrast(int a, int b) {
        float x = Color.luminance(a), y = Color.luminance(b);
        return (Math.max(x, y) + 0.05) / (Math.min(x, y) + 0.05);
    }

    /**
     * Fill colour of the item's GradientDrawable background, read as the default colour of its
     * state list.
     */
    private static int fill(ViewGroup grid, int index) {
        return ((GradientDrawable) grid.getChildAt(index).getBackground()).getColor().getDefaultColor();
    }
}
