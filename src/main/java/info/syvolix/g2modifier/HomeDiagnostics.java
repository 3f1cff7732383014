/*
 * Keeps a small on-device event log and combines it with a snapshot of device, app and remote
 * state into a JSON diagnostic report. The report can be saved as a file or posted to get back a
 * receipt ID. event appends lines on a single background thread, and collect reads the same files
 * under the shared LOCK, so rotation never happens in the middle of a read. State values pass
 * through put and event lines through DiagnosticPolicy.redact before they enter the report.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeDiagnostics {
    private static final Object LOCK = new Object();
    /**
     * One worker with a 128-slot queue; when the queue is full, DiscardPolicy drops new events
     * silently, so logging never blocks the caller. The thread is a daemon and, with core timeout
     * allowed, ends after 30 s idle.
     */
    private static final ThreadPoolExecutor LOG = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
            runnable -> {
                Thread thread = new Thread(runnable, "home-diagnostic-log");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardPolicy());

    static { LOG.allowCoreThreadTimeOut(true); }

    private HomeDiagnostics() {}

    public static void event(Context context, String name, long durationMs) {
        // Names with anything but lowercase letters and underscores, or longer than 48 characters,
        // are dropped without notice.
        if (name == null || !name.matches("[a-z_]{1,48}")) return;
        Context app = context.getApplicationContext();
        // Taken at the call, so a queued entry keeps the moment the event happened rather than
        // when it was written.
        long now = System.currentTimeMillis();
        LOG.execute(() -> {
            synchronized (LOCK) {
                try {
                    File dir = new File(app.getFilesDir(), "home-diagnostics");
                    if (!dir.isDirectory() && !dir.mkdirs()) return;
                    File log = new File(dir, "events.log");
                    File old = new File(dir, "events.old");
                    // rotate: keep a single previous log file
                    if (log.length() > 32_768) {
                        // Once the log passes 32768 bytes it becomes events.old, replacing the
                        // previous one; if either step fails, the entry is skipped.
                        if ((old.exists() && !old.delete()) || !log.renameTo(old)) return;
                    }
                    // Clamped to -1..3600000 ms: -50 is logged as -1 and 5000000 as 3600000.
                    long duration = Math.max(-1, Math.min(durationMs, 3_600_000));
                    // A line holds an ISO-8601 instant, the name and the duration, e.g. "...
                    // app_start 250ms".
                    String entry = Instant.ofEpochMilli(now) + " " + name + " " + duration + "ms\n";
                    // A write error falls into the ignored catch below and loses only this entry.
                    try (FileOutputStream out = new FileOutputStream(log, true)) {
                        out.write(entry.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {
                }
            }
        });
    }

    static JSONObject collect(Context context) throws Exception {
        JSONObject root = new JSONObject();
        root.put("schema", 1);
        root.put("created", System.currentTimeMillis());

        JSONObject state = new JSONObject();
        PackageInfo home = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        put(state, "home", home.versionName + " (" + home.getLongVersionCode() + ")");
        put(state, "model", DeviceLabel.current());
        put(state, "profile", RemotePanelActions.profile());
        put(state, "android", Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT);
        put(state, "firmware", Build.DISPLAY);
        // Mode 0 equals MODE_PRIVATE.
        put(state, "control", context.getSharedPreferences("home-control", 0).getBoolean("activated", false));
        put(state, "overlay_permission", Settings.canDrawOverlays(context));
        put(state, "overlay_service", InfoOverlayService.alive);
        put(state, "remote_bound", RemoteKeysService.connected);
        AdditionalRemoteStore extra = new AdditionalRemoteStore(context);
        int extraEnabled = 0, ur02Enabled = 0;
        // A remote counts when its record parses and has no "enabled" key or a true one; the ur02
        // count is a subset of those.
        for (String id : extra.saved()) {
            JSONObject remote = extra.read(id);
            if (remote != null && remote.optBoolean("enabled", true)) {
                extraEnabled++;
                if (remote.optBoolean("ur02")) ur02Enabled++;
            }
        }
        put(state, "extra_remotes_enabled", extraEnabled);
        put(state, "ur02_enabled", ur02Enabled);
        // Whole mebibytes, rounded down: 5368709120 usable bytes gives 5120.
        put(state, "free_mb", context.getFilesDir().getUsableSpace() / 1048576L);
        // elapsedRealtime includes time spent in deep sleep.
        put(state, "uptime_seconds", SystemClock.elapsedRealtime() / 1000L);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Ethernet wins over Wi-Fi when both apply; no manager or no active network reads as
        // offline, and internet_validated is then false.
        put(state, "network", caps == null ? "offline" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ? "ethernet" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "other");
        put(state, "internet_validated", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

        // Each listed package reports its version or not_installed.
        for (String packageName : new String[]{"ua.tvsearch.app", "info.syvolix.g2svision"}) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                put(state, packageName, info.versionName + " (" + info.getLongVersionCode() + ")");
            } catch (Exception ignored) {
                put(state, packageName, "not_installed");
            }
        }
        LocalAdbShell.Result probe = LocalAdbShell.run(context, "echo HOME_DIAGNOSTIC_OK");
        // The shell counts as working only if the command succeeds and the echoed marker comes
        // back.
        boolean adb = probe.ok() && probe.output.contains("HOME_DIAGNOSTIC_OK");
        put(state, "local_adb", adb);
        String licensingMac = "unavailable";
        if (adb) {
            // Queried only when the shell works; a failing command becomes an IOException carrying
            // its output.
            licensingMac = DiagnosticPolicy.licensingMac(command -> {
                LocalAdbShell.Result result = LocalAdbShell.run(context, command);
                if (!result.ok()) throw new IOException(result.output);
                return result.output;
            });
        }
        state.put("licensing_mac", licensingMac);
        LocalAdbShell.Result dream = LocalAdbShell.run(context, "settings get secure screensaver_components");
        // SYVOLIX only on an exact match with COMPONENT; a failing command and any other value
        // give the same fallback.
        put(state, "screensaver", dream.ok() && dream.output.trim().equals(DreamControl.COMPONENT)
                ? "SYVOLIX" : "system_or_unavailable");
        root.put("state", state);

        JSONArray events = new JSONArray();
        synchronized (LOCK) {
            List<String> all = new ArrayList<>();
            // The older file is read first so lines stay in time order.
            for (String name : new String[]{"events.old", "events.log"}) {
                File file = new File(new File(context.getFilesDir(), "home-diagnostics"), name);
                // A file over 65536 bytes is skipped whole rather than read in part.
                if (!file.isFile() || file.length() > 65_536) continue;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) all.add(line);
                }
            }
            // only the last 200 lines go into the report
            for (int i = Math.max(0, all.size() - 200); i < all.size(); i++) {
                // With 250 lines read, indexes 50 to 249 are kept, and each is redacted on the way
                // in.
                events.put(DiagnosticPolicy.redact(all.get(i)));
            }
        }
        root.put("events", events);
        return root;
    }

    private static void put(JSONObject object, String key, Object value) throws JSONException {
        // String.valueOf turns booleans, numbers and null alike into strings before redaction.
        object.put(key, DiagnosticPolicy.redact(String.valueOf(value)));
    }

    static File export(Context context, JSONObject report) throws Exception {
        File dir = new File(context.getCacheDir(), "diagnostics");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Export directory");
        File[] old = dir.listFiles();
        // drop exported reports older than a week
        if (old != null) for (File file : old) {
            // Only names matching the export pattern are touched; 604800000 ms is seven days, and
            // a failed delete is ignored.
            if (file.getName().matches("home-report-[0-9]+\\.json")
                    && System.currentTimeMillis() - file.lastModified() > 604_800_000L) {
                file.delete();
            }
        }
        // Named by the current millisecond, which the pruning pattern above matches.
        File output = new File(dir, "home-report-" + System.currentTimeMillis() + ".json");
        // Indented by 2. The 131072-byte cap is checked before the file is created, so an
        // oversized report leaves no file behind.
        byte[] bytes = report.toString(2).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 131_072) throw new IOException("Report too large");
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(bytes);
        }
        return output;
    }

    static String send(JSONObject report) throws Exception {
        // Sent compact, unlike the export, under the same 128 KiB cap.
        byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > 131_072) throw new IOException("Report too large");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://reports.example/home/diagnostics.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Redirects are not followed, so a 3xx answer fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Sends the known size as Content-Length without buffering the body.
        connection.setFixedLengthStreamingMode(body.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Only 201 Created is accepted; even a 200 fails.
            if (status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[512];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops once the reply would exceed 4096 bytes.
                    if (response.size() + read > 4_096) throw new IOException("Response too large");
                    response.write(buffer, 0, read);
                }
            }
            String reportId = new JSONObject(response.toString("UTF-8")).getString("reportId");
            // The receipt must be the prefix followed by exactly 16 uppercase hex digits, or the
            // send counts as failed.
            if (!reportId.matches("TZH-[A-F0-9]{16}")) throw new IOException("Invalid receipt");
            return reportId;
        } finally {
            // Runs on success and on every failure after the connection was opened.
            connection.disconnect();
        }
    }
}
