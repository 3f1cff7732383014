/*
 * Watches the default display while the activated X11 profile runs, and resets a vendor density
 * override through the local ADB shell. Display changes and screen-on broadcasts call schedule,
 * which queues a short series of checks on a worker thread. checkDensity reads "wm size" and "wm
 * density", asks X11DisplayPolicy whether a reset is needed, runs the reset and logs the before
 * and after output. start must come before stop, and both are no-ops when already in the requested
 * state.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import androidx.core.content.ContextCompat;

final class X11DisplayGuard implements DisplayManager.DisplayListener {
    private final Context context;
    /**
     * Display callbacks are delivered here, while shell commands run on the worker handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable check = this::checkDensity;
    private HandlerThread thread;
    private Handler worker;
    private DisplayManager displays;
    /**
     * Read by checkDensity on the worker thread, so stop takes effect there.
     */
    private volatile boolean running;

    X11DisplayGuard(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        // Only the activated X11 profile is guarded.
        if (running || !"X11".equals(RemotePanelActions.profile()) || !activated()) return;
        thread = new HandlerThread("x11-display-guard");
        thread.start();
        worker = new Handler(thread.getLooper());
        running = true;
        displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displays != null) displays.registerDisplayListener(this, main);
        ContextCompat.registerReceiver(context, wake,
                new IntentFilter(Intent.ACTION_SCREEN_ON),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs an initial check without waiting for an event.
        schedule();
    }

    void stop() {
        if (!running) return;
        running = false;
        if (displays != null) displays.unregisterDisplayListener(this);
        context.unregisterReceiver(wake);
        // Pending checks are dropped, and quitSafely lets a running check finish, which is why
        // checkDensity re-tests running.
        worker.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    private final BroadcastReceiver wake = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            schedule();
        }
    };

    private boolean activated() {
        return context.getSharedPreferences("home-control", Context.MODE_PRIVATE)
                .getBoolean("activated", false);
    }

    private void schedule() {
        if (!running) return;
        // Recheck several times to catch a density override applied late.
        worker.removeCallbacks(check);
        // Earlier posts are removed first, so repeated events restart one series at 0, 2, 8 and 20
        // seconds instead of stacking.
        for (long delay : new long[]{0, 2_000, 8_000, 20_000}) worker.postDelayed(check, delay);
    }

    private void checkDensity() {
        if (!running || !activated()) return;
        LocalAdbShell.Result status = LocalAdbShell.run(context, "wm size && wm density");
        // running and activation are re-tested after the shell call, so a stop during that call
        // prevents the reset.
        if (!status.ok() || !running || !activated()
                || !X11DisplayPolicy.needsReset(RemotePanelActions.profile(), status.output)) return;
        LocalAdbShell.Result reset = LocalAdbShell.run(context,
                "wm density reset && wm size && wm density");
        // Success also requires a reported physical density and no remaining override line.
        boolean ok = reset.ok() && !X11DisplayPolicy.needsReset("X11", reset.output)
                && reset.output.contains("Physical density:")
                && !reset.output.contains("Override density:");
        Log.i("TZ-X11-DISPLAY", "vendorDensityReset=" + ok
                + " before=" + status.output.replace('\n', ' ')
                + " after=" + reset.output.replace('\n', ' '));
    }

    @Override public void onDisplayAdded(int displayId) {
        // Only the default display triggers checks.
        if (displayId == Display.DEFAULT_DISPLAY) schedule();
    }

    @Override public void onDisplayChanged(int displayId) {
        if (displayId == Display.DEFAULT_DISPLAY) schedule();
    }

    @Override public void onDisplayRemoved(int displayId) {}
}
