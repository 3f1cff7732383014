/*
 * Pure string and URI checks for poster artwork. One method builds an artwork lookup URL from a
 * player app's deep link and title. One rewrites posters from three recognised hosts to the w500
 * size segment on the first of them. The last decides whether a poster URL may be fetched through
 * the proxy.
 */
package info.syvolix.home;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure, Android-free policy for poster artwork sources.
 */
final class PosterSourcePolicy {

    /** Artwork lookup URL for a Sweet.TV deep link and title, or empty when not applicable. */
    static String sweetFallback(String packageName, String deepLink, String title) {
        // Applies only to one package id and a title that is non-blank and at most 150 characters;
        // anything else yields an empty string.
        if (!"tv.sweet.tvplayer".equals(packageName) || title == null ||
                title.trim().isEmpty() || title.length() > 150) return "";
        // The whole link must match: an optional box variant of the scheme, kind movie or channel,
        // and a 1–12 digit id; kind and id are inserted without encoding.
        Matcher matcher = Pattern.compile(
                "^sweettv(?:box)?://(movie|channel)/([0-9]{1,12})$").matcher(deepLink);
        if (!matcher.matches()) return "";
        // URLEncoder.encode with a charset name declares a checked exception, so the catch returns
        // empty.
        try {
            return "https://home-assets.example/home/sweet-artwork.php?id=" +
                    matcher.group(2) + "&kind=" + matcher.group(1) + "&q=" +
                    URLEncoder.encode(title, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Rewrites TMDB-style poster URLs to the w500 size on image.tmdb.org; other URLs are returned unchanged. */
    static String canonical(String poster) {
        try {
            URI uri = new URI(poster);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Only plain http(s) URLs with no query, user info or explicit port on the three known
            // hosts are rewritten.
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) &&
                    uri.getRawQuery() == null && uri.getUserInfo() == null && uri.getPort() == -1 &&
                    (host.equals("image.tmdb.org") || host.equals("tmdb.torrs.ru") ||
                     host.equals("tmdbimg.bylampa.online"))) {
                // E.g. the path /tmdbimg/t/p/original/abc.jpg keeps abc.jpg and becomes the w500
                // path on the first host.
                Matcher matcher = Pattern.compile(
                        "^/(?:tmdbimg/)?t/p/(?:w[0-9]+|original)/([A-Za-z0-9._-]+)$")
                        .matcher(uri.getPath());
                if (matcher.matches()) return "https://image.tmdb.org/t/p/w500/" + matcher.group(1);
            }
        } catch (Exception ignored) {}
        // Parse failures and unmatched URLs reach this line and return the input unchanged.
        return poster;
    }

    /** Whether the poster URL is on the allowlist for fetching through the proxy. */
    static boolean proxyAllowed(String poster) {
        try {
            URI uri = new URI(poster);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) ||
                    uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getPort() != -1)
                return false;
            // This host is allowed only for upload paths with four digits, a hyphen and two
            // digits, then a file name ending in jpg, jpeg, png or webp in any case.
            if (host.equals("uakino.best"))
                return uri.getPath().matches("/uploads/posts/[0-9]{4}-[0-9]{2}/[A-Za-z0-9_.-]+\\.(?i:jpg|jpeg|png|webp)");
            // Other hosts pass by exact name, as img1 to img4 of one domain, or as one domain and
            // its subdomains; the leading dot in endsWith stops names that merely end in the same
            // letters.
            return host.equals("image.tmdb.org") || host.equals("tmdb.torrs.ru") ||
                    host.equals("tmdbimg.bylampa.online") || host.equals("static.hdrezka.ac") ||
                    host.matches("img[1-4]\\.zonafilm\\.ru") ||
                    host.equals("zonapic.com") || host.endsWith(".zonapic.com");
        } catch (Exception ignored) {
            return false;
        }
    }
}
