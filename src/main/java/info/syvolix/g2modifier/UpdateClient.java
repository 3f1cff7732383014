/*
 * Fetches signed update feeds and stages verified APK files for installation. fetch and fetchHome
 * download a size-capped manifest and signature, check the signature against a public key bundled
 * as a raw resource, and hand the text to UpdateManifest for parsing. downloadAndVerify then takes
 * one AppRelease from that manifest and writes its APK into a uniquely named file. It accepts the
 * file only after its length, SHA-256, package name, versionCode and single signer digest all
 * match the release. Every request goes through open, which limits the address to one HTTPS host
 * with no port or user info and refuses redirects and non-200 replies; the class keeps no state
 * between calls.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class UpdateClient {
    static final String MANIFEST_URL =
            "https://updates.example/g2-modifier/update-manifest.json";
    static final String SIGNATURE_URL =
            "https://updates.example/g2-modifier/update-manifest.sig";
    static final String HOME_URL =
            "https://updates.example/home-app/update.json";
    /**
     * Upper bound on a downloaded manifest, 64 KiB = 65536 bytes; the decoded Home manifest is
     * held to the same bound.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * Upper bound on a detached signature, 8 KiB = 8192 bytes; also used as the read limit when
     * loading the public key resources.
     */
    private static final int MAX_SIGNATURE_BYTES = 8 * 1024;

    private UpdateClient() { }

    /**
     * Unlike fetch, the Home feed is one JSON envelope of up to 96 KiB whose manifest and
     * signature fields are Base64 strings. Both are decoded and size-checked before the Home key
     * is read, and parsing starts only after ManifestSignature.verify returns.
     */
    static UpdateManifest fetchHome(Context context) throws Exception {
        if (!DeviceGuard.isTrusted(context)) throw new SecurityException("Unsupported Home device");
        byte[] payload = download(HOME_URL, 96 * 1024);
        JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // getString throws JSONException for a missing field and the Base64 decoder throws
        // IllegalArgumentException for malformed text, so a broken envelope ends the call before
        // any verification.
        byte[] manifest = Base64.getDecoder().decode(envelope.getString("manifest"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        if (manifest.length > MAX_MANIFEST_BYTES || signature.length > MAX_SIGNATURE_BYTES) {
            throw new SecurityException("Home envelope is too large");
        }
        try (InputStream key = context.getResources().openRawResource(R.raw.ctl_home_update_public_key)) {
            ManifestSignature.verify(
                    readLimited(key, MAX_SIGNATURE_BYTES), manifest, signature);
        }
        return UpdateManifest.parseHome(new String(manifest, StandardCharsets.UTF_8));
    }

    /**
     * Manifest and signature come from two separate URLs; the signature is checked over the exact
     * downloaded bytes before they are decoded as UTF-8, so parse only ever sees verified text.
     */
    static UpdateManifest fetch(Context context) throws Exception {
        if (!DeviceGuard.isTrusted(context)) throw new SecurityException("Update channel is available only on RT-G2");
        byte[] manifestBytes = download(MANIFEST_URL, MAX_MANIFEST_BYTES);
        byte[] signature = download(SIGNATURE_URL, MAX_SIGNATURE_BYTES);
        verifyManifestSignature(context, manifestBytes, signature);
        return UpdateManifest.parse(new String(manifestBytes, StandardCharsets.UTF_8));
    }

    /**
     * Returns 0 for a package that is not installed, so any parsed release, whose versionCode is
     * at least 1, counts as an update through isUpdateFor.
     */
    static long installedVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException missing) {
            return 0L;
        }
    }

    /**
     * Returns an empty string both when the package is absent and when it declares no versionName,
     * so callers cannot tell these two cases apart.
     */
    static String installedVersionName(Context context, String packageName) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException missing) {
            return "";
        }
    }

    /**
     * The device, component-policy and version checks all run before anything touches disk. The
     * returned File belongs to the caller; on any failure after it is created, it is deleted and
     * the original exception is rethrown.
     */
    static File downloadAndVerify(Context context, UpdateManifest.AppRelease app)
            throws Exception {
        if (!DeviceGuard.isTrusted(context)) {
            throw new SecurityException("Unsupported update device");
        }
        if (!ComponentPolicy.allowed(RemotePanelActions.profile(), app.packageName)) {
            throw new SecurityException("Component unavailable on this device");
        }
        if (!app.isUpdateFor(installedVersionCode(context, app.packageName))) {
            throw new SecurityException("Installed version is already current or newer");
        }
        UpdaterStorage.cleanOnce(context);
        // getExternalFilesDir returns null when app-specific external storage is unavailable, in
        // which case an updates folder under the cache directory is used instead.
        File dir = context.getExternalFilesDir("updates");
        if (dir == null) dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Unable to create update directory");
        // The random UUID gives each attempt its own name, e.g. modifier-42-<uuid>.apk, so
        // repeated downloads of one release never share a file; createNewFile fails rather than
        // reuse an existing one.
        File output = new File(dir, app.id + "-" + app.versionCode + "-"
                + UUID.randomUUID() + ".apk");
        if (!output.createNewFile()) {
            throw new IOException("APK staging file already exists");
        }
        try {
            downloadFile(app.url, output, app.size);
            // Both sides are uppercase hex, because normalizeHash uppercases the manifest value
            // and toHex emits %02X, so a plain equals comparison is enough.
            if (!app.sha256.equals(sha256(output)))
                throw new SecurityException("Downloaded APK SHA-256 does not match manifest");
            verifyApk(context, output, app);
            return output;
        } catch (Exception failure) {
            deleteQuietly(output);
            throw failure;
        }
    }

    /**
     * Reads the archive's metadata without installing it, and requires the package name and
     * versionCode to match the release exactly rather than merely be newer. Only signingInfo's
     * content signers are used: missing signing info or more than one current signer is rejected
     * before the one certificate's SHA-256 is compared with signerSha256.
     */
    @SuppressWarnings("deprecation")
    static void verifyApk(Context context, File apk, UpdateManifest.AppRelease app)
            throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        if (info == null || !app.packageName.equals(info.packageName)) {
            throw new SecurityException("Downloaded APK package does not match manifest");
        }
        if (info.getLongVersionCode() != app.versionCode) {
            throw new SecurityException("Downloaded APK versionCode does not match manifest");
        }
        Signature[] signers = info.signingInfo == null ? null
                : info.signingInfo.getApkContentsSigners();
        if (signers == null || signers.length != 1) {
            throw new SecurityException("Downloaded APK has an unsupported signer set");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String actual = toHex(digest.digest(signers[0].toByteArray()));
        if (!app.signerSha256.equals(actual))
            throw new SecurityException("Downloaded APK signer is not trusted");
    }

    /**
     * A failed delete is only logged, never thrown, so this can run inside a catch block without
     * replacing the exception being rethrown.
     */
    static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete())
            Log.w("TZ-RTG2-UPDATE", "Unable to delete " + file.getAbsolutePath());
    }

    /**
     * The key resource must hold an X.509-encoded RSA public key, otherwise generatePublic throws;
     * a false verify result is turned into SignatureException.
     */
    private static void verifyManifestSignature(Context context, byte[] manifest, byte[] signature)
            throws Exception {
        byte[] encodedKey;
        try (InputStream key = context.getResources().openRawResource(R.raw.ctl_update_public_key)) {
            encodedKey = readLimited(key, MAX_SIGNATURE_BYTES);
        }
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encodedKey));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(manifest);
        if (!verifier.verify(signature))
            throw new SignatureException("Update manifest signature is invalid");
    }

    /**
     * Reads the whole body into memory and throws once it would pass limit; the connection is
     * disconnected whether reading succeeds or fails.
     */
    private static byte[] download(String url, int limit) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return readLimited(in, limit);
        } finally { connection.disconnect(); }
    }

    /**
     * The signed size is enforced twice. A Content-Length that is present and different stops the
     * call before any body is read. The running count is also checked on every chunk, because the
     * header may be absent (-1): with expectedSize 100000, two 65536-byte reads give 131072 and
     * throw before the second chunk is written.
     */
    private static void downloadFile(String url, File output, long expectedSize)
            throws Exception {
        HttpURLConnection connection = open(url);
        long contentLength = connection.getContentLengthLong();
        if (contentLength > 0 && contentLength != expectedSize) {
            connection.disconnect();
            throw new SecurityException("Server payload size differs from signed manifest");
        }
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                written += read;
                if (written > expectedSize || written > UpdateManifest.MAX_PAYLOAD_BYTES)
                    throw new SecurityException("Payload exceeds signed size");
                out.write(buffer, 0, read);
            }
            // Forces the written bytes to storage before the length check, so a completed file is
            // on disk when the caller hashes it.
            out.getFD().sync();
            // Catches a stream that ends early, e.g. 900 of 1000 bytes, which the per-chunk
            // upper-bound check cannot see.
            if (written != expectedSize) {
                output.delete();
                throw new SecurityException("Payload download is incomplete");
            }
        } catch (Exception failure) {
            output.delete();
            throw failure;
        } finally { connection.disconnect(); }
    }

    /**
     * Returns an already connected connection with status 200; on any other status it disconnects
     * and throws. Redirects are not followed, so a 3xx reply fails here instead of leading to
     * another host.
     */
    private static HttpURLConnection open(String value) throws Exception {
        URL url = new URL(value);
        // getPort is -1 only when the URL has no explicit port, so even an explicit :443 is
        // refused.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"updates.example".equalsIgnoreCase(url.getHost())
                || url.getUserInfo() != null || url.getPort() != -1) {
            throw new SecurityException("Untrusted update address");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "Example-Home-Updater/1");
        connection.connect();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("Update server returned HTTP " + code);
        }
        return connection;
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without being loaded into
     * memory; the result is 64 uppercase hex characters.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /**
     * The bound is checked before each chunk is kept, so the result never passes limit: with limit
     * 8192, two full 4096-byte reads reach exactly 8192 and are kept, and any further byte throws.
     */
    private static byte[] readLimited(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (output.size() + read > limit)
                throw new SecurityException("Update server response is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Masking with 0xFF keeps negative bytes to two digits, e.g. (byte) -1 prints as FF rather
     * than a sign-extended value.
     */
    static String toHex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) output.append(String.format(Locale.US, "%02X", value & 0xFF));
        return output.toString();
    }
}
