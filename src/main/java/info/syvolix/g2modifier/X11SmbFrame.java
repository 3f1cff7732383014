/*
 * Extracts one framed base64 payload and its exit code from shell output. It throws
 * IllegalArgumentException when a marker is missing, repeated or out of order, or when the data
 * would exceed limit bytes.
 */
package info.syvolix.g2modifier;

import java.util.Base64;
import java.util.regex.Pattern;

final class X11SmbFrame {
    final int code;
    final byte[] bytes;

    X11SmbFrame(int code, byte[] bytes) {
        this.code = code; this.bytes = bytes;
    }

    static X11SmbFrame parse(String output, int limit) {
        // Stripping CR lets the line anchors match CRLF output.
        String text = output.replace("\r", "");
        var begin = Pattern.compile("(?m)^TZ_SMB_BEGIN$").matcher(text);
        if (!begin.find()) throw new IllegalArgumentException("Missing frame");
        int payload = begin.end();
        if (begin.find()) throw new IllegalArgumentException("Duplicate frame");
        var end = Pattern.compile("(?m)^TZ_SMB_END:([0-9]{1,3})$").matcher(text);
        if (!end.find() || end.start() < payload) throw new IllegalArgumentException("Missing end");
        int code = Integer.parseInt(end.group(1));
        int endStart = end.start();
        if (end.find()) throw new IllegalArgumentException("Duplicate end");
        String data = text.substring(payload, endStart).replace("\n", "");
        // Rejects oversize text before decoding; for example, a limit of 100 allows at most 136
        // characters.
        if (data.length() > ((long) limit + 2) / 3 * 4) throw new IllegalArgumentException("Too large");
        byte[] bytes = Base64.getDecoder().decode(data);
        // Rechecked because 136 characters can still decode to as many as 102 bytes.
        if (bytes.length > limit) throw new IllegalArgumentException("Too large");
        return new X11SmbFrame(code, bytes);
    }
}
