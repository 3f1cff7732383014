/*
 * Checks an add-favorite request coming from another package and turns it into a ContentItem. It
 * returns null as soon as any field, the caller or the target URI fails a check.
 */
package info.syvolix.home;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class FavoriteRequest {
    static final String ACTION = "info.syvolix.home.action.ADD_FAVORITE";
    static final String LINK = "info.syvolix.home.extra.CONTENT_URI";
    static final String ID = "info.syvolix.home.extra.CONTENT_ID";

    /**
     * Returns null when the caller is empty or is this package itself, when a text field is too
     * long, blank or holds a banned character, or when the URI is unusable. Only the title is
     * trimmed; providerId and targetUri are stored exactly as they were passed.
     */
    static ContentItem parse(String callingPackage, String title, String providerId, String targetUri) {
        if (callingPackage == null || callingPackage.isEmpty() || "info.syvolix.home".equals(callingPackage)
                || !validText(title, 160) || !validText(providerId, 128) || !validText(targetUri, 2048)) return null;
        try {
            URI uri = new URI(targetUri);
            // The isAbsolute check guarantees getScheme is non-null on the switch below. Opaque
            // URIs such as "mailto:x" and URIs without a host or with user info are refused.
            if (!uri.isAbsolute() || uri.isOpaque() || uri.getHost() == null
                    || uri.getUserInfo() != null) return null;
            // Lower-casing with Locale.ROOT makes "HTTP" match as well. Any scheme not listed
            // here, such as https, falls through to default and is accepted.
            switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
                case "intent", "android-app", "file", "content", "android.resource", "javascript", "data",
                        "http" -> { return null; }
                default -> {}
            }
            ContentItem item = new ContentItem();
            item.sourcePackage = callingPackage;
            item.title = title.trim();
            item.providerId = providerId;
            item.intentUri = targetUri;
            return item;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * The max limit counts UTF-16 chars, not code points. A whitespace-only value fails because
     * its trimmed form is empty. Any ISO control char, or a char in U+2028–U+202E or
     * U+2066–U+2069, rejects the whole value.
     */
    private static boolean validText(String value, int max) {
        if (value == null || value.length() > max || value.trim().isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) || (c >= 0x2028 && c <= 0x202e) || (c >= 0x2066 && c <= 0x2069)) return false;
        }
        return true;
    }
}
