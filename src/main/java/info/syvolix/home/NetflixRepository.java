/*
 * Keeps a short list of catalogue items for the home screen. It loads them first from a
 * per-language cache file and, when that is older than six hours, from a web endpoint. refresh
 * runs its work on one worker thread, while items and listener calls live on the main thread
 * through mainHandler. deliver swaps the list and calls the listener only when the content
 * changed. close stops the worker and drops pending posts.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetflixRepository {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Runnable listener;
	private final String language;
	/**
	 * The list is replaced, never mutated, on the main thread; items() returns the current
	 * reference.
	 */
	private List<ContentItem> items = new ArrayList<>();
	private boolean busy;
	private long lastAttemptMillis;
	/**
	 * Volatile because both the worker and the main thread read it.
	 */
	private volatile boolean closed;

	NetflixRepository(Context context, Runnable listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.language = HomeLanguage.language(context);
	}

	List<ContentItem> items() { return items; }
	private AtomicFile cache() {
		// Each language has its own file, so switching language never shows another language's
		// cache.
		return new AtomicFile(new File(context.getFilesDir(), "netflix-new-" + language + ".json"));
	}

	void refresh() {
		// At most one attempt runs every 1800000 ms (30 minutes), and none while one is running.
		// lastAttemptMillis is set before the work starts, so a failed attempt also waits out the
		// interval.
		if (closed || busy || System.currentTimeMillis() - lastAttemptMillis < 1800000) return;
		busy = true; lastAttemptMillis = System.currentTimeMillis();
		worker.execute(() -> {
			try {
				// Nothing loads when the package has no leanback launcher; the finally still
				// clears busy.
				if (context.getPackageManager().getLeanbackLaunchIntentForPackage("com.netflix.ninja") == null) return;
				JSONObject cachedJson = null;
				// The cache is delivered first. Any failure here is swallowed, and the age check
				// below decides whether to fetch.
				try (InputStream in = cache().openRead()) {
					cachedJson = new JSONObject(read(in));
					deliver(parse(cachedJson));
				} catch (Exception ignored) {}
				long now = System.currentTimeMillis() / 1000;
				// A cache whose own generatedAt is under 21600 s (six hours) old skips the
				// network.
				if (cachedJson != null && now - cachedJson.optLong("generatedAt") < 21600) return;

				HttpURLConnection connection = (HttpURLConnection) new URL(
						"https://northwave.example/northwave-home/netflix-new.php?lang=" + language).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(12000);
				// Redirects are not followed, so a redirect, like any other non-200 answer, fails
				// the attempt.
				connection.setInstanceFollowRedirects(false);
				try {
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Catalogue unavailable");
					String response;
					try (InputStream input = connection.getInputStream()) { response = read(input); }
					List<ContentItem> fetched = parse(new JSONObject(response));
					// An empty result leaves both the cache and the shown list untouched.
					if (fetched.isEmpty()) return;
					AtomicFile file = cache();
					FileOutputStream out = null;
					// If writing fails, failWrite restores the previous cache file before the
					// error is rethrown.
					try { out = file.startWrite(); out.write(response.getBytes(StandardCharsets.UTF_8)); file.finishWrite(out);
					} catch (Exception e) { if (out != null) file.failWrite(out); throw e; }
					// Delivery happens only after a successful write, so a failed write is logged
					// and nothing changes on screen.
					deliver(fetched);
				} finally { connection.disconnect(); }
			} catch (Exception e) {
				// Only the exception's class name is logged.
				Log.w("TZHome", "Netflix catalogue unavailable: " + e.getClass().getSimpleName());
			} finally { mainHandler.post(() -> busy = false); }
		});
	}

	private String read(InputStream input) throws IOException {
		// The body is read in 8 KiB chunks and rejected with an error once it would exceed 512
		// KiB.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = input.read(buffer)) != -1) {
			if (out.size() + count > 512 * 1024) throw new IOException("Catalogue too large");
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}

	private List<ContentItem> parse(JSONObject json) throws Exception {
		// The payload is rejected unless ok is true, region is "UA" and it is current for this
		// language. A missing generatedAt reads as 0, which fails the age check.
		if (!json.optBoolean("ok") || !"UA".equals(json.optString("region"))
				|| !NetflixCatalog.current(System.currentTimeMillis() / 1000,
				json.optLong("generatedAt"), json.optString("language"), language)) {
			throw new IOException("Invalid or expired catalogue");
		}
		List<ContentItem> parsed = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		JSONArray array = json.getJSONArray("items");
		// At most 16 items are kept; skipped entries do not count towards the limit.
		for (int i = 0; i < array.length() && parsed.size() < 16; i++) {
			JSONObject raw = array.getJSONObject(i);
			String title = raw.optString("title");
			String tmdbId = raw.optString("tmdbId");
			String type = raw.optString("mediaType");
			if (title.isEmpty() || title.length() > 300 || !tmdbId.matches("[0-9]{1,12}")
					|| (!type.equals("movie") && !type.equals("tv")) || !seen.add(type + tmdbId)) continue;
			ContentItem item = new ContentItem();
			item.sourcePackage = "com.netflix.ninja";
			item.providerId = "netflix-new:" + type + ":" + tmdbId;
			item.title = title;
			// backdropUrl is preferred and posterUrl is the fallback. An image that fails the
			// check leaves posterUri unset.
			String image = raw.optString("backdropUrl", raw.optString("posterUrl"));
			if (NetflixCatalog.image(image)) item.posterUri = image;
			String netflixId = raw.optString("netflixId");
			// A valid id links to the title page; otherwise the link is a search for the encoded
			// title.
			String target = (NetflixCatalog.validId(netflixId) ? "https://www.netflix.com/title/" + netflixId
					: "https://www.netflix.com/search?q=" + Uri.encode(title));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target))
					.setPackage(item.sourcePackage).putExtra("source", "30");
			if (NetflixCatalog.validId(netflixId)) intent.putExtra("deeplink", "m=" + netflixId
					+ "&source_type=30&trackId=13747225&showMovieInfoOnly=true");
			// This URI is later rebuilt by LaunchRouter.open, which keeps the package restriction
			// and these String extras.
			item.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
			parsed.add(item);
		}
		return parsed;
	}

	private void deliver(List<ContentItem> fetched) {
		mainHandler.post(() -> {
			// Runs on the main thread. Comparing through HomeRefresh.items keeps an unchanged list
			// from calling the listener.
			if (closed || HomeRefresh.items(items).equals(HomeRefresh.items(fetched))) return;
			items = fetched;
			listener.run();
		});
	}

	/**
	 * shutdownNow interrupts a running fetch, and removing callbacks drops queued deliveries and
	 * the busy reset. busy may stay true, but closed already blocks refresh.
	 */
	void close() { closed = true; worker.shutdownNow(); mainHandler.removeCallbacksAndMessages(null); }
}
