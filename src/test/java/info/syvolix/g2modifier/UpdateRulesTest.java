/*
 * Checks the update rules with valid and deliberately broken JSON feeds, along with
 * AutoUpdatePolicy's timing and UpdateRecoveryPolicy's accessibility list handling and readiness
 * checks. feed() builds a schema-2 stable feed with three apps. refused applies one change to a
 * fresh feed and expects parse to throw exactly the given exception class:
 * IllegalArgumentException for a malformed feed, and SecurityException for an app entry or app set
 * that is not allowed. parseHome accepts the single-app home feed that parse refuses.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateRulesTest {
    /**
     * OWN is the signer pin used for both the modifier and the vision entries; the second entry
     * uses STESH_SIGNER instead.
     */
    private static final String OWN = UpdateManifest.MODIFIER_SIGNER;
    /**
     * 64 hex digits, the length of a SHA-256 digest, written in lower case so the test can see
     * parse convert it to upper case.
     */
    private static final String HASH = "ab".repeat(32);

    /**
     * Every entry has versionCode 7, size 1024, a padded versionName " 1.7 " that parsing trims,
     * and changelogs in three languages.
     */
    private static JSONObject app(String id, String pkg, String signer, String url) throws Exception {
        return new JSONObject().put("id", id).put("packageName", pkg).put("signerSha256", signer)
                .put("versionCode", 7).put("versionName", " 1.7 ").put("size", 1024).put("url", url)
                .put("sha256", HASH).put("changelog", new JSONObject().put("ru", "р").put("uk", "у").put("en", "e"));
    }

    /**
     * The modifier and vision URLs sit under one downloads path, while the second app's URL
     * carries a fixed query that must not change.
     */
    private static JSONObject feed() throws Exception {
        String base = "https://updates.example/g2-modifier/downloads/";
        return new JSONObject().put("schema", 2).put("channel", "stable")
                .put("device", new JSONObject().put("profile", "G2-NEXT-S"))
                .put("apps", new JSONArray()
                        .put(app("modifier", "info.syvolix.g2modifier", OWN, base + "modifier-7.apk"))
                        .put(app("stesh", "ua.tvsearch.app", UpdateManifest.STESH_SIGNER.toLowerCase(),
                                "https://updates.example/tzsearch/tv-search.apk?v=7"))
                        .put(app("vision", "info.syvolix.g2svision", OWN, base + "vision.apk")));
    }

    /** The feed with one change must be refused with the given exception type. */
    private static void refused(Class<? extends RuntimeException> type, Consumer<JSONObject> change) throws Exception {
        JSONObject root = feed();
        change.accept(root);
        try {
            UpdateManifest.parse(root.toString());
            fail("accepted: " + root);
        } catch (RuntimeException e) {
            // The exception class is compared exactly, so a subclass of the expected type fails,
            // and the feed becomes the failure message.
            assertEquals(root.toString(), type, e.getClass());
        }
    }

    /**
     * Sets one field on the entry at apps[index]. A checked exception is turned into an
     * AssertionError so the call can run inside a Consumer.
     */
    private static void appField(JSONObject root, int index, String key, Object value) {
        try { root.getJSONArray("apps").getJSONObject(index).put(key, value); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void parsesPinnedFeeds() throws Exception {
        UpdateManifest manifest = UpdateManifest.parse(feed().toString());
        UpdateManifest.AppRelease stesh = manifest.require("stesh");
        // Parsing converts the lower-case signer pin to upper case, trims the versionName and
        // converts the hash to upper case.
        assertEquals(UpdateManifest.STESH_SIGNER, stesh.signerSha256);
        assertEquals("1.7", stesh.versionName);
        assertEquals(HASH.toUpperCase(), stesh.sha256);
        // changelog falls back to "en" for an unknown language and matches the language code
        // regardless of case.
        assertEquals("e", stesh.changelog("de"));
        assertEquals("у", stesh.changelog("UK"));
        // isUpdateFor is true for an installed version 6 and false for 7, which equals the offered
        // version.
        assertTrue(stesh.isUpdateFor(6));
        assertFalse(stesh.isUpdateFor(7));
        // normalizeHash trims the text, drops the colons and converts to upper case, so " a4:b6 "
        // becomes "A4B6".
        assertEquals("A4B6", UpdateManifest.normalizeHash(" a4:b6 "));

        String home = new JSONObject().put("schema", 2).put("channel", "stable")
                .put("device", new JSONObject().put("profile", "SYVOLIX-HOME"))
                .put("apps", new JSONArray().put(app("home", "info.syvolix.home", OWN,
                        "https://updates.example/home-app/downloads/home.apk?build=7"))).toString();
        // The feed with the home profile and a single home entry is accepted by parseHome but
        // refused by parse.
        assertEquals("info.syvolix.home", UpdateManifest.parseHome(home).require("home").packageName);
        try { UpdateManifest.parse(home); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void refusesFeedLevelFaults() throws Exception {
        // A missing apps array, schema 3, channel "beta" or unparsable text are
        // IllegalArgumentException. A duplicate id, an unknown id or a missing third entry are
        // SecurityException.
        refused(IllegalArgumentException.class, r -> r.remove("apps"));
        refused(IllegalArgumentException.class, r -> put(r, "schema", 3));
        refused(IllegalArgumentException.class, r -> put(r, "channel", "beta"));
        refused(SecurityException.class, r -> appField(r, 2, "id", "modifier"));
        refused(SecurityException.class, r -> appField(r, 2, "id", "player"));
        refused(SecurityException.class, r -> r.optJSONArray("apps").remove(2));
        try { UpdateManifest.parse("{"); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void refusesAppFaults() throws Exception {
        // Each field is checked on its own: the package must belong to its id, the signer to its
        // package, versionCode and size must be above zero, size at most MAX_PAYLOAD_BYTES, the
        // hash 64 digits long, the changelog not empty, and the second app's URL must be exact.
        refused(SecurityException.class, r -> appField(r, 0, "packageName", "info.syvolix.home"));
        refused(SecurityException.class, r -> appField(r, 2, "signerSha256", UpdateManifest.STESH_SIGNER));
        refused(SecurityException.class, r -> appField(r, 0, "versionCode", 0));
        refused(SecurityException.class, r -> appField(r, 0, "versionName", "  "));
        refused(SecurityException.class, r -> appField(r, 0, "size", 0));
        refused(SecurityException.class, r -> appField(r, 0, "size", UpdateManifest.MAX_PAYLOAD_BYTES + 1));
        refused(SecurityException.class, r -> appField(r, 0, "sha256", "ab".repeat(31)));
        refused(SecurityException.class, r -> appField(r, 0, "changelog", new JSONObject()));
        refused(SecurityException.class, r -> appField(r, 1, "url", "https://updates.example/tzsearch/tv-search.apk?v=8"));
        String base = "https://updates.example/g2-modifier/downloads/";
        // The modifier's URL must use https on the exact host with no port, user info, query,
        // fragment, subdirectory or encoded slash, must end in .apk, and must lie under its own
        // downloads path. Anything else, including text that is not a URL, is a SecurityException.
        for (String url : new String[] {"http://updates.example/g2-modifier/downloads/m.apk",
                "https://updates.example.evil/g2-modifier/downloads/m.apk",
                "https://updates.example:8443/g2-modifier/downloads/m.apk",
                "https://u@updates.example/g2-modifier/downloads/m.apk",
                base + "m.apk?x=1", base + "m.apk#f", base + "a/m.apk", base + "a%2Fm.apk",
                base + "m.zip", "https://updates.example/home-app/downloads/m.apk", "not a url"})
            refused(SecurityException.class, r -> appField(r, 0, "url", url));
    }

    private static void put(JSONObject root, String key, Object value) {
        try { root.put(key, value); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void checkCadenceAndOffers() {
        long day = AutoUpdatePolicy.DAY, now = 10 * day;
        // From these cases: 5 against 4 in the last two arguments makes a check due at once. When
        // they are equal, the second argument must be a full DAY old (DAY minus 1 ms is not
        // enough), and a time after now or a time of 0 also counts as due. With -1, the third
        // argument must be a full RETRY old, even when the second is two days old.
        assertTrue(AutoUpdatePolicy.due(now, now - 1, now - 1, 5, 4));
        assertFalse(AutoUpdatePolicy.due(now, now - 10, now - 10, 5, 5));
        assertFalse(AutoUpdatePolicy.due(now, now - 2 * day, now - AutoUpdatePolicy.RETRY + 1, -1, 0));
        assertTrue(AutoUpdatePolicy.due(now, now - 2 * day, now - AutoUpdatePolicy.RETRY, -1, 0));
        assertFalse(AutoUpdatePolicy.due(now, now - day + 1, now - day + 1 - AutoUpdatePolicy.RETRY, 5, 5));
        assertTrue(AutoUpdatePolicy.due(now, now - day, now - day, 5, 5));
        assertTrue(AutoUpdatePolicy.due(now, now - 3 * AutoUpdatePolicy.RETRY, now - 2 * AutoUpdatePolicy.RETRY, 5, 5));
        assertTrue(AutoUpdatePolicy.due(now, now + 5, now + 5, 5, 5));
        assertTrue(AutoUpdatePolicy.due(now, 0, 0, 5, 5));

        // No offer is made when the first argument does not exceed the second (7 against 7). When
        // the first equals the third, a DAY must pass since the fifth, so day - 1 is refused,
        // unless the fifth lies after now. A first of 9 against a third of 8 is offered at once.
        assertFalse(AutoUpdatePolicy.offer(7, 7, 0, now, 0));
        assertFalse(AutoUpdatePolicy.offer(8, 7, 8, now, now - day + 1));
        assertTrue(AutoUpdatePolicy.offer(8, 7, 8, now, now - day));
        assertTrue(AutoUpdatePolicy.offer(9, 7, 8, now, now - 1));
        assertTrue(AutoUpdatePolicy.offer(8, 7, 8, now, now + 1));
    }

    @Test public void recoveryKeysAndReadiness() {
        String home = UpdateRecoveryPolicy.HOME, vision = UpdateRecoveryPolicy.VISION;
        String shortVision = "info.syvolix.g2svision/.MoviePanelKeysService";
        // capture with false yields an empty list. With true, it keeps only VISION and HOME in
        // that order, and drops the short-form duplicate of VISION along with the foreign entry.
        assertEquals("", UpdateRecoveryPolicy.capture(home, false));
        assertEquals(vision + ":" + home,
                UpdateRecoveryPolicy.capture("a/.B:" + shortVision + ":" + home + ":" + vision, true));
        // merge appends the missing components to the existing list. A component that is already
        // present in short form is not added again, and with true the result is HOME alone.
        assertEquals("a/.B:" + home + ":" + vision, UpdateRecoveryPolicy.merge("a/.B", home + ":" + vision));
        assertEquals(shortVision, UpdateRecoveryPolicy.merge(shortVision, vision));
        assertEquals(home, UpdateRecoveryPolicy.merge(vision, home, true));

        long hour = 60 * 60 * 1000L;
        // ready needs the first argument below the second and the second equal to the third. It
        // also needs now to be no earlier than the start and no more than one hour after it, so
        // hour + 1 ms is refused.
        assertTrue(UpdateRecoveryPolicy.ready(5, 6, 6, 1000, 1000 + hour));
        assertFalse(UpdateRecoveryPolicy.ready(5, 6, 6, 1000, 1001 + hour));
        assertFalse(UpdateRecoveryPolicy.ready(6, 6, 6, 1000, 2000));
        assertFalse(UpdateRecoveryPolicy.ready(5, 6, 5, 1000, 2000));
        assertFalse(UpdateRecoveryPolicy.ready(5, 6, 6, 3000, 2000));
        // replacementReady holds in the first case. It fails when the fourth argument is not
        // before the fifth, when the seventh is before the fifth (199 against 200), and when the
        // sixth is about two hours before the fifth.
        assertTrue(UpdateRecoveryPolicy.replacementReady(6, 6, 6, 100, 200, 150, 300));
        assertFalse(UpdateRecoveryPolicy.replacementReady(6, 6, 6, 200, 200, 150, 300));
        assertFalse(UpdateRecoveryPolicy.replacementReady(6, 6, 6, 100, 200, 150, 199));
        assertFalse(UpdateRecoveryPolicy.replacementReady(6, 6, 6, 100, 2 * hour, 10, 2 * hour));
    }
}
