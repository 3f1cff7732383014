/*
 * Wraps the private "home-v1" SharedPreferences file with typed getters and setters, and keeps
 * string lists and bookmarks as JSON array text. Writes use apply, so later reads in the same
 * process see them at once while the disk write happens in the background. saveBookmark changes
 * bookmarks, row order and the hidden lists in one editor, so they are applied together.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class HomeStore {
    private final SharedPreferences prefs;

    public HomeStore(Context context) {
        prefs = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE);
    }

    /**
     * Skips empty strings and later duplicates and keeps the first order. A missing key or
     * unparsable text yields an empty list, and non-string elements go through optString.
     */
    public List<String> list(String name) {
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(prefs.getString(name, "[]"));
            for (int index = 0; index < json.length(); index++) {
                String value = json.optString(index);
                if (!value.isEmpty() && !result.contains(value)) {
                    result.add(value);
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    public void saveList(String name, List<String> values) {
        prefs.edit().putString(name, new JSONArray(values).toString()).apply();
    }

    /**
     * An element that is not an object stops the read, and only the bookmarks parsed before it are
     * returned.
     */
    List<ContentItem> bookmarks() {
        List<ContentItem> result = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(text("bookmarks", "[]"));
            for (int index = 0; index < json.length(); index++) {
                result.add(ContentItem.from(json.getJSONObject(index)));
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Replaces the bookmark with the same key in place or appends it, unhides both the "saved" row
     * and the item, and moves "saved" to the front. It mutates the caller's rowOrder list and
     * raises the "bookmark-version" counter by one.
     */
    void saveBookmark(ContentItem item, List<String> rowOrder) {
        List<ContentItem> bookmarks = bookmarks();
        int index = 0;
        while (index < bookmarks.size() && !bookmarks.get(index).key().equals(item.key())) {
            index++;
        }
        if (index == bookmarks.size()) {
            bookmarks.add(item);
        } else {
            bookmarks.set(index, item);
        }
        List<String> hiddenRows = list("hidden-rows");
        List<String> hiddenItems = list("hidden-items");
        hiddenRows.remove("saved");
        hiddenItems.remove(item.key());
        rowOrder.remove("saved");
        rowOrder.add(0, "saved");
        prefs.edit()
                .putString("bookmarks", serializeBookmarks(bookmarks))
                .putInt("bookmark-version", number("bookmark-version", 0) + 1)
                .putString("row-order", new JSONArray(rowOrder).toString())
                .putString("hidden-rows", new JSONArray(hiddenRows).toString())
                .putString("hidden-items", new JSONArray(hiddenItems).toString())
                .apply();
    }

    void removeBookmark(ContentItem item) {
        List<ContentItem> bookmarks = bookmarks();
        // Removes every entry with the same key; an unknown key leaves the list as it was.
        bookmarks.removeIf(other -> other.key().equals(item.key()));
        putText("bookmarks", serializeBookmarks(bookmarks));
    }

    private static String serializeBookmarks(List<ContentItem> bookmarks) {
        JSONArray json = new JSONArray();
        for (ContentItem bookmark : bookmarks) {
            json.put(bookmark.json());
        }
        return json.toString();
    }

    public boolean bool(String name, boolean fallback) {
        return prefs.getBoolean(name, fallback);
    }

    public void bool(String name, boolean value, boolean commit) {
        prefs.edit().putBoolean(name, value).apply();
    }

    public String text(String name, String fallback) {
        return prefs.getString(name, fallback);
    }

    public void putText(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    public int number(String name, int fallback) {
        return prefs.getInt(name, fallback);
    }

    public void number(String name, int value, boolean commit) {
        prefs.edit().putInt(name, value).apply();
    }

    /**
     * Because list drops duplicates, one remove fully clears a present key; otherwise the key is
     * appended at the end.
     */
    public void toggle(String name, String key) {
        List<String> values = list(name);
        if (!values.remove(key)) {
            values.add(key);
        }
        saveList(name, values);
    }
}
