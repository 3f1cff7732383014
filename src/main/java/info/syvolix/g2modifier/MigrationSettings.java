/*
 * Exports and restores a fixed allowlist of Home preferences in the "home-v1" store as a JSON
 * object. snapshot() copies the known keys and turns list entries into portable ids. validate()
 * enforces type, range and size rules, and restore() runs it before replacing the stored values.
 * Row ids go through MigrationRows on both sides, and bookmarks go through MigrationBookmarks.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MigrationSettings {
	/**
	 * Maps each integer setting to its inclusive maximum, with a minimum of 0. For example "dim"
	 * allows 0..100, and "look-compact" allows only 0 or 1.
	 */
	private static final Map<String, Integer> LIMITS = new LinkedHashMap<>();
	private static final List<String> FLAGS = Arrays.asList(
		"animations", "fit", "weather-magnetic", "weather-animation", "weather-wallpaper");
	private static final List<String> LISTS = Arrays.asList("apps", "all-app-order", "row-order", "hidden-rows");
	static {
		String[] names = {"look-app-size", "look-movie-size", "look-button-size", "look-shape", "look-surface",
			"look-color", "look-focus", "look-compact", "look-scheme", "look-symbol-size", "look-channel-size",
			"look-app-labels", "dim", "weather-intensity", "weather-phase", "weather-season", "weather-demo-seconds"};
		// This array runs parallel to names by index, so adding a setting means adding an entry at
		// the same position in both arrays.
		int[] maximums = {5, 5, 2, 2, 3, 5, 2, 1, 2, 5, 5, 1, 100, 2, 3, 3, 60};
		for (int i = 0; i < names.length; i++) {
			LIMITS.put(names[i], maximums[i]);
		}
	}

	/**
	 * Only allowlisted keys are copied. A stored value of the wrong type or out of range makes the
	 * closing validate() call throw, so the snapshot fails as a whole instead of dropping that
	 * key.
	 */
	static JSONObject snapshot(Context context) throws Exception {
		Map<String, ?> all = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE).getAll();
		JSONObject values = new JSONObject();
		MigrationRows rows = new MigrationRows(context);
		for (String key : all.keySet()) {
			if (LIMITS.containsKey(key) || FLAGS.contains(key) || key.equals("weather-style") ||
				key.equals("wallpaper-gallery")) values.put(key, all.get(key));
			if (key.equals("bookmarks")) values.put(key, MigrationBookmarks.portable(
				new JSONArray((String) all.get(key))));
			if (!LISTS.contains(key)) continue;
			JSONArray source = new JSONArray((String) all.get(key));
			JSONArray portable = new JSONArray();
			// The list is capped at 256 portable ids. Entries that fail portableId(), or row ids
			// that exportId maps to null, are skipped without counting toward the cap.
			for (int i = 0; i < source.length() && portable.length() < 256; i++) {
				String id = source.getString(i);
				if (isRowList(key)) id = rows.exportId(id);
				if (id != null && portableId(id)) portable.put(id);
			}
			values.put(key, portable);
		}
		validate(values); return values;
	}
	private static boolean portableId(String id) {
		// Letters, digits and a few punctuation marks are allowed, up to 256 characters, but
		// anything containing "://" is rejected even though ':' and '/' are each allowed on their
		// own.
		return id.length() <= 256 && id.matches("[\\p{L}\\p{N}_.$:/ -]+") && !id.contains("://");
	}
	private static boolean isRowList(String key) { return key.equals("row-order") || key.equals("hidden-rows"); }
	/**
	 * The serialized object must be at most 40000 characters, and any key outside the allowlist,
	 * or any value of the wrong type, throws. Integers are checked against LIMITS.
	 * wallpaper-gallery may be empty or must be four pipe-separated fields drawn from fixed sets.
	 * weather-style must be "photo" or "material".
	 */
	static void validate(JSONObject values) throws JSONException {
		if (values.toString().length() > 40000) throw new JSONException("Home settings too large");
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) { String key = keys.next(); Object value = values.get(key); boolean valid;
			if (LIMITS.containsKey(key)) valid = value instanceof Integer integer &&
				integer >= 0 && integer <= LIMITS.get(key);
			else if (FLAGS.contains(key)) valid = value instanceof Boolean;
			else if ("wallpaper-gallery".equals(key)) valid = value instanceof String text &&
				text.length() <= 140 && text.matches("(?:|" +
				"(?:all|nature|space|steampunk|industrial|cyberpunk)[|][a-z0-9-]+\\.webp[|](?:0|5|15|30|60|360|1440)[|][0-9]{1,19})");
			else if ("weather-style".equals(key)) valid = "photo".equals(value) || "material".equals(value);
			else if ("bookmarks".equals(key) && value instanceof JSONArray rows) {
				// Bookmarks must be at most 256 entries, each 64 lowercase hex characters.
				valid = rows.length() <= 256;
				for (int i = 0; valid && i < rows.length(); i++)
					valid = rows.get(i) instanceof String id && id.matches("[a-f0-9]{64}");
			}
			else if (LISTS.contains(key) && value instanceof JSONArray ids) {
				// Row lists are checked with MigrationRows.valid and other lists with portableId,
				// each capped at 256 entries.
				valid = ids.length() <= 256;
				for (int i = 0; valid && i < ids.length(); i++)
					valid = ids.get(i) instanceof String id && (isRowList(key) ? MigrationRows.valid(id) : portableId(id));
			} else valid = false;
			if (!valid) throw new JSONException("Unsupported Home setting");
		}
	}
	/**
	 * Validation comes before any edit, so input that fails it leaves the preferences untouched.
	 * The method is synchronized so that two restores cannot interleave their read-merge-commit of
	 * bookmarks.
	 */
	static synchronized int restore(Context context, JSONObject values) throws Exception {
		validate(values); int bookmarksAdded = 0; MigrationRows rows = new MigrationRows(context);
		SharedPreferences preferences = context.getSharedPreferences("home-v1", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Every allowlisted key is cleared first, so a key missing from the input ends up unset
		// rather than keeping its old value. Bookmarks are not cleared and are merged instead.
		for (String key : LIMITS.keySet()) editor.remove(key);
		for (String key : FLAGS) editor.remove(key);
		for (String key : LISTS) editor.remove(key);
		editor.remove("weather-style");
		editor.remove("wallpaper-gallery");
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String key = keys.next(); Object value = values.get(key);
			if (value instanceof Integer integer) editor.putInt(key, integer);
			else if (value instanceof Boolean flag) editor.putBoolean(key, flag);
			else if ("bookmarks".equals(key)) {
				// The incoming bookmarks are merged into the local list, which is then stored; the
				// returned count is what the caller receives.
				JSONArray local = new JSONArray(preferences.getString(key, "[]"));
				bookmarksAdded = MigrationBookmarks.merge(context, (JSONArray) value, local);
				editor.putString(key, local.toString());
			}
			else if (isRowList(key)) {
				JSONArray source = (JSONArray) value, converted = new JSONArray();
				for (int i = 0; i < source.length(); i++) {
					// Row ids are mapped back to local ids, and ids with no local match (null or
					// empty) are dropped.
					String id = rows.importId(source.getString(i));
					if (id != null && !id.isEmpty()) converted.put(id);
				}
				editor.putString(key, converted.toString());
			}
			else editor.putString(key, value.toString());
		}
		// Restoring app lists marks Home as already set up, and restoring row order sets the
		// all-apps-section flag.
		if (values.has("apps")) editor.putBoolean("initialized", true);
		if (values.has("row-order")) editor.putBoolean("all-apps-section-v115", true);
		// Stores a monotonic timestamp of this restore, which is written on every successful
		// commit.
		editor.putLong("migration-applied", SystemClock.elapsedRealtimeNanos());
		// commit() is used so that a failed write surfaces as an IOException instead of being
		// lost.
		if (!editor.commit()) throw new IOException("Cannot save Home settings");
		return bookmarksAdded;
	}

}
