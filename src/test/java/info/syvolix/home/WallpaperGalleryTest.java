/*
 * Checks how many scenes each wallpaper gallery lists: 5 for the still gallery and 10 for the
 * motion one. open walks Home's wallpaper settings into a gallery's "All" theme and waits for the
 * scene grid's adapter. It also checks that the header text shows the adapter's item count. The
 * recursive find is shared with SettingsTilesTest to reach views that carry no tag.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperGalleryTest {
    @Test public void listsTheCatalogedScenes() throws Exception {
        StandIn.box();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, open(home, "Wallpaper gallery"));
        // Motion scenes are listed before their download; their pictures come from scene-motion/.
        assertEquals(10, open(home, "Motion wallpapers"));
    }

    /**
     * Returns the item count of the named gallery's "All" theme.
     */
    private static int open(MainActivity home, String gallery) throws InterruptedException {
        home.content.wallpaperSettings();
        GuideActivityTest.click(ShadowDialog.getLatestDialog(), gallery);
        GuideActivityTest.click(ShadowDialog.getLatestDialog(), "All");
        RecyclerView grid = (RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The state label is the first child of the grid's parent, and its text must read "All · "
        // followed by the count.
        TextView state = (TextView) ((ViewGroup) grid.getParent()).getChildAt(0);
        long end = System.currentTimeMillis() + 10_000;
        // Polls up to 10 s, sleeping 20 ms and idling the main looper each round; if the adapter
        // is still null, getItemCount throws.
        while (grid.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int count = grid.getAdapter().getItemCount();
        assertEquals("All · " + count, state.getText().toString());
        // Closes the gallery so the next open starts from the wallpaper menu it shows anew.
        ShadowDialog.getLatestDialog().dismiss();
        return count;
    }

    /**
     * Depth-first in child order. Returns the view itself when it matches, otherwise the first
     * match among its descendants, or null if there is none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
