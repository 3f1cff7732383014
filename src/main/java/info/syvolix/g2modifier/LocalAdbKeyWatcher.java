package info.syvolix.g2modifier;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Watches the remote's RED and YELLOW colour keys in the box's input events over local ADB and
 * calls back "RED" or "YELLOW" on each press; no accessibility service is needed for them.
 */
final class LocalAdbKeyWatcher {
    /**
     * Static, so it is shared by every watcher; it is true only between opening the getevent
     * stream and the next close().
     */
    static volatile boolean connected;
    private final Context context; private final Consumer<String> keys;
    private volatile boolean running; private volatile AdbConnection connection; private volatile Socket socket; private volatile Thread thread;
    LocalAdbKeyWatcher(Context context, Consumer<String> keys) { this.context = context.getApplicationContext(); this.keys = keys; }
    /**
     * A second start() while running does nothing; a profile with a negative ADB port never starts
     * a thread.
     */
    synchronized void start() { if (running || LauncherDeviceRules.adbPort(RemotePanelActions.profile()) < 0) return; running = true; thread = new Thread(this::loop, "local-adb-keys"); thread.start(); }
    synchronized void stop() { running = false; close(); if (thread != null) thread.interrupt(); }
    private void loop() {
        Thread self = Thread.currentThread();
        // Comparing with the current thread ends an old loop once stop() and a new start() have
        // replaced it.
        while (running && thread == self) {
            StringBuilder buffer = new StringBuilder();
            try {
                // Published before connecting so that stop() can close them and unblock a pending
                // connect or read.
                Socket endpoint = new Socket(); socket = endpoint;
                endpoint.connect(new InetSocketAddress("127.0.0.1", LauncherDeviceRules.adbPort(RemotePanelActions.profile())), 4000);
                AdbConnection adb = AdbConnection.create(endpoint, LocalAdbShell.loadCrypto(context)); connection = adb; adb.connect();
                // -q leaves out the device list, -l names the events: "<device>: EV_KEY KEY_RED DOWN".
                AdbStream stream = adb.open("shell:getevent -ql"); connected = true; Log.i("TZ-RTG2-KEYS", "watcher connected");
                while (running && thread == self) {
                    byte[] data = stream.read();
                    // A null or empty read means the stream ended; throwing sends the loop to its
                    // reconnect path.
                    if (data == null || data.length == 0) throw new IOException("Key stream closed");
                    buffer.append(new String(data, StandardCharsets.UTF_8));
                    int end;
                    // Events can be split across reads, so only complete lines are parsed and the
                    // unfinished tail waits for the next read.
                    while ((end = buffer.indexOf("\n")) >= 0) {
                        String key = key(buffer.substring(0, end));
                        buffer.delete(0, end + 1);
                        if (key != null) { Log.i("TZ-RTG2-KEYS", "key=" + key); keys.accept(key); }
                    }
                    // A partial line longer than 4096 chars with no newline is dropped, so the
                    // buffer stays bounded.
                    if (buffer.length() > 4096) buffer.setLength(0);
                }
            } catch (Exception error) { if (running) Log.w("TZ-RTG2-KEYS", "watcher reconnect: " + error.getClass().getSimpleName()); }
            finally { close(); }
            // Pauses before reconnecting, so a refused or unauthorised connection does not spin.
            if (running && thread == self) SystemClock.sleep(1800);
        }
    }
    /** "RED" or "YELLOW" for the press (not the repeat or release) of that key, otherwise null. */
    static String key(String line) {
        String[] parts = line.trim().split("\\s+");
        int n = parts.length;
        // Fields are counted from the end, so the device prefix may hold anything.
        // "/dev/input/event2: EV_KEY KEY_RED DOWN" gives RED; UP or any other value gives null.
        if (n < 3 || !"EV_KEY".equals(parts[n - 3]) || !"DOWN".equals(parts[n - 1])) return null;
        return "KEY_RED".equals(parts[n - 2]) ? "RED" : "KEY_YELLOW".equals(parts[n - 2]) ? "YELLOW" : null;
    }
    /**
     * Called from stop() and from the loop's finally. Each close is tried on its own, so a failing
     * connection close still closes the socket.
     */
    private synchronized void close() { connected = false; try { if (connection != null) connection.close(); } catch (Exception ignored) {} try { if (socket != null) socket.close(); } catch (Exception ignored) {} connection = null; socket = null; }
}
