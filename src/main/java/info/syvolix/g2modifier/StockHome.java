/*
 * Restores the device's original HOME launcher through shell commands. First it checks the device
 * and ADB port and cancels any sleep timer. It then rebuilds the saved component and package
 * states into one chained command and polls a verification script for up to eight seconds. After
 * three passing checks in a row it restores the screensaver, CEC, remotes and automatic time.
 * Failures return code 1, or the failed restore command's own result.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

final class StockHome {
    static LocalAdbShell.Result restore(Context context) {
        if (!DeviceGuard.isTrusted(context)) {
            return new LocalAdbShell.Result(1, "Unsupported device");
        }
        if (LauncherDeviceRules.adbPort(DeviceGuard.profile()) < 0) {
            return new LocalAdbShell.Result(1, "Connect the box by USB and use Restore original HOME in the PC installer.");
        }
        // cancel fails only while the sleep keyevent is being sent, so recovery stops rather than
        // race the device going to sleep.
        if (!SleepTimer.cancel(context)) {
            return new LocalAdbShell.Result(1,
                    "Sleep command is already being sent. Wake the box and retry HOME recovery.");
        }
        SharedPreferences preferences = context.getSharedPreferences("home-control", Context.MODE_PRIVATE);
        String component = preferences.getString("stock-home", "");
        int stockState = preferences.getInt("stock-state", -2);
        int wraithState = preferences.getInt("recovery-state", -2);
        if (!HomeRollbackPolicy.valid(RemotePanelActions.profile(), component, stockState, wraithState) ||
                !DeviceGuard.factoryHomeAvailable(context, component)) {
            return new LocalAdbShell.Result(1, "No valid saved replacement state. Use the PC installer journal.");
        }
        String pkg = component.split("/")[0];
        String prefix = "pm enable --user 0 " + pkg;
        // A negative recovery state skips that package. 0 returns a package to default-state and
        // any other value enables it, and the stock package follows the same rule at the end.
        if (wraithState >= 0) {
            prefix += " && pm " + (wraithState == 0 ? "default-state" : "enable") +
                    " --user 0 com.google.android.tungsten.setupwraith";
        }
        // Steps are joined with &&, so the chain stops at the first failing one. am start runs
        // with -W, which waits for the launch, except on API 28.
        String restore = prefix
                + " && cmd package set-home-activity --user 0 " + component
                + (Build.VERSION.SDK_INT == 28
                ? " && am start --user 0 -n " + component
                : " && am start -W --user 0 -n " + component)
                + " && pm " + (stockState == 0 ? "default-state" : "enable") +
                " --user 0 " + pkg;
        // Every command targets user 0, so recovery refuses to run while another user is in the
        // foreground.
        LocalAdbShell.Result user = LocalAdbShell.run(context, "am get-current-user");
        if (!user.ok() || !user.output.trim().equals("0")) {
            return new LocalAdbShell.Result(1, "Switch to Android user 0 first");
        }
        LocalAdbShell.Result result = LocalAdbShell.run(context, restore);
        if (!result.ok()) {
            return result;
        }
        // Marker lines divide the output into sections for checking. The trailing true keeps the
        // exit status at zero when a grep finds nothing.
        String verify = "echo __HOME__; cmd package resolve-activity --brief --user 0 -a android.intent.action.MAIN -c android.intent.category.HOME; " +
                "echo __WINDOW__; dumpsys window | grep mCurrentFocus; " +
                "echo __STOCK__; dumpsys package " + pkg + " | grep 'User 0:.*enabled='; " +
                "echo __RECOVERY__; dumpsys package com.google.android.tungsten.setupwraith | grep 'User 0:.*enabled='; true";
        long deadline = SystemClock.elapsedRealtime() + 8_000;
        int stable = 0;
        // A failed or mismatched check resets the streak. The do-while runs at least one check
        // even if the deadline has already passed.
        do {
            LocalAdbShell.Result check = LocalAdbShell.run(context, verify);
            if (check.ok() && HomeRollbackPolicy.verified(RemotePanelActions.profile(), check.output, component, stockState, wraithState)) {
                stable++;
            } else {
                stable = 0;
            }
            if (stable >= 3) {
                // Problems with the screensaver and CEC are only logged. A remote failure is
                // returned, though HOME is already restored by then.
                try {
                    DreamControl.restore(context);
                } catch (Exception e) {
                    Log.w("StockHome", "Screensaver restoration deferred", e);
                }
                if (!SleepCecControl.restore(context)) {
                    Log.w("StockHome", "CEC setting changed externally or restoration unavailable");
                }
                try {
                    DesktopSetup.restoreRemotes(context);
                } catch (RuntimeException e) {
                    return new LocalAdbShell.Result(1, "Stock HOME restored; remote restoration failed: " +
                            e.getMessage());
                }
                LocalAdbShell.Result time = LocalAdbShell.run(context,
                        "settings put global auto_time 1; echo TIME_AUTO=$(settings get global auto_time)");
                if (!time.ok() || !HomeRollbackPolicy.automaticTimeEnabled(time.output)) {
                    Log.w("StockHome", "Automatic time needs manual verification");
                }
                return new LocalAdbShell.Result(0, "Stock HOME visible; original package states verified");
            }
            SystemClock.sleep(250);
        } while (SystemClock.elapsedRealtime() < deadline);
        return new LocalAdbShell.Result(1, "Recovery incomplete: stock HOME or original package states were not verified. Use the saved PC journal.");
    }
}
