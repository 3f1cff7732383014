/*
 * Stores byte arrays on disk, one file per key, named by the hex SHA-256 of the key plus .img.
 * Each file holds the key, the write time, the payload length, a CRC32 and the payload, so get can
 * reject a mismatched, truncated or corrupted entry and delete it. put writes a temp file and
 * moves it into place, then trim drops the least recently modified files until the directory fits
 * the budget. get refreshes the modification time, so reads count as use. Failures are swallowed.
 */
package info.syvolix.home;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Size-bounded binary-safe disk store. Each synchronized operation is atomic. */
public final class DiskImageCache {
    private final File directory;
    private final long budget;

    public DiskImageCache(File directory, long budget) {
        this.directory = directory;
        this.budget = budget;
        // The result of mkdirs is ignored; put calls it again before each write.
        directory.mkdirs();
    }

    private File file(String key) throws Exception {
        // The digest gives a fixed-length name whatever the key contains; the full key is stored
        // inside so a different key hashing to the same name is detected.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        char[] hex = "0123456789abcdef".toCharArray();
        for (byte b : digest) {
            name.append(hex[(b & 0xff) >>> 4]).append(hex[b & 0x0f]);
        }
        return new File(directory, name + ".img");
    }

    public synchronized byte[] get(String key) {
        try {
            File file = file(key);
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                // A mismatch is thrown into the catch, which deletes the file.
                if (!input.readUTF().equals(key)) throw new IOException();
                // The write time is only read by writtenAt.
                input.readLong();
                int length = input.readInt();
                long crc = input.readLong();
                // Lengths outside 0..8 MiB, or larger than the file, are rejected before
                // allocation, so a corrupt header cannot force a huge array.
                if (length < 0 || length > 8 << 20 || length > file.length()) throw new IOException();
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                CRC32 checksum = new CRC32();
                checksum.update(bytes);
                if (checksum.getValue() != crc) throw new IOException();
                // The read refreshes the modification time, so trim treats this entry as recently
                // used.
                file.setLastModified(System.currentTimeMillis());
                return bytes;
            }
        } catch (Exception ignored) {
            // Any failure, including a missing file, removes the entry and returns null.
            remove(key);
            return null;
        }
    }

    public synchronized long writtenAt(String key) {
        try (DataInputStream input = new DataInputStream(new FileInputStream(file(key)))) {
            input.readUTF();
            // Returns the time stored by put without checking key or checksum, or 0 when the file
            // is unreadable.
            return input.readLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public synchronized void put(String key, byte[] bytes) {
        // Keys of up to 16,000 chars at most three bytes each stay under writeUTF's 65,535-byte
        // limit; payloads larger than get accepts or than the whole budget are dropped.
        if (bytes == null || bytes.length > 8 << 20 || bytes.length > budget || key.length() > 16_000) return;
        File temp = null;
        try {
            directory.mkdirs();
            // The temp file sits in the same directory, so the atomic move stays on one filesystem
            // and readers see either the old entry or the new one.
            temp = File.createTempFile("entry-", ".tmp", directory);
            try (DataOutputStream output = new DataOutputStream(new FileOutputStream(temp))) {
                output.writeUTF(key);
                output.writeLong(System.currentTimeMillis());
                output.writeInt(bytes.length);
                CRC32 checksum = new CRC32();
                checksum.update(bytes);
                output.writeLong(checksum.getValue());
                output.write(bytes);
            }
            Files.move(temp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            trim();
        } catch (Exception ignored) {
        } finally {
            // After a successful move the temp path is gone; after a failure this removes the
            // partial file.
            if (temp != null) temp.delete();
        }
    }

    public synchronized void remove(String key) {
        try {
            file(key).delete();
        } catch (Exception ignored) {
        }
    }

    /** Removes every entry whose original key starts with the given prefix. */
    public synchronized void invalidate(String prefix) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File file : children) {
            // Skips temp files and anything else without the entry suffix.
            if (!file.getName().endsWith(".img")) continue;
            boolean matches;
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                matches = input.readUTF().startsWith(prefix);
            } catch (Exception ignored) {
                matches = true; // A corrupt entry has an unknown owner.
            }
            if (matches) file.delete();
        }
    }

    /** Removes every entry. */
    public synchronized void clear() {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    public synchronized long size() {
        long total = 0L;
        File[] files = directory.listFiles();
        if (files == null) return 0L;
        for (File file : files) total += file.length();
        return total;
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) return;
        long total = 0L;
        for (File file : files) total += file.length();
        if (total <= budget) return;
        Map<File, Long> times = new HashMap<>();
        for (File file : files) times.put(file, file.lastModified());
        // Modification times are snapshotted first so the sort key cannot change mid-sort; the
        // oldest are deleted first, and a failed delete leaves the total unchanged.
        Arrays.sort(files, Comparator.comparingLong(times::get));
        for (File file : files) {
            if (total <= budget) break;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }
}
