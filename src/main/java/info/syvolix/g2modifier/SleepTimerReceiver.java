/*
 * Handles boot, package-replaced and sleep-alarm broadcasts by passing them to SleepTimer. For an
 * alarm, claim must succeed on the receiving thread first. Then goAsync keeps the broadcast open
 * while a worker thread holds a partial wake lock and runs the sleep keyevent through
 * LocalAdbShell, with beginDispatch as its gate callback. The worker reports the outcome to
 * completed in its finally block.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public final class SleepTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SleepTimer.bootCompleted(appContext);
            return;
        }
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            SleepTimer.packageReplaced(appContext);
            return;
        }
        String token = intent.getStringExtra("token");
        // Any other action, or a token that claim rejects, is ignored without starting the worker.
        if (!SleepTimer.ACTION.equals(action) ||
                !SleepTimer.claim(appContext, token)) {
            return;
        }
        PendingResult result = goAsync();
        new Thread(() -> {
            boolean ok = false;
            PowerManager.WakeLock lock = null;
            try {
                PowerManager power = (PowerManager)
                        appContext.getSystemService(Context.POWER_SERVICE);
                lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "SYVOLIX:SleepTimer");
                // The 30-second timeout limits the wake lock even if the release below is never
                // reached.
                lock.acquire(30_000);
                LocalAdbShell.Result shell = LocalAdbShell.run(appContext,
                        "input keyevent 223",
                        () -> SleepTimer.beginDispatch(appContext, token));
                ok = shell.ok();
                // Exit code 125: the dispatch was cancelled before the command ran.
                Log.i("TZSleepTimer", ok ? "Native sleep command sent"
                        : shell.code == 125
                        ? "Sleep cancelled before dispatch"
                        : "Native sleep failed: " + shell.output);
            } catch (RuntimeException e) {
                Log.e("TZSleepTimer", "Sleep command failed", e);
            } finally {
                // Runs on every path so the gate is released and a result recorded. completed
                // ignores a token the gate no longer holds.
                SleepTimer.completed(appContext, token, ok);
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
                result.finish();
            }
        }, "TZSleepTimer").start();
    }
}
