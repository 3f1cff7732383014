package info.syvolix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.StandIn;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.LauncherDeviceRules;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's host here: what Android does on the box, played by Robolectric on the stand-in box.
 * It starts the stand-ins (adbd, servers), installs stand-in apps, registers the stand-in TV
 * provider, launches the HOME activity through the manifest (or the activity class or intent action
 * in -Dstart.open), then presses the remote keys of -Dstart.keys ("DPAD_DOWN DPAD_CENTER BACK"),
 * one step each, on the listed profile of -Dstart.box (G2_NEXT by default). After each step it
 * saves the screen as target/screens/NN-KEY.png and prints the texts on screen, the dialogs open,
 * the latest toast, the activities started and the box's command log.
 * Run with: mvn -q test -Dtest=HomeStart -Dstart.keys="..." (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi", shadows = {info.syvolix.SigningCertificates.class,
        info.syvolix.ApkShadows.DataSource.class, info.syvolix.ApkShadows.Signers.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private BoxAdbd adbd;
    private int seen, toasts;
    private Object focusOwner;

    @Test public void start() throws Exception {
        StandIn.box(System.getProperty("start.box", "G2_NEXT"));
        // A profile without an ADB port (TANIX_W2) has no adbd to stand in for.
        adbd = LauncherDeviceRules.adbPort(DeviceGuard.profile()) < 0 ? null : StandIn.adbd();
        StandIn.servers();
        Application app = RuntimeEnvironment.getApplication();
        StandIn.apps();
        StandIn.grants();
        String open = System.getProperty("start.open", "");
        Intent first = open.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                : open.contains(".") && !open.contains(".action.") && classExists(open)
                ? new Intent().setClassName(app, open) : new Intent(open);
        launch(first);
        File screens = new File("target/screens");
        screens.mkdirs();
        String[] keys = System.getProperty("start.keys", "").trim().split("\\s+");
        report(screens, 0, "START");
        int step = 1;
        for (String key : keys) {
            if (key.isEmpty()) continue;
            press(KeyEvent.keyCodeFromString("KEYCODE_" + key));
            report(screens, step++, key);
        }
    }

    private static boolean classExists(String name) {
        try { Class.forName(name); return true; } catch (ClassNotFoundException e) { return false; }
    }

    /** Starts an activity of this app as Android would, resolving the intent through the manifest. */
    private void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null) { System.out.println("no activity for " + intent); return; }
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        // Activities of other apps are only printed and never started, so the stack holds only
        // this app's activities.
        if (!component.getPackageName().equals(app.getPackageName())) {
            String slice = intent.getStringExtra("slice_uri");
            System.out.println("other app started: " + component.flattenToShortString() + " " + intent.getAction()
                    + (slice == null ? "" : " " + slice));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // Android pauses the old activity, resumes the new one and only then stops the old
            // one. Here the old one is stopped first. Intent flags such as CLEAR_TOP or SINGLE_TOP
            // are ignored: every launch pushes a new instance.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("missing activity " + component.getClassName());
        }
    }

    private Activity top() {
        while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The window that has input: the newest showing dialog, else the top activity. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        Activity top = top();
        return top == null ? null : top.getWindow().getDecorView();
    }

    /** A key press: the window's views get it first; unhandled arrows move focus, as ViewRootImpl does. */
    private void press(int code) {
        View root = window();
        if (root == null) return;
        // A remote key takes the window out of touch mode, as ViewRootImpl does on a key event.
        if (root.isInTouchMode()) {
            try {
                Object viewRoot = View.class.getMethod("getViewRootImpl").invoke(root);
                java.lang.reflect.Method leave = viewRoot.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
                leave.setAccessible(true);
                leave.invoke(viewRoot, false);
            } catch (ReflectiveOperationException e) { System.out.println("touch mode kept: " + e); }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean inDialog = dialog != null && dialog.isShowing();
        Activity top = top();
        boolean handled = false;
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            handled |= inDialog ? dialog.dispatchKeyEvent(event) : top.dispatchKeyEvent(event);
        }
        // Focus moves only if neither the DOWN nor the UP event was handled, whereas ViewRootImpl
        // moves focus on an unhandled DOWN.
        if (!handled) {
            int direction = switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
                case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
                case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
                default -> 0;
            };
            View focused = root.findFocus();
            View next = direction == 0 ? null : focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
            else if (focused == null && direction != 0) root.requestFocus(direction);
        }
        settle();
    }

    /** Runs what is due on the main thread and follows the activities that the app started. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Each settle advances the main looper by about 20 × 100 ms = 2 s and gives other threads
        // about 1 s of real time. Later work waits for the next step.
        for (int round = 0; round < 20; round++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = null;
            Activity top = top();
            giveWindowFocus();
            if (top != null) next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next == null) continue;
            System.out.println("activity started: " + next);
            launch(next);
        }
    }

    /** Window focus goes to the showing dialog, else to the top activity, as the window manager does. */
    private void giveWindowFocus() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Object owner = dialog != null && dialog.isShowing() ? dialog : stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (owner == focusOwner) return;
        if (focusOwner instanceof ActivityController<?> before && stack.contains(before)) before.windowFocusChanged(false);
        if (owner instanceof ActivityController<?> after) after.windowFocusChanged(true);
        else if (owner instanceof Dialog shown && !shown.getWindow().getDecorView().hasWindowFocus())
            ((ShadowViewRootImpl) Shadow.extract(shown.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        focusOwner = owner;
    }

    private void report(File screens, int step, String key) throws Exception {
        settle();
        View root = window();
        System.out.println("== step " + step + ": " + key + " ==");
        Activity top = top();
        System.out.println("activity: " + (top == null ? "none" : top.getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog open: " + dialog.getClass().getName());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (root == null) return;
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("on screen: " + String.join(" | ", texts));
        View focused = root.findFocus();
        if (focused != null) System.out.println("focused: " + describe(focused));
        List<String> commands = adbd == null ? List.of() : adbd.commands();
        for (; seen < commands.size(); seen++) System.out.println("box received: " + commands.get(seen));
        // Bitmap.createBitmap rejects a zero width or height, which a window not yet laid out has.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", step, key));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + file.getPath());
    }

    private static String describe(View view) {
        return view instanceof TextView text ? "\"" + text.getText() + "\"" : view.getClass().getSimpleName()
                + (view.getContentDescription() == null ? "" : " \"" + view.getContentDescription() + "\"");
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
}
