/*
 * Shared helpers for the companion link: length-prefixed UTF-8 messages, checks on incoming file
 * names and sizes, timing-independent string comparison, mapping a touch on a view onto a
 * letterboxed video frame, picking a codec both sides support and its MIME type, and lowercase hex
 * encoding.
 */
package info.syvolix.companion;

import android.media.MediaFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public final class Protocol {
    public static final int PORT = 9437, MAX_JSON = 65_536;
    public static final long MAX_FILE = 2L << 30;
    public static String read(DataInputStream input) throws IOException {
        // Each message is a four-byte big-endian length followed by that many UTF-8 bytes; a
        // length outside 1 to MAX_JSON fails before the buffer is allocated.
        int length = input.readInt();
        if (length < 1 || length > MAX_JSON) throw new IOException("Invalid message length");
        byte[] data = new byte[length]; input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
    public static void write(DataOutputStream output, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        if (data.length < 1 || data.length > MAX_JSON) throw new IOException("Invalid message length");
        output.writeInt(data.length); output.write(data); output.flush();
    }
    public static String fileName(String name) {
        // The name must be a single path component of at most 160 characters, with no separators,
        // no dot entries and no control characters.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 160 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.chars().anyMatch(ch -> ch < 32 || ch == 127)) throw new IllegalArgumentException("Invalid file name");
        return name;
    }
    /**
     * MAX_FILE is 2L << 30, or 2 GiB; zero-length files pass.
     */
    public static void fileSize(long size) { if (size < 0 || size > MAX_FILE) throw new IllegalArgumentException("File exceeds 2 GiB limit"); }
    public static boolean secret(String expected, String actual) {
        // MessageDigest.isEqual takes the same time wherever the bytes differ; a null on either
        // side returns false.
        return expected != null && actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }
    public static int[] point(float x, float y, int width, int height, int frameWidth, int frameHeight) {
        if (width <= 0 || height <= 0 || frameWidth <= 0 || frameHeight <= 0) return null;
        // The frame is scaled to fit while keeping its aspect ratio; for a 1080x1920 view and a
        // 1920x1080 frame the scale is 0.5625, the frame fills 1080x607.5, and top is 656.25, so a
        // touch at (540, 1000) maps to (960, 611).
        float scale = Math.min(width / (float) frameWidth, height / (float) frameHeight);
        float left = (width - frameWidth * scale) / 2f, top = (height - frameHeight * scale) / 2f;
        // A touch in the letterbox bars outside the drawn frame returns null.
        if (x < left || y < top || x >= left + frameWidth * scale || y >= top + frameHeight * scale) return null;
        // Clamping keeps float rounding at the right or bottom edge on the last pixel.
        return new int[] {Math.min(frameWidth - 1, (int) ((x - left) / scale)), Math.min(frameHeight - 1, (int) ((y - top) / scale))};
    }
    // In "auto" mode the first codec supported by both sides wins, tried in the order H.265, H.264, AV1.
    public static String codec(String preference, List<String> serverOrder, List<String> clientCodecs) {
        if ("auto".equals(preference)) {
            for (String codec : new String[] {"h265", "h264", "av1"})
                if (serverOrder.contains(codec) && clientCodecs.contains(codec)) return codec;
        } else if (serverOrder.contains(preference) && clientCodecs.contains(preference)) return preference;
        throw new IllegalArgumentException("No compatible hardware codec: " + preference);
    }
    public static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }
    /**
     * Any codec other than h265 or av1, including an unknown name, maps to AVC.
     */
    public static String mime(String codec) { return "h265".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : "av1".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_AV1 : MediaFormat.MIMETYPE_VIDEO_AVC; }
}
