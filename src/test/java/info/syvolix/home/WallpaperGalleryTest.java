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
        home.content.wallpaperSettings();
        GuideActivityTest.click(ShadowDialog.getLatestDialog(), "Wallpaper gallery");
        GuideActivityTest.click(ShadowDialog.getLatestDialog(), "All");
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView grid = (RecyclerView) find(root, RecyclerView.class);
        TextView state = (TextView) ((ViewGroup) grid.getParent()).getChildAt(0);
        long end = System.currentTimeMillis() + 10_000;
        while (!state.getText().toString().contains("·") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("All · 5", state.getText().toString());
        assertEquals(5, grid.getAdapter().getItemCount());
    }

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
