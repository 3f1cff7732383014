/*
 * Maps local preview channel ids, "package:rowid", to stable ids that can be moved between
 * devices, and back. A stable id is "channel-" plus the SHA-256 hex of the package and the
 * provider id, or the display name when there is no provider id. Built-in row names pass through
 * unchanged in both directions. When several local channels share one stable id, it is marked
 * ambiguous with an empty local value: exportId() returns null for those channels and importId()
 * returns "".
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;

import info.syvolix.companion.Protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MigrationRows {
    /**
     * Row names that are the same on every device and need no mapping.
     */
    private static final List<String> BUILT_INS = Arrays.asList("all-app-order",
            "saved", "watch-next", "netflix-new");
    final Map<String, String> toStable = new HashMap<>();
    final Map<String, String> toLocal = new HashMap<>();

    MigrationRows(Context context) {
        String[] columns = {TvContract.Channels._ID, TvContract.Channels.COLUMN_TYPE,
                TvContract.Channels.COLUMN_PACKAGE_NAME, TvContract.Channels.COLUMN_DISPLAY_NAME,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID};
        try (Cursor row = context.getContentResolver().query(TvContract.Channels.CONTENT_URI,
                columns, null, null, null)) {
            if (row == null) return;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while (row.moveToNext()) {
                // Only preview channels get an id; other channel types are skipped.
                if (!TvContract.Channels.TYPE_PREVIEW.equals(row.getString(1))) continue;
                String packageName = row.getString(2);
                String provider = row.getString(4);
                String title = row.getString(3);
                // A channel needs a package and either a provider id or a title, or it cannot get
                // a stable id.
                if (packageName == null || ((provider == null || provider.isEmpty())
                        && (title == null || title.isEmpty()))) continue;
                String stable = "channel-" + Protocol.hex(digest.digest((packageName + "\n"
                        + ((provider == null || provider.isEmpty()) ? "title\n" + title
                        : "provider\n" + provider)).getBytes(StandardCharsets.UTF_8)));
                String local = packageName + ":" + row.getLong(0);
                toStable.put(local, stable);
                // A second local channel with the same stable id turns the entry into "", which
                // marks it as ambiguous.
                if (toLocal.containsKey(stable)) toLocal.put(stable, "");
                else toLocal.put(stable, local);
            }
        } catch (Exception ignored) {
            // Без доступа к каналам соответствия остаются пустыми.
            toStable.clear();
            toLocal.clear();
        }
    }

    static boolean valid(String id) {
        // Accepts a built-in name or "channel-" followed by exactly 64 lower-case hex digits.
        return BUILT_INS.contains(id) || id.matches("channel-[a-f0-9]{64}");
    }

    String exportId(String local) {
        if (BUILT_INS.contains(local)) return local;
        String stable = toStable.get(local);
        // Returns null for an unknown local id and for an ambiguous one, because only a unique
        // mapping leads back to the same local id.
        return local.equals(toLocal.get(stable)) ? stable : null;
    }

    String importId(String stable) {
        if (BUILT_INS.contains(stable)) return stable;
        // Returns null for an unknown stable id and "" for an ambiguous one.
        return toLocal.get(stable);
    }
}
