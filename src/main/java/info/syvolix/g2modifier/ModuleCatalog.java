/*
 * Loads and checks the bundled catalog of installable modules from an asset, turning each entry
 * into an UpdateManifest.AppRelease with a display title. load() reads and parses the asset once
 * and caches the unmodifiable result; require() looks up one entry by id. parse() rejects the
 * whole catalog on any bad field, so a partly valid list is never returned.
 */
package info.syvolix.g2modifier;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModuleCatalog {
	static final String ASSET = "approved-modules.json";
	/**
	 * The cache is guarded by the class lock in load(). A read or parse failure leaves it null, so
	 * the next call tries again.
	 */
	private static List<Entry> bundled;
	private ModuleCatalog() {}

	static final class Entry {
		final String title;
		final UpdateManifest.AppRelease release;
		Entry(String title, UpdateManifest.AppRelease release) {
			this.title = title; this.release = release;
		}
	}

	static synchronized List<Entry> load(Context context) {
		if (bundled == null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
				StringBuilder json = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) json.append(line).append('\n');
				bundled = parse(json.toString());
			} catch (IOException error) {
				throw new IllegalStateException("Cannot read " + ASSET, error);
			}
		}
		return bundled;
	}

	/**
	 * This is a linear search by release id; an unknown id throws instead of returning null.
	 */
	static Entry require(Context context, String id) {
		for (Entry entry : load(context)) if (entry.release.id.equals(id)) return entry;
		throw new IllegalStateException("Missing bundled module " + id);
	}

	static List<Entry> parse(String text) {
		try {
			JSONObject root = new JSONObject(text);
			if (number(root, "schema", 1) != 1) throw new IllegalArgumentException("Unknown module schema");
			JSONArray modules = root.getJSONArray("modules");
			List<Entry> result = new ArrayList<>();
			// Both sets start with reserved ids and package names, so add() returning false
			// rejects a module that reuses one of them as well as any duplicate within the
			// catalog.
			Set<String> ids = new HashSet<>(Arrays.asList("home", "modifier", "stesh", "vision"));
			Set<String> packages = new HashSet<>(Arrays.asList("info.syvolix.home", "info.syvolix.g2modifier",
				"ua.tvsearch.app", "info.syvolix.g2svision"));
			for (int i = 0; i < modules.length(); i++) {
				JSONObject item = modules.getJSONObject(i);
				String id = string(item, "id"), packageName = string(item, "packageName");
				if (!id.matches("[a-z][a-z0-9_-]*") || !ids.add(id) || !packageName.matches(
					"[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") || !packages.add(packageName))
					throw new IllegalArgumentException("Invalid, reserved or duplicate module: " + id + " / " + packageName);
				String url = string(item, "url");
				// The URL must be https on one fixed host, with path segments that do not start
				// with a dot and a final name ending in .apk.
				if (!url.matches("https://updates\\.example/(?:[A-Za-z0-9_-][A-Za-z0-9._-]*/)*[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk"))
					throw new IllegalArgumentException("Invalid module APK URL: " + url);
				Map<String, String> changelog = new LinkedHashMap<>();
				JSONObject changes = item.getJSONObject("changelog");
				// All three changelog languages are required and must be non-blank.
				for (String language : new String[]{"uk", "en", "ru"}) changelog.put(language,
					string(changes, language));
				// versionCode is capped at Integer.MAX_VALUE, so the int cast cannot truncate.
				// size is capped at UpdateManifest.MAX_PAYLOAD_BYTES.
				UpdateManifest.AppRelease release = new UpdateManifest.AppRelease(id, packageName,
					(int) number(item, "versionCode", Integer.MAX_VALUE), string(item, "versionName"), url,
					digest(item, "sha256"), digest(item, "signerSha256"), number(item, "size", UpdateManifest.MAX_PAYLOAD_BYTES),
					changelog);
				result.add(new Entry(string(item, "title"), release));
			}
			return Collections.unmodifiableList(result);
		} catch (JSONException error) {
			throw new IllegalArgumentException("Malformed bundled module catalog", error);
		}
	}
	private static String string(JSONObject item, String name) throws JSONException {
		Object value = item.get(name);
		String text;
		// A value that is missing makes item.get throw JSONException, which parse wraps. A present
		// value that is not a string, or is blank, throws IllegalArgumentException directly.
		if (!(value instanceof String)) throw new IllegalArgumentException("Missing module field " + name);
		text = (String) value;
		if (text.trim().isEmpty()) throw new IllegalArgumentException("Missing module field " + name);
		return text;
	}
	/**
	 * Only JSON integers are accepted, so 5.0 or "5" is rejected. The value must fall in
	 * 1..maximum.
	 */
	private static long number(JSONObject item, String name, long maximum) throws JSONException {
		Object value = item.get(name);
		if (!(value instanceof Integer) && !(value instanceof Long))
			throw new IllegalArgumentException(name);
		long result = ((Number) value).longValue();
		if (result <= 0 || result > maximum) throw new IllegalArgumentException(name);
		return result;
	}
	private static String digest(JSONObject item, String name) throws JSONException {
		String result = string(item, name);
		// Only uppercase hex is accepted, so a lowercase digest fails.
		if (!result.matches("[0-9A-F]{64}")) throw new IllegalArgumentException("Invalid module " + name);
		return result;
	}
}
