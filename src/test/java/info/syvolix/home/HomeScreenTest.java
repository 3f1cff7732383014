package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.syvolix.StandIn;
import info.syvolix.g2modifier.PowerMenuActivity;
import info.syvolix.stubs.BoxApps;
import info.syvolix.stubs.TvListings;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The Home screen's jobs, started as HomeStart does on the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class HomeScreenTest {
    private Application app;
    private MainActivity home;

    @Before public void start() throws Exception {
        StandIn.box();
        StandIn.adbd();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_TV_LISTINGS");
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        BoxApps.install(app, "com.netflix.ninja", "Netflix");
        BoxApps.install(app, "com.example.movies", "Movies");
        BoxApps.install(app, "org.smarttube.stable", "SmartTube");
        ShadowContentResolver.registerProviderInternal("android.media.tv",
                new TvListings(Path.of("stubs/data/tv.json")));
    }

    private void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        home = controller.get();
        settle();
    }

    /** Lets the catalogue and TV workers finish and runs what they post. */
    private void settle() {
        for (int round = 0; round < 12; round++) {
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : home.getWindow().getDecorView();
    }

    /** The shown view, in `parent` or the window with input, whose text or description is `label`. */
    private View view(View parent, String label) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found)
            if (view.isShown() && (label.equals(view.getContentDescription() == null ? null : view.getContentDescription().toString())
                    || view instanceof TextView text && label.equals(text.getText().toString()))) return view;
        throw new AssertionError("not on screen: " + label);
    }

    private View view(String label) { return view(window(), label); }

    private void click(View view) { view.performClick(); settle(); }
    private void click(String label) { click(view(label)); }
    private View tag(String tag) { return home.getWindow().getDecorView().findViewWithTag(tag); }

    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    private static boolean shown(View root, String text) {
        if (!root.isShown()) return false;
        if (root instanceof TextView view && view.getText().toString().equals(text)) return true;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (shown(group.getChildAt(i), text)) return true;
        return false;
    }

    @Test public void showsTheRows() {
        ComponentName phone = new ComponentName("com.example.phone", "com.example.phone.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone).exported = true;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, launcher);
        launch();
        View root = home.rows;
        for (String title : new String[] {"Favourites", "All apps", "Other apps", "Continue watching", "Movies", "SmartTube",
                "Mountain Road", "Northern Lights", "Harbour Lights"})
            assertTrue(title, shown(root, title));
    }
}
