/*
 * Accessibility service that intercepts remote key presses and turns bound buttons into launched
 * actions. Each key first goes past pass-through checks and an additional controller. It is then
 * either captured into a slot while learning, fed to RemoteGesturePolicy for timed
 * single/double/hold gestures, or fed to RemoteMappingPolicy, which launches on the first press
 * and swallows the rest of it. Bindings are reloaded whenever input devices change. On the
 * TANIX_W2 profile it also watches window changes after boot and may start this app's home
 * activity once. The static connected flag is shared with other classes.
 */
package info.syvolix.g2modifier;

import android.accessibilityservice.AccessibilityService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;

public final class RemoteKeysService extends AccessibilityService {
    /**
     * Set only when DeviceGuard accepts the device and cleared in onDestroy; while false, keys and
     * gestures pass through untouched.
     */
    public static volatile boolean connected;
    private static final TanixBootHome tanixBoot = new TanixBootHome();
    /**
     * Holds the live instance only on the TANIX_W2 profile so the static tanixBootCompleted can
     * reach it.
     */
    private static RemoteKeysService tanixService;
    private final RemoteMappingPolicy policy =
            new RemoteMappingPolicy();
    private final RemoteGesturePolicy gestures =
            new RemoteGesturePolicy();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from handler because clearKeys removes every callback on handler, which would
     * otherwise cancel a pending boot check.
     */
    private final Handler bootHandler = new Handler(Looper.getMainLooper());
    private final Runnable checkBoot = this::checkTanixBoot;
    /**
     * Last window-state change seen during the boot wait, with its wall-clock time and whether it
     * was the stock home.
     */
    private final TanixBootHome.Foreground lastWindow = new TanixBootHome.Foreground();
    private RemoteBindingStore bindings;
    private AdditionalRemoteController additional;
    /**
     * device:keyCode of the key just captured while learning; its remaining events are swallowed
     * until its release.
     */
    private String learnedKey;
    private InputManager inputs;
    private boolean receiverRegistered;
    private final InputManager.InputDeviceListener deviceChanges = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { refreshBindings(); }
        @Override public void onInputDeviceChanged(int id) { refreshBindings(); }
        @Override public void onInputDeviceRemoved(int id) { refreshBindings(); }
    };
    /**
     * Dropping held keys and gestures first keeps stale state from crossing over to a reloaded
     * store.
     */
    private void refreshBindings() { clearKeys(); bindings = new RemoteBindingStore(this); }
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        // Screen-off and REMOTE_CHANGED both only reset key state; bindings are not reloaded here.
        @Override public void onReceive(Context context, Intent intent) { clearKeys(); }
    };
    /**
     * Fires due gesture deadlines, such as the end of a double-press window, then re-arms for the
     * next one.
     */
    private final Runnable timer = () -> {
        dispatchGestures(gestures.tick(SystemClock.uptimeMillis()));
        scheduleGesture();
    };

    private void clearKeys() {
        // removeCallbacksAndMessages(null) also cancels the pending gesture timer.
        policy.clear(); gestures.clear(); learnedKey = null; handler.removeCallbacksAndMessages(null);
        if (additional != null) additional.clear();
    }

    private void scheduleGesture() {
        handler.removeCallbacks(timer);
        long deadline = gestures.nextDeadline();
        // Long.MAX_VALUE means no gesture is waiting, so nothing is posted; at most one timer is
        // pending.
        if (deadline != Long.MAX_VALUE) handler.postAtTime(timer, deadline);
    }

    private void dispatchGestures(List<RemoteGesturePolicy.Trigger> triggers) {
        // Read once so the whole loop uses one store even if bindings is replaced.
        RemoteBindingStore store = bindings;
        if (store == null) return;
        for (RemoteGesturePolicy.Trigger trigger : triggers) {
            if (!connected || store.passthrough(trigger.slot)) continue;
            // A single press uses the bare slot, other gestures append their name, e.g. "apps"
            // with "double" becomes "apps.double".
            String slot = trigger.gesture.equals("single") ? trigger.slot : trigger.slot + "." + trigger.gesture;
            launch(slot, store.action(slot));
            Log.i("TZRemote", "gesture " + trigger.slot + " " + trigger.gesture);
        }
    }

    /**
     * An empty target opens the button picker for that slot; failures become a toast and a log
     * line, never an exception.
     */
    private void launch(String slot, String target) {
        try {
            if (target.isEmpty()) startActivity(new Intent(this, RemoteButtonsActivity.class)
                    .putExtra("slot", slot)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else RemotePanelActions.launch(this, target);
        } catch (Exception e) {
            Toast.makeText(this, "SYVOLIX: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.w("TZRemote", "launch failed", e);
        }
    }

    @Override
    protected void onServiceConnected() {
        // Set before anything else, so a rejected device disables itself before bindings,
        // listeners or receivers exist.
        connected = DeviceGuard.isTrusted(this);
        HomeDiagnostics.event(this, connected ? "remote_service_connected" : "remote_service_rejected", -1); if ("X11".equals(RemotePanelActions.profile())) Log.w("TZX11Key", "connected=" + connected + " flags=" + getServiceInfo().flags);
        if (!connected) { disableSelf(); return; }
        if ("TANIX_W2".equals(DeviceGuard.profile())) { tanixService = this; checkTanixBoot(); }
        if ("TOX3".equals(DeviceGuard.profile()))
            getSharedPreferences("tox3-remote-session", MODE_PRIVATE).edit()
                    .putInt("activePid", android.os.Process.myPid()).putLong("activeAt", System.currentTimeMillis()).apply();
        refreshBindings(); YoutubeAfr.reconcile(this);
        // additional and the input-device listener are created once, even if onServiceConnected
        // runs again.
        if (additional == null) {
            additional = new AdditionalRemoteController(this);
            inputs = (InputManager) getSystemService(INPUT_SERVICE);
            inputs.registerInputDeviceListener(deviceChanges, handler);
        }
        RemotePanelActions.reconcileVisionFilter(this);
        // The flag keeps registration paired with the unregister in onDestroy.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction("info.syvolix.home.REMOTE_CHANGED");
            ContextCompat.registerReceiver(this, screen, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only the TANIX_W2 instance reacts, and only to window-state changes while the boot wait
        // is open.
        if (tanixService != this || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        long now = SystemClock.elapsedRealtime();
        if (!tanixBoot.waiting(now)) return;
        // Event time is on the uptime clock, so its age is subtracted from wall-clock now to line
        // it up with usage-stats timestamps.
        long ageMillis = Math.max(0, SystemClock.uptimeMillis() - event.getEventTime());
        lastWindow.window(System.currentTimeMillis() - ageMillis,
                TanixBootHome.isStock(event.getPackageName(), event.getClassName()));
        // Removing before posting collapses a burst of window events into one pending check.
        bootHandler.removeCallbacks(checkBoot);
        bootHandler.post(checkBoot);
    }
    static void tanixBootCompleted() {
        tanixBoot.arm(SystemClock.elapsedRealtime());
        RemoteKeysService service = tanixService;
        if (service != null) service.checkTanixBoot();
    }
    /**
     * Runs only while the boot wait is open, home is activated and HOME resolves to this package's
     * MainActivity. It then rebuilds the foreground picture from usage events plus lastWindow and
     * asks tanixBoot.claim. A true claim starts home once; otherwise it polls again after 800 ms.
     */
    private void checkTanixBoot() {
        bootHandler.removeCallbacks(checkBoot);
        long now = SystemClock.elapsedRealtime();
        if (!tanixBoot.waiting(now) || tanixService != this) return;
        if (!getSharedPreferences("home-control", MODE_PRIVATE)
                .getBoolean("activated", false)) return;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ResolveInfo resolved = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        boolean ready = resolved != null && resolved.activityInfo != null
                && getPackageName().equals(resolved.activityInfo.packageName)
                && "info.syvolix.home.MainActivity".equals(resolved.activityInfo.name);
        if (!ready) return;
        long wall = System.currentTimeMillis(); TanixBootHome.Foreground refreshed = new TanixBootHome.Foreground();
        try {
            UsageEvents events = getSystemService(UsageStatsManager.class).queryEvents(
                    wall - Math.min(60_000, now), wall + 1);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.getNextEvent(event)) {
                refreshed.activity(event.getTimeStamp(), event.getEventType(),
                        event.getPackageName(), event.getClassName());
            }
        } catch (RuntimeException ignored) { }
        refreshed.window(lastWindow.time, lastWindow.stock);
        if (tanixBoot.claim(SystemClock.elapsedRealtime(), getSharedPreferences("home-control", MODE_PRIVATE)
                .getBoolean("activated", false), ready, refreshed.stock)) {
            try { startActivity(home); }
            catch (RuntimeException error) { Log.w("TZBootHome", "Home launch unavailable", error); }
            return;
        }
        bootHandler.postDelayed(checkBoot, 800);
    }

    @Override
    public void onInterrupt() { clearKeys(); }

    @Override
    public void onDestroy() {
        // Clearing tanixService first stops a late tanixBootCompleted from calling into a
        // destroyed service.
        if (tanixService == this) tanixService = null; bootHandler.removeCallbacks(checkBoot); HomeDiagnostics.event(this, "remote_service_destroyed", -1); connected = false; clearKeys(); bindings = null;
        if (receiverRegistered) { unregisterReceiver(screen); receiverRegistered = false; }
        if (inputs != null) inputs.unregisterInputDeviceListener(deviceChanges);
        super.onDestroy();
    }

    /**
     * Returning true swallows the key. Stages run in order: d-pad always passes, then the trust
     * and license check, then profiles not yet activated pass everything. The additional
     * controller then answers first with positive to consume, negative to pass and zero to
     * continue. TANIX_W2 passes whatever is left.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)
            return false;
        if (!connected || !RuntimeLicense.permits(this)) return false;
        if ("X11".equals(RemotePanelActions.profile()) &&
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                Log.isLoggable("TZX11Key", Log.VERBOSE))
            Log.v("TZX11Key", "key=" + event.getKeyCode() + " scan=" + event.getScanCode() + " action=" + event.getAction());
        if (("X11".equals(RemotePanelActions.profile()) || LauncherDeviceRules.restoresNativeRemotes(RemotePanelActions.profile()))
                && !getSharedPreferences("home-control", MODE_PRIVATE)
                .getBoolean("activated", false)) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                Log.i("TZX11Key", "key=" + event.getKeyCode() + " scan=" + event.getScanCode()
                        + " action=" + event.getAction() + " device="
                        + (event.getDevice() == null ? "none" : event.getDevice().getName()));
            return false;
        }
        int result = additional == null ? 0 : additional.event(event);
        if (result != 0) return result > 0;
        if ("TANIX_W2".equals(RemotePanelActions.profile())) return false;
        String device = event.getDevice() == null ? "virtual" : event.getDevice().getDescriptor();
        String flat = device + ":" + event.getKeyCode();
        // Covers repeats and the release of a just-learned key; the release also clears its held
        // mark in policy.
        if (flat.equals(learnedKey)) {
            if (event.getAction() == KeyEvent.ACTION_UP) { policy.event(device, event.getKeyCode(), false, 0, true); learnedKey = null; }
            return true;
        }
        RemoteBindingStore store = bindings;
        if (store == null) return false;
        String learning = store.learning();
        // Only the first down of a learnable key is captured; its repeats and release are then
        // handled through learnedKey.
        if (!learning.isEmpty() && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 && RemoteMappingPolicy.learnable(event.getKeyCode())) {
            store.capture(learning, event.getKeyCode(), device); clearKeys();
            learnedKey = flat; RemotePanelActions.reconcileVisionFilter(this);
            // Marks the key as held so its later release is consumed; the LAUNCHED result is
            // deliberately discarded.
            policy.event(device, event.getKeyCode(), true, 0, true); Toast.makeText(this, "✓ " + KeyEvent.keyCodeToString(event.getKeyCode()), Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent("info.syvolix.home.REMOTE_CAPTURED").setPackage(getPackageName())); return true;
        }
        String slot = store.slot(event, device);
        String target = store.action(slot);
        // While learning, keys that were not captured drop pending gestures and fall through to
        // plain mapping.
        if (!learning.isEmpty()) {
            gestures.clear();
            handler.removeCallbacks(timer);
        } else if (store.gestures(slot) && !store.passthrough(slot)) {
            dispatchGestures(gestures.event(device + ":" + event.getKeyCode(), slot,
                    event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount(),
                    event.isCanceled(), event.getEventTime(), store.doubles()));
            scheduleGesture();
            return true;
        }
        // A key counts as bound only when it resolves to a slot that is not passthrough.
        int mapping = policy.event(device, event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN,
                event.getRepeatCount(), !slot.isEmpty() && !store.passthrough(slot));
        if (mapping == RemoteMappingPolicy.LAUNCHED) {
            try {
                if (target.isEmpty()) {
                    startActivity(new Intent(this, RemoteButtonsActivity.class)
                            .putExtra("slot", slot)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    RemotePanelActions.launch(this, target);
                }
                Log.i("TZRemote", "launch " + slot + " key=" + event.getKeyCode());
            } catch (Exception e) {
                Toast.makeText(this, "SYVOLIX: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.w("TZRemote", "launch failed", e);
            }
        }
        // CONSUMED and LAUNCHED both swallow the key; only IGNORED lets it reach the system.
        return mapping != RemoteMappingPolicy.IGNORED;
    }
}
