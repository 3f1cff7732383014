/*
 * Builds the screensaver image catalog from JSON assets and fetches the images that are not
 * bundled with the app. catalog parses and validates records, available filters them by theme or
 * by the motion scene list, and download walks the list from downloadList, calling downloadOne for
 * each missing image. Entries from catalog.json count as bundled; entries from extra-catalog.json
 * must be downloaded into a private files subdirectory.
 */
package info.syvolix.home;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SaverGallery {
    /**
     * Per-image limit for downloadable records, enforced through SaverGalleryPolicy.valid;
     * MAX_TOTAL caps the sum of those records across the catalog.
     */
    static final long MAX_IMAGE = 3L * 1024 * 1024;
    static final long MAX_TOTAL = 160L * 1024 * 1024;
    static final class Scene {
        final String file, theme, sha; final long bytes; final boolean bundled;
        Scene(JSONObject j, boolean bundled) throws JSONException {
            file = j.getString("file"); theme = j.getString("theme"); sha = j.getString("sha256");
            // bytes is optional and defaults to 0, which validation accepts only for bundled
            // scenes.
            bytes = j.optLong("bytes");
            this.bundled = bundled;
            if (!SaverGalleryPolicy.valid(file, theme, sha, bytes, bundled))
                throw new IllegalArgumentException("Invalid gallery record");
        }
        File local(Context c) { return new File(new File(c.getFilesDir(), "saver-gallery-v1"), file); }
        /**
         * A downloaded file counts as present by its length alone; the hash is checked only while
         * downloading.
         */
        boolean available(Context c) {
            return bundled || (local(c).isFile() && local(c).length() == bytes);
        }
    }
    static List<Scene> catalog(Context c, boolean remote) throws Exception {
        List<Scene> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        long total = 0;
        // Each catalog asset is read up to 512 KiB; a file name repeated across both assets, an
        // invalid record or exceeding MAX_TOTAL fails the whole call.
        for (String a : remote ? new String[]{"catalog.json", "extra-catalog.json"} : new String[]{"catalog.json"})
            try (InputStream in = c.getAssets().open("screensaver/" + a)) {
            JSONArray v = new JSONObject(new String(read(in, 512 * 1024), StandardCharsets.UTF_8)).getJSONArray("images");
            for (int i = 0; i < v.length(); i++) {
                Scene s = new Scene(v.getJSONObject(i), a.equals("catalog.json"));
                if (!seen.add(s.file)) throw new IOException("Duplicate scene");
                total += s.bundled ? 0 : s.bytes;
                if (total > MAX_TOTAL) throw new IOException("Gallery too large");
                out.add(s);
            }
        }
        return out;
    }
    static List<Scene> available(Context c, String theme) throws Exception {
        List<Scene> remote;
        // If the extra catalog cannot be loaded, the bundled list alone is used so themes still
        // have images.
        try { remote = catalog(c, true); } catch (Exception ignored) { remote = catalog(c, false); }
        // Motion themes follow the order of the animated scene list and keep scenes that are not
        // downloaded yet, which lets downloadList use this list as download targets.
        if (theme.startsWith("motion-")) {
            Map<String, Scene> byFile = new HashMap<>();
            for (Scene scene : remote) byFile.put(scene.file, scene);
            List<Scene> motion = new ArrayList<>();
            for (String file : AnimatedSceneCatalog.files(WallpaperRotation.baseTheme(theme))) {
                Scene scene = byFile.get(file);
                if (scene != null) motion.add(scene);
            }
            return motion;
        }
        List<Scene> out = new ArrayList<>();
        // Other themes, and all, return only scenes that are present locally.
        for (Scene s : remote) if ((theme.equals("all") || s.theme.equals(theme)) && s.available(c)) out.add(s);
        return out;
    }
    private static List<Scene> downloadList(Context c, boolean motion) throws Exception {
        return motion ? available(c, "motion-all") : catalog(c, true);
    }
    static long missingBytes(Context c, boolean motion) throws Exception {
        long t = 0; for (Scene s : downloadList(c, motion)) if (!s.available(c)) t += s.bytes; return t;
    }
    static long missingBytes(Context c) throws Exception { return missingBytes(c, false); }
    static void download(Context c, Progress progress) throws Exception {
        download(c, false, progress);
    }
    static void download(Context c, boolean motion, Progress progress) throws Exception {
        List<Scene> scenes = downloadList(c, motion);
        long missing = missingBytes(c, motion);
        // Requires 32 MiB of headroom above the missing bytes: 100 MiB missing needs 132 MiB
        // usable.
        if (c.getFilesDir().getUsableSpace() < missing + 32L * 1024 * 1024)
            throw new IOException("Insufficient free space");
        // total counts only downloadable scenes, and progress advances for each of them, including
        // ones already present.
        int done = 0, total = 0; for (Scene s : scenes) if (!s.bundled) total++;
        for (Scene s : scenes) {
            if (s.bundled) continue;
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (!s.available(c)) downloadOne(c, s);
            progress.update(++done, total);
        }
    }
    private static void downloadOne(Context c, Scene s) throws Exception {
        File dir = s.local(c).getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Gallery directory unavailable");
        HttpURLConnection con = (HttpURLConnection) new URL("https://media.example/launcher/media/savers-v1/" + s.file).openConnection();
        // The staging file is created in the target directory so the final rename stays on the
        // same file system.
        File staging = SaverGalleryPolicy.stage(dir, s.file);
        // Redirects are not followed, so any 3xx reply fails the status check below.
        con.setConnectTimeout(12000); con.setReadTimeout(20000); con.setInstanceFollowRedirects(false);
        // On any failure the staged file is deleted in the finally block; after a successful
        // rename it no longer exists.
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Gallery HTTP " + con.getResponseCode());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long n = 0;
            try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(staging)) {
                byte[] b = new byte[32768]; int r;
                while ((r = in.read(b)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Stops as soon as the stream exceeds the recorded size instead of writing the
                    // extra bytes.
                    n += r; if (n > s.bytes) throw new IOException("Oversized scene");
                    md.update(b, 0, r); out.write(b, 0, r);
                }
                out.getFD().sync();
            }
            StringBuilder hex = new StringBuilder();
            for (byte v : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", v & 255));
            // Both the exact length and the SHA-256, compared case-insensitively, must match
            // before the staged file takes the final name.
            if (n != s.bytes || !hex.toString().equalsIgnoreCase(s.sha))
                throw new IOException("Scene integrity check failed");
            if (!staging.renameTo(s.local(c))) throw new IOException("Cannot save verified scene");
        } finally { con.disconnect(); if (staging.exists()) staging.delete(); }
    }
    static void removeDownloads(Context c) throws Exception {
        // Deletes each downloadable image the full catalog lists; the first failed deletion stops
        // with an exception.
        for (Scene s : catalog(c, true)) if (!s.bundled && s.local(c).exists() && !s.local(c).delete())
            throw new IOException("Cannot remove gallery image");
    }
    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int r;
        // The limit is checked before each chunk is written, so a stream of exactly max bytes is
        // accepted.
        while ((r = in.read(b)) != -1) { if (o.size() + r > max) throw new IOException("Catalog too large"); o.write(b, 0, r); }
        return o.toByteArray();
    }
    /**
     * Called after each downloadable scene with the count handled so far and the total.
     */
    interface Progress { void update(int done, int total); }
}
