/*
 * Schedules one exact alarm that puts the device to sleep, either after a delay or at a time of
 * day. It keeps the alarm's token, due times, boot count and last result in private preferences.
 * The receiver calls claim, then beginDispatch just before the shell command, then completed. The
 * shared gate blocks scheduling or cancelling once sending has begun. state, bootCompleted and
 * packageReplaced reconcile the stored data with reboots, lost permission, missed deadlines and
 * interrupted dispatches, and record each as a result string.
 */
package info.syvolix.g2modifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.ZoneId;
import java.util.UUID;

public final class SleepTimer {
    static final String ACTION = "info.syvolix.home.SLEEP_TIMER";
    private static final String PREFS = "home-sleep-timer-v1";
    /**
     * Gate state lives only in memory. After the process is restarted inFlight is false, so
     * state() treats a leftover firing or sending result as failed.
     */
    private static final SleepDispatchGate DISPATCH = new SleepDispatchGate();

    private SleepTimer() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when the setting is missing. The value is stored with each timer and compared
     * later, so a timer saved before a reboot is cancelled or refused.
     */
    private static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
    }

    public static boolean canSchedule(Context context) {
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no special grant, so only the presence of the service
        // matters there.
        return alarmManager != null &&
                (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms());
    }

    public static synchronized State state(Context context) {
        SharedPreferences preferences = prefs(context);
        if (!DISPATCH.inFlight() && ("firing".equals(preferences.getString("result", "")) ||
                "sending".equals(preferences.getString("result", "")))) {
            preferences.edit().putString("result", "failed").commit();
        }
        // The stored default of -2 differs from boot()'s fallback of -1, so an active token with
        // no saved boot entry also counts as a reboot.
        if (!preferences.getString("token", "").isEmpty() &&
                preferences.getInt("boot", -2) != boot(context)) {
            cancel(context, "reboot");
        }
        if (!preferences.getString("token", "").isEmpty() && !canSchedule(context)) {
            cancel(context, "permission");
        }
        boolean active = !preferences.getString("token", "").isEmpty();
        boolean wallClock = preferences.getBoolean("clock", false);
        long due = wallClock ? preferences.getLong("wall", 0L) : preferences.getLong("elapsed", 0L);
        long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        // More than two minutes past due counts as missed, the same grace window shouldFire uses.
        // For example, with due at 10:00:00 and now at 10:02:01 the timer is cancelled as
        // "missed".
        if (active && now - due > 2L * 60_000L) {
            cancel(context, "missed");
            active = false;
        }
        // dueWall is returned even when the timer is inactive. remainingMillis is clamped, so a
        // timer still inside the grace window reports 0.
        return new State(active, preferences.getLong("wall", 0L),
                active ? Math.max(0L, due - now) : 0L,
                preferences.getString("result", ""));
    }

    public static void afterMinutes(Context context, int minutes) {
        schedule(context, SleepTimerPolicy.delayMillis(minutes), false);
    }

    public static void atClockTime(Context context, int hour, int minute) {
        long now = System.currentTimeMillis();
        // nextWallTime gives an instant strictly in the future and on the next calendar day at the
        // latest, so the delay stays within schedule's 26-hour limit even across a daylight-saving
        // shift.
        long due = SleepTimerPolicy.nextWallTime(now, hour, minute, ZoneId.systemDefault());
        schedule(context, due - now, true);
    }

    private static PendingIntent alarmIntent(Context context, String token,
                                             int extraFlags) {
        // The token is both an extra and part of the data URI. Intent matching includes the data,
        // so each token gets its own PendingIntent even though the request code is always 0.
        Intent intent = new Intent(context, SleepTimerReceiver.class)
                .setAction(ACTION)
                .setData(Uri.parse("syvolix-sleep:" + token))
                .putExtra("token", token);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | extraFlags);
    }

    private static synchronized void schedule(Context context, long delay,
                                                boolean absolute) {
        context = context.getApplicationContext();
        // Accepts delays from 1 second to 26 hours, which covers 1440 minutes and a next-day clock
        // target.
        if (delay < 1_000L || delay > 26L * 60L * 60_000L) {
            throw new IllegalArgumentException("Invalid timer duration");
        }
        if (!canSchedule(context)) {
            throw new SecurityException("Exact alarm access required");
        }
        // While the command is being sent the gate cannot be cancelled, so a new timer is refused
        // instead of racing that dispatch.
        if (DISPATCH.sending()) {
            throw new IllegalStateException("Sleep command is already being sent");
        }
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = prefs(context);
        String previous = preferences.getString("token", "");
        String token = UUID.randomUUID().toString();
        long elapsedDue = SystemClock.elapsedRealtime() + delay;
        long wallDue = System.currentTimeMillis() + delay;
        PendingIntent intent = alarmIntent(context, token,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Clock-time timers use RTC so they follow the wall clock. Delay timers use elapsed
        // realtime, which wall-clock changes do not affect.
        alarmManager.setExactAndAllowWhileIdle(absolute
                        ? AlarmManager.RTC_WAKEUP
                        : AlarmManager.ELAPSED_REALTIME_WAKEUP,
                absolute ? wallDue : elapsedDue, intent);
        // The alarm is set before the commit. If the commit fails, the new alarm and its
        // PendingIntent are torn down so no alarm is left without a stored token.
        if (!preferences.edit().putString("token", token)
                .putLong("elapsed", elapsedDue).putLong("wall", wallDue)
                .putBoolean("clock", absolute)
                .putInt("boot", boot(context)).putString("result", "").commit()) {
            alarmManager.cancel(intent);
            intent.cancel();
            throw new IllegalStateException("Could not save timer");
        }
        // Sending was checked under the same lock, so this drops any claimed token that has not
        // yet begun. An older alarm waiting in beginDispatch is then refused, and the previous
        // timer's alarm is removed.
        DISPATCH.cancel();
        if (!previous.isEmpty()) {
            cancelAlarm(context, previous);
        }
    }

    private static void cancelAlarm(Context context, String token) {
        // With FLAG_NO_CREATE the result is null when no matching PendingIntent exists, so a token
        // that has already fired or been cancelled needs nothing.
        PendingIntent intent = alarmIntent(context, token,
                PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intent);
            intent.cancel();
        }
    }

    public static boolean cancel(Context context) {
        return cancel(context, "cancelled");
    }

    /**
     * Returns false and changes nothing while the command is being sent. Otherwise it clears the
     * schedule, records the result and removes the alarm. The clock and boot entries are left in
     * place.
     */
    static synchronized boolean cancel(Context context, String result) {
        if (!DISPATCH.cancel()) {
            return false;
        }
        SharedPreferences preferences = prefs(context);
        String token = preferences.getString("token", "");
        preferences.edit().remove("token").remove("elapsed").remove("wall")
                .putString("result", result).commit();
        if (!token.isEmpty()) {
            cancelAlarm(context, token);
        }
        return true;
    }

    /**
     * On success the stored token is consumed and the gate holds it. A duplicate delivery of the
     * same token then meets an empty stored token and fails shouldFire.
     */
    static synchronized boolean claim(Context context, String token) {
        SharedPreferences preferences = prefs(context);
        if (preferences.getInt("boot", -2) != boot(context)) {
            return false;
        }
        long due = preferences.getBoolean("clock", false)
                ? preferences.getLong("wall", 0L)
                : preferences.getLong("elapsed", 0L);
        long now = preferences.getBoolean("clock", false)
                ? System.currentTimeMillis()
                : SystemClock.elapsedRealtime();
        // A late delivery of the current token cancels the timer as missed. A token from an older
        // timer falls through to shouldFire and is rejected without touching the current timer.
        if (token != null && token.equals(preferences.getString("token", "")) &&
                now - due > 2L * 60_000L) {
            cancel(context, "missed");
            return false;
        }
        if (!SleepTimerPolicy.shouldFire(preferences.getString("token", ""),
                token, due, now)) {
            return false;
        }
        // queue fails while a previous command is still sending, and the stored timer is left as
        // it is.
        if (!DISPATCH.queue(token)) {
            return false;
        }
        if (!preferences.edit().remove("token").remove("elapsed").remove("wall")
                .putString("result", "firing").commit()) {
            DISPATCH.cancel();
            return false;
        }
        return true;
    }

    /**
     * Given to LocalAdbShell.run as the callback just before the keyevent. It succeeds only for a
     * token that claim queued and nothing cancelled since. If the commit fails, finish releases
     * the gate.
     */
    static synchronized boolean beginDispatch(Context context, String token) {
        if (!DISPATCH.begin(token)) {
            return false;
        }
        if (!prefs(context).edit().putString("result", "sending").commit()) {
            DISPATCH.finish(token);
            return false;
        }
        return true;
    }

    /**
     * Records slept or failed only if no new timer has been stored and the result is still firing
     * or sending. A cancel in between keeps its own result.
     */
    static synchronized void completed(Context context, String token, boolean ok) {
        if (!DISPATCH.finish(token)) {
            return;
        }
        SharedPreferences preferences = prefs(context);
        String current = preferences.getString("result", "");
        if (preferences.getString("token", "").isEmpty() &&
                ("firing".equals(current) || "sending".equals(current))) {
            preferences.edit().putString("result", ok ? "slept" : "failed").commit();
        }
    }

    static synchronized void bootCompleted(Context context) {
        // A firing or sending result with no token in the gate becomes "reboot". Any pending timer
        // is cancelled too, because alarms do not survive a reboot.
        if (!DISPATCH.inFlight() && ("firing".equals(prefs(context).getString("result", "")) ||
                "sending".equals(prefs(context).getString("result", "")))) {
            prefs(context).edit().putString("result", "reboot").commit();
        }
        if (!prefs(context).getString("token", "").isEmpty()) {
            cancel(context, "reboot");
        }
    }

    static synchronized void packageReplaced(Context context) {
        // state() first runs the reboot, permission and missed checks, any of which may cancel the
        // timer.
        State state = state(context);
        if (!state.active) {
            return;
        }
        // A remaining time of 0 means the due time has passed but still lies inside the two-minute
        // grace window.
        if (state.remainingMillis <= 0L) {
            cancel(context, "expired");
            return;
        }
        SharedPreferences preferences = prefs(context);
        boolean absolute = preferences.getBoolean("clock", false);
        try {
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            // Re-arms the same token with the stored alarm type and due time. Setting an alarm
            // with an equal PendingIntent replaces any existing one instead of adding a second.
            PendingIntent intent = alarmIntent(context,
                    preferences.getString("token", ""),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExactAndAllowWhileIdle(absolute
                            ? AlarmManager.RTC_WAKEUP
                            : AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    preferences.getLong(absolute ? "wall" : "elapsed", 0L),
                    intent);
        } catch (RuntimeException e) {
            cancel(context, "permission");
        }
    }
    /**
     * Snapshot returned by state(). remainingMillis is 0 when the timer is inactive, and result is
     * the last outcome string or empty.
     */
    public static final class State {
        public final boolean active;
        public final long dueWall;
        public final long remainingMillis;
        public final String result;

        State(boolean active, long wall, long remaining, String result) {
            this.active = active;
            dueWall = wall;
            remainingMillis = remaining;
            this.result = result;
        }
    }
}
