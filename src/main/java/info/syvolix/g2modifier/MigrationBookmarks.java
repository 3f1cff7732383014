/*
 * Converts favourite entries between local JSON objects and a portable list of hashed identities,
 * then restores them from the TV provider. identity() hashes the package with the provider id, or
 * with the intent when there is no provider id. portable() turns a local list into distinct
 * hashes. merge() drops hashes that already have an entry in out, then scans preview and
 * watch-next programs and appends each match with its title and poster.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import info.syvolix.companion.Protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MigrationBookmarks {
    /**
     * An empty result means the entry cannot be carried over: no package, a provider id starting
     * with "channel:", or neither a provider id nor an intent.
     */
    static String identity(JSONObject favorite) throws Exception {
        String app = favorite.optString("package", "");
        String provider = favorite.optString("providerId", "");
        String intent = favorite.optString("intent", "");
        if (app.isEmpty() || provider.startsWith("channel:")
                || (provider.isEmpty() && intent.isEmpty())) return "";
        // The provider id wins over the intent. The "provider" or "intent" tag keeps a provider id
        // and an intent with the same text from hashing alike.
        String key = app + "\n" + (provider.isEmpty() ? "intent\n" + intent : "provider\n" + provider);
        return Protocol.hex(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)));
    }

    static JSONArray portable(JSONArray local) throws Exception {
        // Insertion order is kept and repeats are dropped, so two local entries with the same
        // identity give one id.
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject favorite = local.optJSONObject(i);
            if (favorite == null) continue;
            String id = identity(favorite);
            if (!id.isEmpty()) ids.add(id);
        }
        // More than 256 distinct ids fail the whole export instead of being cut short.
        if (ids.size() > 256) throw new IOException("Too many favourites for this backup format");
        return new JSONArray(ids);
    }

    static int merge(Context context, JSONArray ids, JSONArray out) throws Exception {
        Set<String> missing = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) missing.add(ids.getString(i));
        // Ids already present in out are removed, so merging again does not duplicate entries.
        for (int i = 0; i < out.length(); i++) {
            JSONObject favorite = out.optJSONObject(i);
            if (favorite != null) missing.remove(identity(favorite));
        }
        // Preview programs are searched before watch-next ones, and the search stops once nothing
        // is missing.
        Uri[] uris = {TvContract.PreviewPrograms.CONTENT_URI, TvContract.WatchNextPrograms.CONTENT_URI};
        for (Uri uri : uris) {
            if (missing.isEmpty()) break;
            try (Cursor rows = context.getContentResolver().query(uri, new String[] {
                    TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME,
                    TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                    TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    TvContract.PreviewPrograms.COLUMN_TITLE,
                    TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI}, null, null, null)) {
                if (rows == null) continue;
                while (!missing.isEmpty() && rows.moveToNext()) {
                    // Builds the same three fields that identity() reads, so a row's hash can be
                    // compared with the stored ids.
                    JSONObject favorite = new JSONObject().put("package", rows.getString(0))
                            .put("providerId", rows.getString(1)).put("intent", rows.getString(2));
                    // A row needs a title and an intent. remove() is true only the first time, so
                    // each id is appended at most once across all rows and both tables.
                    if (!rows.isNull(3) && !rows.isNull(2) && missing.remove(identity(favorite)))
                        out.put(favorite.put("title", rows.getString(3)).put("poster", rows.getString(4)));
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // The number of requested favourites that no program matched.
        return missing.size();
    }
}
