/*
 * Receives one uploaded file from a DataInputStream, writing exactly the announced number of bytes
 * while hashing them with SHA-256, and keeps it only if the hash matches the expected hex digest.
 * receive picks the destination: a document in a user-chosen tree when the "folder" preference is
 * set, a pending MediaStore Downloads entry on Android 10 and later, or legacy's app-specific
 * Downloads folder otherwise. Before any data is written, a preference marker records the partial
 * target. It is removed after success or after the partial file is deleted, and cleanup uses any
 * marker left by an interrupted upload to delete the leftover file.
 */
package info.syvolix.g2modifier;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import info.syvolix.companion.Protocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;

final class CompanionFiles {
    static String receive(Context context, DataInputStream stream, String rawName, long size,
            String expectedDigest) throws Exception {
        Protocol.fileName(rawName); Protocol.fileSize(size);
        // The digest must be exactly 64 lowercase hex characters, the length of a hex SHA-256
        // value; uppercase input is rejected rather than normalised.
        if (!expectedDigest.matches("[0-9a-f]{64}")) throw new IOException("Invalid digest");
        File storage = context.getExternalFilesDir(null);
        // Requires the upload size plus 32 MiB of headroom, so a 100 MiB file needs 132 MiB usable
        // on the app's external files volume.
        if (storage.getUsableSpace() < size + 33554432L) {
            throw new IOException("Not enough free storage");
        }
        ContentResolver resolver = context.getContentResolver();
        MessageDigest digest = null;
        Uri document = null; boolean keepDocument = false;
        String folder = CompanionIdentity.prefs(context).getString("folder", "");
        // The millisecond prefix separates repeated uploads of the same name, giving names like
        // <millis>-report.pdf. The MediaStore entry is created with this name, while the tree path
        // applies it only at the final rename.
        String finalName = System.currentTimeMillis() + "-" + rawName;
        try {
            if (!folder.isEmpty()) {
                Uri tree = Uri.parse(folder);
                // In a picked tree the data first goes to a hidden .part document with a random
                // UUID name in the tree's root document, so an unfinished file never carries the
                // final name.
                document = DocumentsContract.createDocument(resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                        "application/octet-stream", ".upload-" + UUID.randomUUID() + ".part");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, finalName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                values.put(MediaStore.Downloads.RELATIVE_PATH, CompanionFolderPolicy.path(
                        CompanionIdentity.prefs(context).getString("download-folder",
                                "SYVOLIX Companion")));
                // IS_PENDING=1 keeps the new Downloads entry hidden from other apps until it is
                // published below.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                document = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } else {
                // Below Android 10 with no tree folder, legacy handles the whole upload and keeps
                // its own marker.
                return legacy(context, stream, rawName, size, expectedDigest);
            }
            if (document == null) throw new IOException("Cannot create destination file");
            // The marker is written synchronously with commit() before any byte arrives, so if the
            // process dies mid-transfer, cleanup can still find and delete the partial document.
            CompanionIdentity.prefs(context).edit().putString("pending-upload", document.toString()).commit();
            digest = MessageDigest.getInstance("SHA-256");
            try (OutputStream output = resolver.openOutputStream(document, "w")) {
                if (output == null) throw new IOException("Cannot open destination");
                byte[] buffer = new byte[65536]; long left = size;
                while (left > 0) {
                    // Each read is capped at the bytes still owed, so the loop never consumes
                    // stream data beyond this file. For size 100000 it reads up to 65536 and then
                    // up to 34464. A stream that ends early throws EOFException, and the finally
                    // block removes the partial file.
                    int read = stream.read(buffer, 0, (int) Math.min(left, buffer.length));
                    if (read < 0) throw new EOFException();
                    output.write(buffer, 0, read); digest.update(buffer, 0, read); left -= read;
                }
            }
            // The computed digest is hex-encoded and passed with the expected one to
            // Protocol.secret; a false result discards the file.
            if (!Protocol.secret(Protocol.hex(digest.digest()), expectedDigest)) {
                throw new IOException("File checksum mismatch");
            }
            if (!folder.isEmpty()) {
                // Renaming the .part document to the final name is what turns a tree upload into a
                // visible finished file.
                if (DocumentsContract.renameDocument(resolver, document, finalName) == null) {
                    throw new IOException("Cannot finish upload");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the entry; anything other than exactly one updated
                // row counts as failure.
                if (resolver.update(document, values, null, null) != 1) throw new IOException("Cannot publish file");
            }
            // Set only after publishing succeeds, so every earlier exception, including a checksum
            // mismatch, leads the finally block to delete the document.
            keepDocument = true;
            CompanionIdentity.prefs(context).edit().remove("pending-upload").commit();
            return finalName;
        } finally {
            if (!keepDocument) {
                // The marker is only cleared once the partial file is gone, so cleanup can retry later.
                try {
                    if (document != null) {
                        // Deletion uses the API that created the document: the resolver for
                        // MediaStore entries, DocumentsContract for tree documents. Cleanup errors
                        // are swallowed so the original exception still propagates.
                        if (folder.isEmpty()) resolver.delete(document, null, null);
                        else DocumentsContract.deleteDocument(resolver, document);
                    }
                    CompanionIdentity.prefs(context).edit().remove("pending-upload").commit();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Pre-Android-10 path: writes into the app-specific Downloads directory with plain file I/O,
     * using a temporary .part file that is renamed once the SHA-256 digest matches.
     */
    static String legacy(Context context, DataInputStream stream, String rawName, long size,
            String expectedDigest) throws Exception {
        String relative = CompanionFolderPolicy.path(CompanionIdentity.prefs(context)
                .getString("download-folder", "SYVOLIX Companion"));
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) throw new IOException("Storage unavailable");
        // CompanionFolderPolicy.path always prefixes "Download/", so stripping it leaves the bare
        // folder name. For example, "Download/Inbox" becomes "Inbox" under the app's Downloads
        // directory.
        File directory = new File(base, relative.substring("Download/".length()));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create folder");
        // The prefix and suffix match the name checks in cleanup, which only deletes files shaped
        // like this.
        File temporary = File.createTempFile(".companion-upload-", ".part", directory);
        File destination = null; boolean keepFile = false;
        // Stores the canonical path, the same form cleanup compares against the Downloads
        // directory.
        CompanionIdentity.prefs(context).edit().putString("pending-legacy-upload", temporary.getCanonicalPath()).commit();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536]; long left = size;
                while (left > 0) {
                    // Same bounded read as receive: never more than the remaining size, and an
                    // early end of stream throws.
                    int read = stream.read(buffer, 0, (int) Math.min(left, buffer.length));
                    if (read < 0) throw new EOFException();
                    output.write(buffer, 0, read); digest.update(buffer, 0, read); left -= read;
                }
            }
            if (!Protocol.secret(Protocol.hex(digest.digest()), expectedDigest)) {
                throw new IOException("File checksum mismatch");
            }
            String finalName = System.currentTimeMillis() + "-" + rawName;
            destination = new File(directory, finalName);
            // A failed rename throws, leaving keepFile false so the temporary file is deleted
            // below.
            if (!temporary.renameTo(destination)) throw new IOException("Cannot finish upload");
            keepFile = true;
            CompanionIdentity.prefs(context).edit().remove("pending-legacy-upload").commit();
            return finalName;
        } finally {
            // The marker is removed only when the delete succeeds, so a failed delete leaves it
            // for cleanup to retry.
            if (!keepFile && temporary.delete()) CompanionIdentity.prefs(context).edit().remove("pending-legacy-upload").commit();
        }
    }

    /** Removes partial uploads left behind; a failed delete keeps the marker for a later retry. */
    static void cleanup(Context context) {
        SharedPreferences preferences = CompanionIdentity.prefs(context);
        String pendingLegacy = preferences.getString("pending-legacy-upload", "");
        if (!pendingLegacy.isEmpty()) try {
            File file = new File(pendingLegacy);
            File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The stored path is deleted only if its canonical form lies strictly inside the app's
            // Downloads directory and its name has the .companion-upload- prefix and .part suffix.
            // A file that no longer exists just clears the marker, and a marker failing these
            // checks is kept.
            if (downloads != null && file.getCanonicalPath().startsWith(downloads.getCanonicalPath() + File.separator)
                    && file.getName().startsWith(".companion-upload-") && file.getName().endsWith(".part") &&
                    (!file.exists() || file.delete())) {
                preferences.edit().remove("pending-legacy-upload").commit();
            }
        } catch (Exception ignored) {}
        String pending = preferences.getString("pending-upload", "");
        if (pending.isEmpty()) return;
        try {
            Uri uri = Uri.parse(pending);
            // Tree documents are deleted through DocumentsContract, and other URIs such as
            // MediaStore entries through the resolver. The marker is cleared only if the delete
            // does not throw.
            if (DocumentsContract.isDocumentUri(context, uri)) DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            else context.getContentResolver().delete(uri, null, null);
            preferences.edit().remove("pending-upload").commit();
        } catch (Exception ignored) {}
    }

}
