/*
 * Follows the remote service's logcat over a local ADB connection on a background thread and
 * launches the STESH voice activity when XiaomiVoicePolicy reports a gesture. Each connection gets
 * a fresh policy and the pid of com.google.android.tv.remote.service. Complete lines go to the
 * policy, and the resulting intent is started on the main thread, where the enabled and screen-on
 * checks run again. Any failure closes the connection and retries after 1800 ms until stop. The
 * static connected flag is true only while a logcat stream is open.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class XiaomiVoiceWatcher {
    static volatile boolean connected;
    private final Context context; private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running; private volatile AdbConnection connection; private volatile Socket socket; private volatile Thread thread;
    XiaomiVoiceWatcher(Context context) { this.context = context.getApplicationContext(); }
    static boolean preference(Context context) { return context.getSharedPreferences("home-remote", Context.MODE_PRIVATE).getBoolean("xiaomi-microphone", true); }
    static boolean enabled(Context context) { return "MIBOX14".equals(RemotePanelActions.profile()) && XiaomiVoicePolicy.steshAssistant(Settings.Secure.getString(context.getContentResolver(), "assistant")) && preference(context); }
    /**
     * This does nothing if a loop is already running or the profile is not a Xiaomi one.
     */
    synchronized void start() { if (running || !LauncherDeviceRules.xiaomi(RemotePanelActions.profile())) return; running = true; thread = new Thread(this::loop, "xiaomi-voice-gestures"); thread.start(); }
    /**
     * Closing the socket unblocks the pending stream read, and clearing the handler drops queued
     * launches and toasts.
     */
    synchronized void stop() { running = false; close(); main.removeCallbacksAndMessages(null); if (thread != null) thread.interrupt(); }
    /**
     * This returns -1 if the command fails or its output is not a single number, for example when
     * several pids are printed.
     */
    private int remotePid() { try { LocalAdbShell.Result r = LocalAdbShell.run(context, "pidof com.google.android.tv.remote.service"); if (r.ok()) return Integer.parseInt(r.output.trim()); } catch (Exception ignored) {} return -1; }
    private void loop() {
        Thread self = Thread.currentThread();
        // Comparing with self makes a thread left over from an earlier start exit once a newer
        // thread replaces it.
        while (running && thread == self) {
            // Setting since to the connect time ignores lines logged before this connection.
            XiaomiVoicePolicy policy = new XiaomiVoicePolicy(System.currentTimeMillis());
            StringBuilder buffer = new StringBuilder();
            try {
                int pid = remotePid();
                Socket endpoint = new Socket(); socket = endpoint; endpoint.connect(new InetSocketAddress("127.0.0.1", 5555), 4000);
                AdbConnection adb = AdbConnection.create(endpoint, LocalAdbShell.loadCrypto(context)); connection = adb; adb.connect();
                // -T 1 starts from the latest line only, and the -s filter with '*:S' limits
                // output to this tag at Info level.
                AdbStream stream = adb.open("shell:logcat -v epoch -T 1 -s AtvRemote.BleRemoteDevice:I '*:S'"); connected = true; Log.i("TZ-XIAOMI-VOICE", "observer connected");
                while (running && thread == self) {
                    byte[] data = stream.read();
                    // A null or empty read counts as a closed stream and leads to a reconnect.
                    if (data == null || data.length == 0) throw new IOException("Voice stream closed");
                    buffer.append(new String(data, StandardCharsets.UTF_8));
                    int end;
                    // Only complete lines are consumed; a trailing partial line stays in the
                    // buffer for the next chunk.
                    while ((end = buffer.indexOf("\n")) >= 0) {
                        String line = buffer.substring(0, end).replace("\r", "");
                        buffer.delete(0, end + 1);
                        long now = System.currentTimeMillis();
                        // Resetting while the feature is disabled or the screen is off keeps
                        // requests from that time from firing later.
                        if (!enabled(context) || !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) { policy.reset(now); continue; }
                        if (line.contains("Assistant has been requested.")) {
                            // If the service has restarted, the new pid is adopted and since is
                            // set 100 ms back, so the current line can still pass.
                            int current = remotePid(); if (current != pid) { pid = current; policy.reset(now - 100); }
                        }
                        String action = policy.accept(line, pid, System.currentTimeMillis());
                        if (action.isEmpty()) continue;
                        Log.i("TZ-XIAOMI-VOICE", "gesture=" + action);
                        final Intent intent;
                        try { intent = target(action); } catch (Exception unavailable) { unavailable(unavailable); continue; }
                        main.post(() -> launch(intent));
                    }
                    // Text without a newline that grows beyond 4096 characters is discarded.
                    if (buffer.length() > 4096) buffer.setLength(0);
                }
            } catch (Exception error) { if (running) Log.w("TZ-XIAOMI-VOICE", "observer reconnect: " + error.getClass().getSimpleName()); }
            finally { close(); }
            if (running && thread == self) SystemClock.sleep(1800);
        }
    }
    private Intent target(String action) throws Exception {
        Intent request = new Intent("ua.tvsearch.app.action.START_VOICE").setClassName("ua.tvsearch.app", "ua.tvsearch.app.MainActivity")
            .putExtra("ua.tvsearch.app.extra.START_VOICE", true);
        // The intent goes through its URI form and RemoteActionValidator.parse. CLEAR_TOP with
        // SINGLE_TOP brings an existing instance of the activity forward instead of stacking a new
        // one.
        return RemoteActionValidator.parse(context, request.toUri(Intent.URI_INTENT_SCHEME)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    private void unavailable(Exception error) {
        Log.w("TZ-XIAOMI-VOICE", "Voice target unavailable", error);
        main.post(() -> {
            if (!running) return;
            // The message is shown in Russian or Ukrainian for those languages and in English
            // otherwise.
            String language = Locale.getDefault().getLanguage();
            String message = language.equals("ru")
                ? "Обновите STESH через Управление → Обновления"
                : language.equals("uk")
                ? "Оновіть STESH через Керування → Оновлення"
                : "Update STESH in Management → Updates";
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        });
    }
    private void launch(Intent target) {
        if (!running || !enabled(context) || !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) return;
        try { context.startActivity(target); } catch (Exception error) { unavailable(error); }
    }
    /**
     * Synchronized with start and stop, so the fields are cleared together; close errors are
     * ignored.
     */
    private synchronized void close() { connected = false; try { if (connection != null) connection.close(); } catch (Exception ignored) {} try { if (socket != null) socket.close(); } catch (Exception ignored) {} connection = null; socket = null; }
}
