/*
 * Starts an activity on the UI thread from any caller thread and reports the result as a
 * LocalAdbShell.Result, with code 0 on success and 1 with a message when no handler exists, the
 * activity is gone, the launch throws, or it takes longer than three seconds.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class SafeActivityLaunch {
    static LocalAdbShell.Result open(Activity activity, Intent intent) {
        FutureTask<LocalAdbShell.Result> task = new FutureTask<>(() -> {
            try {
                // The task runs on the UI thread, so these checks and the launch happen there
                // together.
                if (activity.isFinishing() || activity.isDestroyed()
                        || intent == null || intent.resolveActivity(activity.getPackageManager()) == null) {
                    return new LocalAdbShell.Result(1, "No application handles this action");
                }
                activity.startActivity(intent);
                return new LocalAdbShell.Result(0, "");
            } catch (RuntimeException exception) {
                return new LocalAdbShell.Result(1, "Unavailable: " + exception.getClass().getSimpleName());
            }
        });
        // On the main thread the task runs inline, because queueing it and then blocking in get
        // would wait on the blocked thread itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // A cancelled FutureTask does nothing if the UI thread reaches it later, so a
            // timed-out launch does not start afterwards.
            task.cancel(false);
            return new LocalAdbShell.Result(1, "Unable to open screen: "
                    + exception.getClass().getSimpleName());
        }
    }
}
