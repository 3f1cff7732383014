/*
 * Parses and validates a JSON update feed into an immutable list of app releases. parse handles
 * the main feed and parseHome the Home feed; both use one parser that checks schema, channel and
 * device profile, then builds each AppRelease through parseApp. parseApp pins each allowed id to
 * one package name and one signer digest, and checks version, size, URL, hash and changelog. The
 * parser then requires exactly the expected ids: three for the main feed, one for Home. JSON and
 * type errors surface as IllegalArgumentException, while allowlist and value failures surface as
 * SecurityException.
 */
package info.syvolix.g2modifier;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManifest {
    static final int SCHEMA = 2;
    static final String CHANNEL = "stable";
    static final String DEVICE_PROFILE = "G2-NEXT-S";
    /**
     * 160 MiB = 167772160 bytes; this caps both a release's declared size and the bytes
     * UpdateClient.downloadFile will write.
     */
    static final long MAX_PAYLOAD_BYTES = 160L * 1024L * 1024L;
    static final String MODIFIER_PACKAGE = "info.syvolix.g2modifier";
    /**
     * Compared with normalizeHash output, so it is written in uppercase with no colons.
     */
    static final String MODIFIER_SIGNER =
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
    static final String STESH_PACKAGE = "ua.tvsearch.app";
    static final String STESH_SIGNER =
            "2D6D8ACD6F3752A0C28EA3465517E93157E74BF69CB248A63B406E6A28590862";
    final int schema;
    final String channel;
    final String deviceProfile;
    final List<AppRelease> apps;
    /**
     * Built from the same list as apps; duplicate ids are rejected before construction, so each id
     * maps to exactly one release.
     */
    private final Map<String, AppRelease> byId;

    private UpdateManifest(int schema, String channel, String deviceProfile,
                           List<AppRelease> apps) {
        this.schema = schema;
        this.channel = channel;
        this.deviceProfile = deviceProfile;
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // show through.
        this.apps = Collections.unmodifiableList(new ArrayList<>(apps));
        Map<String, AppRelease> index = new LinkedHashMap<>();
        for (AppRelease app : apps) index.put(app.id, app);
        this.byId = Collections.unmodifiableMap(index);
    }

    static UpdateManifest parse(String rawJson) {
        return parse(rawJson, false);
    }

    static UpdateManifest parseHome(String rawJson) {
        return parse(rawJson, true);
    }

    /**
     * Schema, channel and profile are all read before any is compared, so a missing field fails as
     * JSONException, reported as Invalid update manifest, before the specific mismatch messages.
     */
    private static UpdateManifest parse(String rawJson, boolean homeOnly) {
        try {
            JSONObject root = new JSONObject(rawJson);
            int schema = root.getInt("schema");
            String channel = root.getString("channel");
            JSONObject device = root.getJSONObject("device");
            String deviceProfile = device.getString("profile");
            if (schema != SCHEMA) throw new IllegalArgumentException("Unsupported schema");
            if (!CHANNEL.equals(channel)) throw new IllegalArgumentException("Unsupported channel");
            // The Home feed must name its own profile, different from the main one, so a feed for
            // one cannot be parsed as the other.
            if (!(homeOnly ? "SYVOLIX-HOME" : DEVICE_PROFILE).equals(deviceProfile))
                throw new IllegalArgumentException("Wrong device profile");
            JSONArray array = root.getJSONArray("apps");
            List<AppRelease> apps = new ArrayList<>();
            Map<String, Boolean> ids = new LinkedHashMap<>();
            for (int index = 0; index < array.length(); index++) {
                AppRelease app = parseApp(array.getJSONObject(index), homeOnly);
                // put returns the previous value, which is non-null only for an id already seen,
                // e.g. a second entry with id modifier throws here.
                if (ids.put(app.id, true) != null)
                    throw new SecurityException("Duplicate app id");
                apps.add(app);
            }
            UpdateManifest manifest = new UpdateManifest(schema, channel,
                    deviceProfile, apps);
            // require throws for a missing id. Together with the count check and parseApp
            // rejecting unknown ids, the main feed must hold exactly modifier, stesh and vision,
            // once each.
            if (homeOnly) manifest.require("home");
            else { manifest.require("modifier"); manifest.require("stesh"); manifest.require("vision"); }
            if (apps.size() != (homeOnly ? 1 : 3))
                throw new SecurityException("Unexpected app in feed");
            return manifest;
        } catch (SecurityException | IllegalArgumentException failure) {
            throw failure;
        } catch (Exception cause) {
            throw new IllegalArgumentException("Invalid update manifest", cause);
        }
    }

    /**
     * Never returns null; a missing id is reported as a SecurityException that names it.
     */
    AppRelease require(String id) {
        AppRelease app = byId.get(id);
        if (app == null) throw new SecurityException("Missing allowlisted app: " + id);
        return app;
    }

    /**
     * The expected package and signer are chosen from the id first, so the feed cannot attach an
     * allowed id to another package or signer. The signer is normalized before comparison, so a
     * lowercase, colon-separated form of the same digest also matches.
     */
    private static AppRelease parseApp(JSONObject object, boolean homeOnly) throws Exception {
        String id = object.getString("id");
        String packageName = object.getString("packageName");
        String expectedPackage;
        String expectedSigner;
        if (homeOnly) {
            if (!"home".equals(id)) throw new SecurityException("Unknown Home app id");
            expectedPackage = "info.syvolix.home";
            expectedSigner = "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
        } else if ("modifier".equals(id)) {
            expectedPackage = MODIFIER_PACKAGE;
            expectedSigner = MODIFIER_SIGNER;
        } else if ("stesh".equals(id)) {
            expectedPackage = STESH_PACKAGE;
            expectedSigner = STESH_SIGNER;
        } else if ("vision".equals(id)) {
            expectedPackage = "info.syvolix.g2svision";
            expectedSigner = "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";
        } else {
            throw new SecurityException("Unknown app id");
        }
        String signer = normalizeHash(object.getString("signerSha256"));
        if (!expectedPackage.equals(packageName) || !expectedSigner.equals(signer))
            throw new SecurityException("Package or signer is not allowlisted");
        int versionCode = object.getInt("versionCode");
        String versionName = object.getString("versionName").trim();
        long size = object.getLong("size");
        String url = object.getString("url").trim();
        String sha256 = normalizeHash(object.getString("sha256"));
        // Zero and negative codes are rejected, which keeps every accepted release above the 0
        // reported for an uninstalled package.
        if (versionCode <= 0 || versionName.isEmpty())
            throw new SecurityException("Invalid version");
        // e.g. 0 or 167772161 is rejected, and 167772160 is the largest size accepted.
        if (size <= 0 || size > MAX_PAYLOAD_BYTES)
            throw new SecurityException("Invalid payload size");
        validateUrl(url, homeOnly, id, versionCode);
        // After normalizeHash, the value must be exactly 64 uppercase hex characters, the hex
        // length of a SHA-256 digest.
        if (!sha256.matches("[0-9A-F]{64}")) throw new SecurityException("Invalid SHA-256");
        JSONObject changelogJson = object.getJSONObject("changelog");
        Map<String, String> changelog = new LinkedHashMap<>();
        // ru, uk and en must each have non-blank text; other languages in the object are ignored
        // and not stored.
        for (String language : new String[]{"ru", "uk", "en"}) {
            String value = changelogJson.optString(language, "").trim();
            if (value.isEmpty()) throw new SecurityException("Missing changelog " + language);
            changelog.put(language, value);
        }
        return new AppRelease(id, packageName, versionCode, versionName, url, sha256,
                signer, size, changelog);
    }

    /**
     * The main feed's stesh release may use one exact fixed address whose v parameter equals its
     * versionCode, so versionCode 7 needs the suffix ?v=7. Any other value must pass the general
     * rule: https on the single update host, no user info, port or fragment, a single .apk file
     * name directly under the feed's downloads folder, and no query string for the main feed.
     */
    private static void validateUrl(String value, boolean homeOnly, String id, int versionCode) {
        if (!homeOnly && "stesh".equals(id)
                && value.equals("https://updates.example/tzsearch/tv-search.apk?v="
                + versionCode)) return;
        // URI.create throws IllegalArgumentException on malformed text; that and any other
        // non-security error become Invalid update URL.
        try {
            URI url = URI.create(value);
            String prefix = homeOnly ? "/home-app/downloads/"
                    : "/g2-modifier/downloads/";
            if (!"https".equalsIgnoreCase(url.getScheme())
                    || !"updates.example".equalsIgnoreCase(url.getHost())
                    || url.getRawUserInfo() != null || url.getPort() != -1
                    || url.getFragment() != null
                    || (!homeOnly && url.getRawQuery() != null)
                    || url.getRawPath() == null
                    || !url.getRawPath().matches(prefix.concat("[A-Za-z0-9._-]+\\.apk"))) {
                throw new SecurityException("Untrusted update URL");
            }
        } catch (SecurityException failure) { throw failure; }
        catch (Exception failure) { throw new SecurityException("Invalid update URL"); }
    }

    /**
     * Strips colons and outer whitespace and uppercases, e.g. ab:cd becomes ABCD; null becomes an
     * empty string, which fails the 64-digit pattern check.
     */
    static String normalizeHash(String value) {
        return value == null ? "" : value.replace(":", "").trim()
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Immutable once built; the fields are visible across the package, and the changelog is copied
     * into an unmodifiable map.
     */
    static final class AppRelease {
        final String id;
        final String packageName;
        final int versionCode;
        final String versionName;
        final String url;
        final String sha256;
        final String signerSha256;
        final long size;
        private final Map<String, String> changelog;

        AppRelease(String id, String packageName, int versionCode, String versionName,
                   String url, String sha256, String signerSha256, long size,
                   Map<String, String> changelog) {
            this.id = id;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.signerSha256 = signerSha256;
            this.size = size;
            this.changelog = Collections.unmodifiableMap(new LinkedHashMap<>(changelog));
        }

        /**
         * Strictly greater, so an equal versionCode is not an update; against an installed code of
         * 0, any parsed release qualifies.
         */
        boolean isUpdateFor(long installedVersionCode) {
            return versionCode > installedVersionCode;
        }

        /**
         * The language is lowercased before lookup, so EN finds en. A null, unknown or blank entry
         * falls back to the English text, and an empty string is returned only when there is no en
         * entry.
         */
        String changelog(String language) {
            language = (language == null ? "" : language.toLowerCase(Locale.ROOT));
            String exact = changelog.get(language);
            if (exact != null && !exact.trim().isEmpty()) return exact;
            String english = changelog.get("en");
            return english != null ? english : "";
        }
    }
}
