/*
 * Tests the remote buttons screen together with RemoteKeysService. Setup connects the service
 * first and then opens the screen. Key presses go straight to service.onKeyEvent as a down/up
 * pair. Results are read from row texts and from the activity Robolectric records as started. Rows
 * read like "Favorite app · 297 → Unassigned", giving the label, key code and target, so each
 * assertion searches for the whole row text.
 */
package info.syvolix.g2modifier;

import static info.syvolix.g2modifier.AdditionalRemotesActivityTest.click;
import static info.syvolix.g2modifier.AdditionalRemotesActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Remote buttons: its menus, learning and intent editor, and the remote service turning the keys into actions. */
@RunWith(RobolectricTestRunner.class)
public class RemoteButtonsActivityTest {
    /**
     * Class name of the activity that the chosen app's launch starts, compared with started().
     */
    private static final String NETFLIX = "com.netflix.ninja.MainActivity";
    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteButtonsActivity screen;
    private RemoteKeysService service;

    @Before public void open() throws Exception {
        StandIn.box();
        StandIn.adbd();
        BoxApps.install(app, "com.netflix.ninja", "Netflix");
        // onServiceConnected is called directly so the service is ready before any key is sent to
        // it.
        service = Robolectric.setupService(RemoteKeysService.class);
        service.onServiceConnected();
        screen = Robolectric.buildActivity(RemoteButtonsActivity.class).setup().get();
    }

    @Test public void appChosenForAButtonIsLaunchedByItsKey() {
        click(root(), "Favorite app · 297 → Unassigned");
        click(dialog(), "Choose app");
        click(dialog(), "Netflix");
        // After an app is chosen, the row shows its package name in place of Unassigned.
        assertNotNull(find(root(), "Favorite app · 297 → com.netflix.ninja"));
        press(297);
        assertEquals(NETFLIX, started());
    }

    @Test public void defaultButtonsOpenTheQuickPanelAndRecentApps() {
        // No assignment is made first, so the green key and key 288 act through their default
        // bindings.
        press(KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals(QuickSettingsActivity.class.getName(), started());
        press(288);
        assertEquals(RecentAppsActivity.class.getName(), started());
    }

    @Test public void learnedKeyTakesOverTheButton() {
        click(root(), "Settings · 176 → Unassigned");
        click(dialog(), "Learn key: press remote button");
        // Learning replaces the row's key code 176 with the code pressed here, and the target
        // stays Unassigned.
        press(KeyEvent.KEYCODE_PROG_BLUE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root(), "Settings · " + KeyEvent.KEYCODE_PROG_BLUE + " → Unassigned"));
    }

    @Test public void intentEditorTestsAndSavesAnIntent() {
        click(root(), "Custom button · 313 → Unassigned");
        click(dialog(), "Intent: action / URI / component / extras");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) view(EditText.class, editor.getWindow().getDecorView());
        input.setText("intent:#Intent;action=android.intent.action.MAIN;component=com.netflix.ninja/.MainActivity;end");
        // The neutral button tests the intent by launching it. The positive button then saves it
        // and closes the editor.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(NETFLIX, started());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!editor.isShowing());
        assertNotNull(find(root(), "Custom button · 313 → com.netflix.ninja"));
    }

    /**
     * Sends a down and then an up with matching timestamps, then drains the main looper so any
     * action posted on release has run.
     */
    private void press(int key) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            service.onKeyEvent(new KeyEvent(now, now, action, key, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next recorded started intent off the queue. It throws NullPointerException if
     * nothing was started.
     */
    private String started() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private View root() {
        return screen.getWindow().getDecorView();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first search for the first view of the given type, the starting view included. Returns
     * null if none is found.
     */
    private static View view(Class<?> type, View view) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = view(type, group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
