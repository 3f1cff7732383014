/*
 * Turns a launcher artwork request address into a catalogue image URL. resolve checks the request
 * endpoint and its query parameters, then posts the title as a search needle to the catalogue
 * search API. It reads a size-capped JSON reply and passes its result array to match. match
 * returns the first entry whose id, type and image address all pass its checks. Every failure
 * surfaces as an exception, never as a fallback value.
 */
package info.syvolix.home;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SweetArtwork {
	/**
	 * Entries are scanned in catalogue order, and the first that passes every check wins. The type
	 * is lower-cased before comparison, so "TvShow" counts as "tvshow". Kind "channel" accepts the
	 * channel spellings; any other kind accepts the movie and show set.
	 */
	static String match(JSONArray catalogue, String providerId, String kind) throws Exception {
		int count = catalogue.length();
		for (int index = 0; index < count; index++) {
			JSONObject item = catalogue.optJSONObject(index);
			if (item == null || !providerId.equals(item.optString("id")))
				continue;
			String type = item.optString("type").toLowerCase(Locale.ROOT);
			List<String> expected = kind.equals("channel")
			                                ? Arrays.asList("channel", "tvchannel", "tv_channel")
			                                : Arrays.asList("movie", "tvshow", "tv_show");
			if (!expected.contains(type))
				continue;

			String address = item.optString("image_url").replaceFirst("^http://", "https://");
			URI image = new URI(address);
			// Only the exact image host is accepted, with no user info, explicit port, query or
			// fragment. The path must sit under /images/ and end in jpg, jpeg, png or webp in any
			// case, and the whole address must be under 2048 characters.
			if (!"https".equals(image.getScheme()) || !"static.sweet.tv".equals(image.getHost()) ||
			    image.getUserInfo() != null || image.getPort() != -1 || image.getQuery() != null ||
			    image.getFragment() != null || !image.getPath().matches("/images/[A-Za-z0-9_./-]+\\.(?i:jpg|jpeg|png|webp)") ||
			    address.length() >= 2048)
				continue;
			return address;
		}
		throw new IOException("No exact catalogue artwork");
	}

	static String resolve(String requested) throws Exception {
		URI endpoint = new URI(requested);
		if (!"https".equals(endpoint.getScheme()) || !"home-assets.example".equals(endpoint.getHost()) ||
		    !"/home/sweet-artwork.php".equals(endpoint.getPath()))
			throw new IOException("Unknown artwork endpoint");

		Map<String, String> query = new HashMap<>();
		// Pairs without '=' are dropped and only values are URL-decoded. A repeated key keeps its
		// last value.
		for (String pair : endpoint.getRawQuery().split("&")) {
			String[] values = pair.split("=", 2);
			if (values.length == 2)
				query.put(values[0], URLDecoder.decode(values[1], "UTF-8"));
		}
		String providerId = query.getOrDefault("id", "");
		String kind = query.getOrDefault("kind", "");
		String title = query.getOrDefault("q", "");
		// The id must be 1 to 12 digits, the kind exactly movie or channel, and the title 1 to 150
		// characters.
		if (!providerId.matches("[0-9]{1,12}") || !Arrays.asList("movie", "channel").contains(kind) ||
		    title.isEmpty() || title.length() > 150)
			throw new IOException("Invalid artwork identity");

		HttpURLConnection connection = (HttpURLConnection) new URL(
				"https://api.sweet.tv/SearchService/Search.json").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(3500);
		connection.setReadTimeout(6000);
		// Redirects are not followed, so a 3xx reply fails the 200 check below.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("User-Agent", "Sweet.TV/5.0 AndroidTV");
		connection.setRequestProperty("x-Device", "1;4;2;1;AndroidTV");
		connection.setRequestProperty("x-Device-Id", "launcher-artwork");
		connection.setRequestProperty("Accept-Language", "uk-UA,uk;q=0.9,ru;q=0.8,en;q=0.6");
		try {
			byte[] body = new JSONObject().put("needle", title).put("tStart", 0)
					.toString().getBytes("UTF-8");
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body);
			}
			if (connection.getResponseCode() != 200)
				throw new IOException("Catalogue unavailable");
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try (InputStream stream = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = stream.read(buffer)) != -1; ) {
					// The 512 KiB cap is checked before writing, so the buffer never grows past
					// it.
					if (response.size() + read > 524288)
						throw new IOException("Catalogue too large");
					response.write(buffer, 0, read);
				}
			}
			return match(new JSONObject(response.toString("UTF-8")).getJSONArray("result"),
					providerId, kind);
		} finally {
			// Runs after success and after every exception, including the size and status
			// failures.
			connection.disconnect();
		}
	}
}
