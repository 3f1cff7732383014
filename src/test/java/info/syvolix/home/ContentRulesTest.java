/*
 * Pins the plain rules of ContentPolicy and FavoriteRequest with JUnit alone: how content keys are
 * built, how progress percentages are clamped, which image URIs are accepted, and which favourite
 * requests from other apps become a ContentItem rather than null.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Content keys, progress and media links, and the favourites other apps may add. */
public class ContentRulesTest {
    @Test public void keysProgressAndMediaLinks() {
        // Each part is prefixed by its length and a colon ("a" gives 1:a, "b:c" gives 3:b:c, ""
        // gives 0:). Because of this, the next line's differently split parts cannot produce the
        // same key.
        assertEquals("1:a3:b:c0:", ContentPolicy.key("a", "b:c", ""));
        assertNotEquals(ContentPolicy.key("a", "b:c", ""), ContentPolicy.key("a", "b", ":c"));
        // 30 000 of 120 000 gives 25. A position past the length caps at 100, and a negative
        // position or a zero length gives 0. Half of Long.MAX_VALUE must still give 50, so the
        // scaling must not overflow.
        assertEquals(25, ContentPolicy.progress(30_000, 120_000));
        assertEquals(100, ContentPolicy.progress(500, 100));
        assertEquals(0, ContentPolicy.progress(-5, 100));
        assertEquals(0, ContentPolicy.progress(5, 0));
        assertEquals(50, ContentPolicy.progress(Long.MAX_VALUE / 2, Long.MAX_VALUE));
        assertTrue(ContentPolicy.mediaUri("https://img.example/p.jpg"));
        assertTrue(ContentPolicy.mediaUri("content://tv.provider/logo/1"));
        assertTrue(ContentPolicy.mediaUri("android.resource://com.app/drawable/x"));
        for (String bad : new String[] {"https://u:p@img.example/p.jpg", "https:///p.jpg", "file:///sdcard/p.jpg",
                "content:/x", "javascript:alert(1)", "ht tp://x", null})
            assertFalse(bad, ContentPolicy.mediaUri(bad));
    }

    @Test public void favouriteRequestsAreRefusedUnlessSafe() {
        // The title's surrounding spaces are trimmed. The next line shows that a custom scheme
        // with a host is kept as the intent URI.
        ContentItem item = FavoriteRequest.parse("com.app", "  Film  ", "id-1", "https://app.example/watch/1");
        assertEquals("Film", item.title);
        assertEquals("com.app", item.sourcePackage);
        assertEquals("https://app.example/watch/1", item.intentUri);
        assertEquals("id-1", item.providerId);
        assertEquals("myapp://open/1", FavoriteRequest.parse("com.app", "t", "i", "myapp://open/1").intentUri);
        String link = "https://app.example/";
        assertNull(FavoriteRequest.parse(null, "t", "i", link));
        assertNull(FavoriteRequest.parse("info.syvolix.home", "t", "i", link));
        // Refused: a blank title, a 161-character title, a title with a bidi control or a newline,
        // a 129-character id, and a link padded past 2048 characters. The two lines above refuse a
        // missing caller and Home's own package.
        assertNull(FavoriteRequest.parse("com.app", " ", "i", link));
        assertNull(FavoriteRequest.parse("com.app", "t".repeat(161), "i", link));
        assertNull(FavoriteRequest.parse("com.app", "t\u202e", "i", link));
        assertNull(FavoriteRequest.parse("com.app", "t\n", "i", link));
        assertNull(FavoriteRequest.parse("com.app", "t", "i".repeat(129), link));
        assertNull(FavoriteRequest.parse("com.app", "t", "i", link + "a".repeat(2048)));
        // Refused: http in either case, intent, content and file schemes, javascript, mailto, a
        // custom scheme without a host, user info in the authority, a relative path and a host
        // containing a space.
        for (String target : new String[] {"http://app.example/", "HTTP://app.example/", "intent://x#Intent;end",
                "Content://auth/x", "file://host/x", "javascript://x/%0aalert(1)", "mailto:a@b.c", "myapp:/path",
                "https://user@app.example/", "relative/path", "https://app example/"})
            assertNull(target, FavoriteRequest.parse("com.app", "t", "i", target));
    }
}
