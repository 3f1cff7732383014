package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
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
    /** Appearance stores the look scheme as int look-scheme in home-v1: 0 dark, 1 basic, 2 light. */
    @Test public void lookSchemeColoursOpenedScreenAndDialog() throws Exception {
        StandIn.box();
        StandIn.adbd();
        int[][] expected = {{0xFF050708, 0xFF0A0D0F}, {0xFFE9F1F3, 0xFFF4F8F9}};
        int[] schemes = {0, 2};
        for (int i = 0; i < schemes.length; i++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("home-v1", Context.MODE_PRIVATE)
                    .edit().putInt("look-scheme", schemes[i]).commit();
            SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
            assertEquals(expected[i][0], color(screen, android.R.attr.windowBackground));
            ViewGroup content = screen.findViewById(android.R.id.content);
            assertEquals(expected[i][0], ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
            AlertDialog dialog = new MenuDialog.Builder(screen).setItems(new String[] {"A", "B"}, null).show();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i][1], color(dialog.getContext(), android.R.attr.colorBackground));
            ViewGroup grid = dialog.getWindow().getDecorView().findViewWithTag(MenuDialog.GRID_TAG);
            int focused = fill(grid, 0), plain = fill(grid, 1);
            assertEquals(ColorScheme.surface(screen, false), plain);
            assertNotEquals(plain, focused);
            dialog.dismiss();
        }
    }

    @Test public void unknownOrLegacySchemeIsBasic() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit().putInt("look-scheme", 7).commit();
        assertEquals(R.style.ctl_Activity_Basic, ColorScheme.activityTheme(context));
        context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).edit().putString("look-scheme", "dark").commit();
        assertEquals(R.style.ctl_Dialog_Basic, ColorScheme.dialogTheme(context));
    }

    private static int color(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private static int fill(ViewGroup grid, int index) {
        return ((GradientDrawable) grid.getChildAt(index).getBackground()).getColor().getDefaultColor();
    }
}
