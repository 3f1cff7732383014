/*
 * Enforces per-item and cumulative size limits for backup items, and streams exactly a declared
 * number of bytes from an input to an output while computing their SHA-256 digest as lowercase
 * hex. addSize keeps a running total across items; copy checks a single size against the same
 * limits before copying anything.
 */
package info.syvolix.companion;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class MigrationFormat {
    public static final int SCHEMA = 1, MAX_MANIFEST = 196_608, MAX_ITEMS = 128;
    public static final long MAX_ITEM = 512L << 20, MAX_TOTAL = 4L << 30;
    private MigrationFormat() {}
    public static long addSize(long used, long size) throws IOException {
        // Written as used > MAX_TOTAL - size so the sum can never overflow; a zero or negative
        // size is rejected too, so every counted item holds at least one byte.
        if (size <= 0 || size > MAX_ITEM || used < 0 || used > MAX_TOTAL - size) throw new IOException("Backup size limit exceeded");
        return used + size;
    }
    public static String copy(InputStream input, OutputStream output, long size) throws Exception {
        addSize(0, size);
        byte[] buffer = new byte[65_536];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long remaining = size;
        while (remaining > 0) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Each read asks for no more than what remains, so no bytes past the declared size are
            // taken from the input; a zero-byte read just loops again.
            int read = input.read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (read < 0) throw new EOFException("Incomplete backup file");
            if (read > 0) { output.write(buffer, 0, read); digest.update(buffer, 0, read); remaining -= read; }
        }
        return Protocol.hex(digest.digest());
    }
}
