/*
 * Holds the checks applied to catalogue data: title ids must be 4 to 14 digits, images must be
 * HTTPS on one host with no user info, no port and a fixed path prefix, and the catalogue must be
 * recent.
 */
package info.syvolix.home;

import java.net.URI;

final class NetflixCatalog {
	static boolean validId(String netflixId) { return netflixId != null && netflixId.matches("[0-9]{4,14}"); }

	static boolean image(String url) {
		try {
			URI uri = new URI(url);
			return "https".equals(uri.getScheme()) && "image.tmdb.org".equals(uri.getHost())
					&& uri.getUserInfo() == null && uri.getPort() == -1
					&& uri.getPath().startsWith("/t/p/");
		} catch (Exception unused) { return false; }
	}

	/**
	 * Times are in seconds. A catalogue counts when its language matches, it is at most 300 s in
	 * the future and it is under 604800 s (seven days) old.
	 */
	static boolean current(long now, long generatedAt, String schemaLanguage, String requestedLanguage) {
		return schemaLanguage.equals(requestedLanguage) && generatedAt <= now + 300 && now - generatedAt < 604800;
	}
}
