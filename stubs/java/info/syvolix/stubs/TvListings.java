package info.syvolix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the box's Android TV provider (authority android.media.tv), which is part of the
 * box, not of this app. It serves the tables of a JSON file (stubs/data/tv.json: "channel",
 * "preview_program", "watch_next_program", each a list of rows keyed by TvContract column) read-only.
 */
public final class TvListings extends ContentProvider {
    private final JSONObject tables;

    public TvListings(Path data) throws Exception {
        tables = new JSONObject(Files.readString(data));
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Projection, selection, selection args and sort order are all ignored here, unlike the
     * Android TV provider, which applies them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        JSONArray rows = tables.optJSONArray(uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0));
        if (rows == null) return null;
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            for (Iterator<String> keys = rows.optJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!columns.contains(key)) columns.add(key);
            }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            Object[] values = new Object[columns.size()];
            for (int c = 0; c < values.length; c++) values[c] = row.opt(columns.get(c));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("read-only"); }
}
