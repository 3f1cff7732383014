/*
 * Keeps the X11 profile's light-sleep and HDMI-CEC volume settings matched to the user's saved
 * choices. migrate records the original CEC state once per session and runs a root sleep script in
 * apply mode. restore stops the live runtime, writes any recorded originals back and runs the
 * script in restore mode. Once started, a handler thread runs applyChoices after screen-on, HDMI
 * audio plug and preference changes; it holds a partial wake lock for light sleep and corrects the
 * CEC volume value.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class X11Runtime implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Wherever both locks are held, this one is taken before the instance monitor, so the two are
     * always acquired in the same order.
     */
    private static final Object LOCK = new Object();
    /**
     * Lets restore stop the live runtime; stop clears it only if it still points here.
     */
    private static X11Runtime instance;
    private final Context context;
    private final Runnable apply = this::applyChoices;
    private final BroadcastReceiver wake = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            schedule();
        }
    };
    private HandlerThread thread;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Volatile because applyChoices rechecks it outside the instance monitor, after slow shell
     * calls.
     */
    private volatile boolean running;

    X11Runtime(Context context) {
        this.context = context.getApplicationContext();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("x11-runtime", 0);
    }

    private boolean activated() {
        return context.getSharedPreferences("home-control", 0)
                .getBoolean("activated", false);
    }

    static void migrate(Context context) throws Exception {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        synchronized (LOCK) {
            var p = prefs(context);
            // The session flag limits capture to once, so values this class writes later are never
            // recorded as the originals.
            if (!p.getBoolean("session", false)) {
                var original = Settings.Global.getString(context.getContentResolver(),
                        "hdmi_control_volume_control_enabled");
                var current = LocalAdbShell.run(context,
                        "cmd hdmi_control cec_setting get volume_control_enabled");
                // The value is -1 when the call failed or the output lacked exactly one readable
                // value; nothing is saved in that case.
                int cecValue = current.ok() ? X11RuntimePolicy.readCec(current.output) : -1;
                if (cecValue < 0) throw new IOException("Cannot read X11 CEC volume configuration");
                var editor = p.edit()
                        .putBoolean("session", true)
                        .putString("original-cec", original);
                editor = editor.putInt("original-cec-command", cecValue);
                // Seeds the volume choice only when it is unset; for example, a reading of 1
                // becomes "tv".
                if (!p.contains("volume"))
                    editor = editor.putString("volume", X11RuntimePolicy.importVolume(Integer.toString(cecValue)));
                if (!editor.commit())
                    throw new IOException("Cannot save X11 audio restoration state");
            }
            // The result is empty when no root shell exists; light-sleep is seeded from the
            // script's marker only while it is unset.
            String migration = migrateSleep(context, false);
            if (!p.contains("light-sleep") && !p.edit()
                    .putBoolean("light-sleep", X11MigrationPolicy.hasMarker(migration, "TZ_LIGHT_SLEEP_ENABLED"))
                    .commit())
                throw new IOException("Cannot save X11 sleep choice");
        }
    }

    static void restore(Context context) throws Exception {
        if (!"X11".equals(RemotePanelActions.profile())) return;
        synchronized (LOCK) {
            // Stopping first keeps applyChoices from re-applying the user's choice over the
            // restored originals.
            if (instance != null) instance.stop();
            var p = prefs(context);
            if (p.getBoolean("session", false)) {
                // A failed readback or write throws before the session keys are cleared, so
                // restore can be retried.
                setCec(context, p.getInt("original-cec-command", 0));
                if (!Settings.Global.putString(context.getContentResolver(),
                        "hdmi_control_volume_control_enabled", p.getString("original-cec", null)))
                    throw new IOException("Cannot restore X11 volume routing");
            }
            migrateSleep(context, true);
            // Only the session keys are removed; the user's volume and light-sleep choices remain.
            if (!p.edit()
                    .remove("session").remove("original-cec").remove("original-cec-command").commit())
                throw new IOException("Cannot finish X11 runtime restoration");
        }
    }

    private static String migrateSleep(Context context, boolean restore) throws Exception {
        String shell = X11RootShell.detect(context);
        if (shell == null) return "";
        // The script is recopied on every call and synced to disk before the shell runs it.
        File script = new File(context.getFilesDir(), "x11-sleep-migration.sh");
        try (InputStream in = context.getResources()
                .openRawResource(R.raw.ctl_x11_sleep_migration);
             FileOutputStream o = new FileOutputStream(script)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) o.write(buffer, 0, n);
            o.getFD().sync();
        }
        var result = X11RootShell.run(context, shell, "sh " + script.getAbsolutePath()
                + " " + (restore ? "restore" : "apply"));
        // Success needs both a good exit and the script's OK marker; the output is kept in the
        // exception.
        if (!result.ok() || !X11MigrationPolicy.hasMarker(result.output, "TZ_X11_SLEEP_OK"))
            throw new IOException("X11 sleep migration: " + result.output);
        return result.output;
    }

    void start() {
        synchronized (LOCK) {
            // Does nothing while already running, or unless the profile is X11 and control is
            // activated.
            if (running || !"X11".equals(RemotePanelActions.profile()) || !activated()) return;
            instance = this;
            running = true;
            thread = new HandlerThread("x11-wake-runtime");
            thread.start();
            handler = new Handler(thread.getLooper());
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYVOLIX: X11 light sleep");
            // Not reference counted, so one release frees it however often it was acquired.
            wakeLock.setReferenceCounted(false);
            prefs(context).registerOnSharedPreferenceChangeListener(this);
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
            f.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            ContextCompat.registerReceiver(context, wake, f, ContextCompat.RECEIVER_NOT_EXPORTED);
            schedule();
        }
    }

    void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
            // Drops pending runs; a run already executing sees running as false at its next check.
            handler.removeCallbacksAndMessages(null);
            prefs(context).unregisterOnSharedPreferenceChangeListener(this);
            context.unregisterReceiver(wake);
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (instance == this) instance = null;
            thread.quitSafely();
        }
    }

    private void schedule() {
        synchronized (this) {
            if (!running) return;
            // Removing before reposting turns a burst of triggers into one series; for example, a
            // screen-on at t applies at t, t+5 s and t+14 s.
            handler.removeCallbacks(apply);
            for (long delay : new long[]{0, 5_000, 14_000}) handler.postDelayed(apply, delay);
        }
    }

    private void applyChoices() {
        synchronized (LOCK) {
            if (!running || !activated()) return;
            var p = prefs(context);
            boolean hold = X11RuntimePolicy.holdWakeLock(RemotePanelActions.profile(), true,
                    p.getBoolean("light-sleep", false));
            // Nested under the instance monitor so stop cannot release the wake lock between the
            // check and the change.
            synchronized (this) {
                if (!running) return;
                if (hold && !wakeLock.isHeld()) wakeLock.acquire();
                else if (!hold && wakeLock.isHeld()) wakeLock.release();
            }
            // "system" or any unknown value gives -1 and leaves CEC untouched.
            int wanted = X11RuntimePolicy.cecValue(p.getString("volume", "system"));
            if (wanted < 0) return;
            var current = LocalAdbShell.run(context, "cmd hdmi_control cec_setting get volume_control_enabled");
            // Rechecked because stop may have run during the shell call.
            if (!running || !activated()) return;
            // An unreadable value skips correction; an IOException from setCec is only logged.
            if (current.ok() && X11RuntimePolicy.readCec(current.output) != wanted)
                try {
                    setCec(context, wanted);
                    Log.i("TZ-X11-RUNTIME", "CEC volume choice restored");
                } catch (IOException ignored) {
                    Log.w("TZ-X11-RUNTIME", "CEC recovery unavailable");
                }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        schedule();
    }

    private static void setCec(Context context, int value) throws IOException {
        if (value != 0 && value != 1) throw new IOException("Invalid CEC volume value");
        // The && runs the readback only if the set command succeeded; the global setting is
        // written only after the readback matches.
        var r = LocalAdbShell.run(context,
                "cmd hdmi_control cec_setting set volume_control_enabled " + value
                        + " >/dev/null && cmd hdmi_control cec_setting get volume_control_enabled");
        if (!r.ok() || X11RuntimePolicy.readCec(r.output) != value)
            throw new IOException("CEC volume readback failed");
        if (!Settings.Global.putInt(context.getContentResolver(),
                "hdmi_control_volume_control_enabled", value))
            throw new IOException("CEC volume setting failed");
    }
}
