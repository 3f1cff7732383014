/*
 * Builds SHA-256 hex fingerprints of home content so two loads can be compared as strings, and
 * merges a stored section order with defaults. items hashes each item's identifying strings and
 * playback numbers in list order. signature folds in a TV snapshot's flags, its channel rows and
 * watch-next, hashing each item list into its own nested fingerprint. Fingerprint length-prefixes
 * every value so that neighbouring fields cannot run together.
 */
package info.syvolix.home;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class HomeRefresh {
    /**
     * The order of items and fields matters: the same items in another order, or a changed
     * position, give a different hash.
     */
    static String items(List<ContentItem> items) {
        Fingerprint fingerprint = new Fingerprint();
        for (ContentItem item : items) {
            for (String value : new String[] {
                    item.sourcePackage, item.providerId, item.title, item.intentUri, item.posterUri}) {
                fingerprint.add(value);
            }
            fingerprint.add(Long.toString(item.positionMs));
            fingerprint.add(Long.toString(item.durationMs));
        }
        return fingerprint.finish();
    }

    static String signature(TvRepository.TvSnapshot snapshot) {
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.add(Boolean.toString(snapshot.permission));
        fingerprint.add(Boolean.toString(snapshot.error));
        for (TvRepository.ChannelRow channel : snapshot.rows) {
            fingerprint.add(channel.key);
            fingerprint.add(channel.title);
            fingerprint.add(items(channel.items));
        }
        fingerprint.add(items(snapshot.watchNext));
        return fingerprint.finish();
    }

    /**
     * Unmigrated orders first get "all-app-order" at the front. If the stored order never held
     * "non-tv-app-order", that entry from the completed order is placed right after
     * "all-app-order"; when "all-app-order" is absent, indexOf gives -1 and it goes first.
     */
    static List<String> sectionOrder(List<String> stored, List<String> defaults,
            boolean migrated) {
        List<String> storedOrder = migrated
                ? new ArrayList<>(stored)
                : migrateOrder(stored);
        List<String> order = OrderPolicy.complete(storedOrder, defaults);
        if (!storedOrder.contains("non-tv-app-order") && order.remove("non-tv-app-order")) {
            order.add(order.indexOf("all-app-order") + 1, "non-tv-app-order");
        }
        return order;
    }

    static List<String> migrateOrder(List<String> stored) {
        List<String> order = new ArrayList<>(stored);
        if (!order.contains("all-app-order")) {
            order.add(0, "all-app-order");
        }
        return order;
    }

    private static final class Fingerprint {
        private final MessageDigest digest;
        private final byte[] buffer = new byte[4096];

        Fingerprint() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException failure) {
                throw new AssertionError(failure);
            }
        }

        void add(String value) {
            // Writes a 4-byte big-endian length before each value, with -1 for null so null and ""
            // differ. For example, "ab" feeds 00 00 00 02 and then 00 61 00 62.
            int length = value == null ? -1 : value.length();
            for (int index = 0; index < Integer.BYTES; index++) {
                buffer[index] = (byte) (length >>> (24 - index * 8));
            }
            digest.update(buffer, 0, Integer.BYTES);
            if (value == null) {
                return;
            }
            for (int offset = 0; offset < length; ) {
                // Works in chunks of up to 2048 chars so the 4096-byte buffer holds two big-endian
                // bytes per UTF-16 unit.
                int count = Math.min(buffer.length / Character.BYTES, length - offset);
                for (int index = 0; index < count; index++) {
                    char current = value.charAt(offset + index);
                    int byteIndex = index * Character.BYTES;
                    buffer[byteIndex] = (byte) (current >>> Byte.SIZE);
                    buffer[byteIndex + 1] = (byte) current;
                }
                digest.update(buffer, 0, count * Character.BYTES);
                offset += count;
            }
        }

        /**
         * digest() resets the MessageDigest, so each Fingerprint is meant for a single result: 32
         * bytes become 64 lowercase hex chars.
         */
        String finish() {
            byte[] bytes = digest.digest();
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                output.append("0123456789abcdef".charAt((value >>> 4) & 0x0F));
                output.append("0123456789abcdef".charAt(value & 0x0F));
            }
            return output.toString();
        }
    }
}
