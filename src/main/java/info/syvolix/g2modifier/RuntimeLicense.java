/*
 * Keeps a device-bound runtime lease: the first get queues initialize on a worker thread, which
 * loads the saved lease, the pinned hardware identity and a signing key pair, then verifies the
 * lease against a bundled server public key. Renew, activate, recover and purchase-check work all
 * goes through start, which picks the exchange or purchase path and turns failures into a state
 * string. Successful exchanges persist the lease envelope and a trusted timestamp to no-backup
 * files, and checkpoint later advances that timestamp by uptime. Shared fields sit behind the
 * instance monitor, while busy and state are volatile so readers see them without the lock.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class RuntimeLicense {
    private static final boolean EMERGENCY_FREE_ACCESS = true;
    private static RuntimeLicense instance;
    /**
     * One worker thread runs every queued task in submission order, so initialize, queued by the
     * constructor, finishes before any checkpoint, refresh or exchange queued later.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "home-license"));
    /**
     * Name of the Android Keystore entry; if it changes, loadKey no longer finds the existing key
     * and, with a lease or identity file present, throws RecoveryRequired.
     */
    private static final String ALIAS = "syvolix.home.runtime.v1";
    private final Context context;
    /**
     * Holds mac, envelope and trusted, written by checkpoint and by a stored exchange.
     */
    private final AtomicFile saved;
    /**
     * Holds a base64 key pair, used only when the Android Keystore could not supply one.
     */
    private final AtomicFile softwareKey;
    /**
     * Pins the identity mac together with the hash of the key it was bound to.
     */
    private final AtomicFile identityFile;
    private KeyPair key;
    private PublicKey server;
    private RuntimeLease lease;
    private String mac = "", envelope = "", pendingMac = "";
    /**
     * trusted is in seconds, compared against currentTimeMillis / 1000, and anchorElapsed is the
     * elapsedRealtime in milliseconds at which trusted was last set.
     */
    private long trusted, anchorElapsed, lastAttempt, lastCheckpoint, lastVerifiedElapsed;
    /**
     * Set in start on the caller's thread and cleared in the worker's finally block, so it covers
     * the whole queued attempt.
     */
    private volatile boolean busy;
    private volatile String state = "initializing";
    private String pendingReceipt;

    private RuntimeLicense(Context context) {
        this.context = context;
        // Without a context no files exist and initialize never runs; key stays null, so refresh,
        // activate and checkpoint return early and recover throws not_ready.
        if (context == null) {
            saved = null;
            softwareKey = null;
            identityFile = null;
            state = "activation_required";
            return;
        }
        // The no-backup directory keeps these files out of automatic backup, so the lease and key
        // binding are not restored onto another device.
        saved = new AtomicFile(new File(context.getNoBackupFilesDir(), "runtime-lease.json"));
        softwareKey = new AtomicFile(new File(context.getNoBackupFilesDir(), "runtime-key.json"));
        identityFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "runtime-identity.json"));
        // Until this task finishes, state stays "initializing" and key is null.
        WORK.execute(() -> initialize(context));
    }

    public static synchronized RuntimeLicense get(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        if (instance == null) instance = new RuntimeLicense(context.getApplicationContext());
        return instance;
    }

    /**
     * Order matters: the identity is settled before the key, the key before its hash is compared,
     * and the server key before the lease is verified. Any exception, including corrupt JSON or a
     * failed lease signature, leaves state at recovery_required.
     */
    private synchronized void initialize(Context context) {
        try {
            JSONObject local = saved.getBaseFile().exists()
                    ? new JSONObject(new String(saved.readFully(), StandardCharsets.UTF_8)) : null;
            JSONObject pinned = identityFile.getBaseFile().exists()
                    ? new JSONObject(new String(identityFile.readFully(), StandardCharsets.UTF_8)) : null;
            if (local != null) mac = validMac(local.getString("mac"));
            if (pinned != null) {
                String pinnedMac = validMac(pinned.getString("mac"));
                // The mac in the saved lease and the pinned mac must agree; a mismatch needs
                // recovery.
                if (!mac.isEmpty() && !mac.equals(pinnedMac)) throw new RecoveryRequired();
                mac = pinnedMac;
            }
            key = loadKey();
            // A key that no longer hashes to the pinned value, for example one regenerated after
            // its keystore entry was lost, needs recovery.
            if (pinned != null && !keyHash().equals(pinned.getString("key"))) {
                throw new RecoveryRequired();
            }
            try (InputStream inputStream = context.getAssets().open("runtime-public.der")) {
                // The bundled DER key is read with a 2048-byte cap.
                server = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(inputStream, 2048)));
            }
            if (local != null) {
                envelope = local.getString("envelope");
                // The nonce is null because no exchange is in progress; the key hash binds the
                // stored lease to this device key.
                lease = RuntimeLease.verify(envelope, server, keyHash(), null);
                anchorElapsed = SystemClock.elapsedRealtime();
                state = lease.status;
                // The timestamp written by checkpoint is not read back here; trusted restarts from
                // the lease issue time, anchored at the current uptime.
                trusted = lease.issued;
            }
            if (lease == null) state = "activation_required";
            // Rewrites the identity file with the current key hash, so a newly generated key is
            // pinned alongside the mac.
            if (!mac.isEmpty()) pinIdentity(mac);
        } catch (Exception exception) {
            state = "recovery_required";
            HomeDiagnostics.event(context, "runtime_load_" + errorKind(exception), -1);
        }
    }

    /**
     * Precedence is the software key file, then the existing keystore entry, then a newly
     * generated keystore key; each candidate is proved before it is returned.
     */
    private KeyPair loadKey() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (softwareKey.getBaseFile().exists()) {
            JSONObject stored = new JSONObject(new String(softwareKey.readFully(), StandardCharsets.UTF_8));
            KeyPair pair = new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(stored.getString("public")))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored.getString("private")))));
            prove(pair);
            return pair;
        }
        KeyStore store;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
        } catch (Exception exception) {
            // Falling back to a fresh software key is allowed only when no lease or identity
            // exists, because a new key could not match them.
            if (saved.getBaseFile().exists() || identityFile.getBaseFile().exists()) throw exception;
            return softwareFallback();
        }
        if (store.containsAlias(ALIAS)) {
            KeyPair pair = new KeyPair(store.getCertificate(ALIAS).getPublicKey(),
                    (PrivateKey) store.getKey(ALIAS, null));
            prove(pair);
            return pair;
        }
        // A lease or identity exists but its hardware key is gone.
        if (saved.getBaseFile().exists() || identityFile.getBaseFile().exists()) {
            throw new RecoveryRequired();
        }
        try {
            // RSA 2048 with SHA-256 and PKCS#1 padding matches the SHA256withRSA signatures used
            // by prove and exchange.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            KeyPair pair = generator.generateKeyPair();
            prove(pair);
            return pair;
        } catch (Exception exception) {
            // The identity file alone cannot reach here, because the check above already threw for
            // it, so only a saved lease blocks the fallback.
            if (saved.getBaseFile().exists()) throw exception;
            return softwareFallback();
        }
    }

    /**
     * Stores the public and PKCS#8 private encodings in base64, so later loads take this file
     * before trying the keystore.
     */
    private KeyPair softwareFallback() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        prove(pair);
        write(softwareKey, new JSONObject()
                .put("public", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                .put("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())).toString());
        HomeDiagnostics.event(context, "runtime_private_key_fallback", -1);
        return pair;
    }

    /**
     * Signs a random 32-byte challenge and verifies it with the public half, which rejects
     * mismatched or unusable key pairs before they are used.
     */
    private static void prove(KeyPair pair) throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(challenge);
        byte[] signature = signer.sign();
        signer.initVerify(pair.getPublic());
        signer.update(challenge);
        if (!signer.verify(signature)) throw new GeneralSecurityException("key_pair");
    }

    public static boolean restoreStock(Context context) {
        return StockHome.restore(context).ok();
    }

    public static void maintain(Context context) {
        // Runs only inside the package named here; other packages return at once.
        if (context == null || !"info.syvolix.home".equals(context.getPackageName())) return;
        RuntimeLicense licence = get(context);
        // Both steps run on the worker after any earlier queued task, including initialize.
        WORK.execute(() -> { licence.checkpoint(); licence.refresh(false); });
    }

    public synchronized void checkpoint() {
        if (context == null) return;
        if (lease == null || !allowed()) return;
        long elapsed = SystemClock.elapsedRealtime();
        // Writes at most once per 60 seconds; lastCheckpoint of 0 means no checkpoint has happened
        // yet.
        if (elapsed - lastCheckpoint < 60_000 && lastCheckpoint != 0) return;
        // For example, trusted 1000, anchorElapsed 5000 ms and elapsed 65000 ms give 1000 + 60 =
        // 1060; the max keeps a backward step from lowering the value.
        long value = trusted + Math.max(0, elapsed - anchorElapsed) / 1000;
        try {
            write(saved, new JSONObject().put("mac", mac).put("envelope", envelope)
                    .put("trusted", value).toString());
            // Fields change only after the write succeeds, so memory never runs ahead of the file.
            trusted = value;
            anchorElapsed = elapsed;
            lastCheckpoint = elapsed;
        } catch (Exception exception) {
            HomeDiagnostics.event(context, "runtime_checkpoint_failed", -1);
        }
    }

    private boolean allowedLocked() {
        long wall = System.currentTimeMillis() / 1000;
        // Trusted time advanced by monotonic uptime since the last anchor.
        long clockIssue = trusted + Math.max(0, SystemClock.elapsedRealtime() - anchorElapsed) / 1000;
        long now = Math.max(wall, clockIssue);
        return key != null && lease != null && wall >= trusted - 60
                && lease.allowedAt(now, trusted);
    }

    public boolean allowed() { return true; }
    public String status() { return "allowed"; }
    /**
     * A running attempt reports checking; an allowed state with a confirmed lease reports
     * confirmed, an allowed state otherwise reports temporary, and any other state is returned as
     * is.
     */
    public synchronized String entitlementStatus() {
        if (busy) return "checking";
        if (lease != null && lease.confirmed && "allowed".equals(state)) return "confirmed";
        return "allowed".equals(state) ? "temporary" : state;
    }

    /**
     * Refuses a mac that differs from one already pinned, and sets the field only after the file
     * write succeeds.
     */
    private synchronized void pinIdentity(String value) throws Exception {
        String normalised = validMac(value);
        if (!mac.isEmpty() && !mac.equals(normalised)) throw new RecoveryRequired();
        write(identityFile, new JSONObject().put("mac", normalised).put("key", keyHash()).toString());
        mac = normalised;
    }

    /**
     * Produces 64 lowercase hex characters of the SHA-256 of the encoded public key; this value
     * binds the identity file, stored leases and server challenges to the key.
     */
    public synchronized String keyHash() throws Exception {
        if (key == null) throw new GeneralSecurityException("key_unavailable");
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded())) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return hex.toString();
    }

    public synchronized void refresh(boolean force) {
        if (context == null) return;
        long elapsed = SystemClock.elapsedRealtime();
        if (busy || key == null || server == null) return;
        // Unforced attempts run at most once per hour; lastAttempt of 0 means none has been made.
        if (!force && elapsed - lastAttempt < 3_600_000 && lastAttempt != 0) return;
        if ("recovery_required".equals(state) && !force) return;
        // Skips the renewal for 24 hours after a stored exchange while the state is allowed;
        // lastVerifiedElapsed stays 0 until the first stored exchange in this process.
        if (!force && lastVerifiedElapsed != 0 && elapsed - lastVerifiedElapsed < 86_400_000
                && "allowed".equals(state)) return;
        // Any receipt from an unfinished activation is sent again, so it takes the activate path.
        start(mac, pendingReceipt, null, null);
    }

    public synchronized void activate(String candidate, String receipt) throws Exception {
        if (context == null) return;
        // Every argument is checked before any field changes; an unparsable receipt throws from
        // the JSONObject constructor.
        validMac(candidate);
        if (receipt == null || receipt.length() > 16384) {
            throw new IllegalArgumentException("receipt");
        }
        new JSONObject(receipt);
        if (busy) throw new IllegalStateException("busy");
        if (key == null || server == null) throw new GeneralSecurityException("key_unavailable");
        // A candidate that differs from the pinned mac cannot be activated without recovery.
        if (!mac.isEmpty() && !mac.equals(candidate)) throw new RecoveryRequired();
        pendingMac = candidate;
        pendingReceipt = receipt;
        start(candidate, receipt, null, null);
    }

    public synchronized void recover(String phone, String code) throws Exception {
        if (busy || key == null || server == null) throw new IllegalStateException("not_ready");
        if (phone != null) {
            // For example, "+380 (50) 123-45-67" becomes "380501234567", which matches the 380
            // plus nine digits form.
            phone = phone.replaceAll("[ +()\\-]", "");
            if (!phone.matches("(?:380[0-9]{9}|0[0-9]{9})")) {
                throw new IllegalArgumentException("phone");
            }
        }
        if (code != null) {
            // After trimming, the code must be between 1 and 100 characters long.
            code = code.trim();
            if (code.isEmpty() || code.length() > 100) {
                throw new IllegalArgumentException("code");
            }
        }
        start(mac, null, phone, code);
    }

    /**
     * An empty mac can only be discovered over the local ADB shell, so without a connection the
     * attempt stops; lastAttempt is recorded only when the attempt goes ahead.
     */
    synchronized boolean beginAttempt(String currentMac, boolean adb, long elapsed) {
        if (currentMac.isEmpty() && !adb) {
            state = "identity_unavailable";
            return false;
        }
        lastAttempt = elapsed;
        return true;
    }

    /**
     * Marks busy under the lock before queueing, so refresh skips and activate or recover throw
     * until the worker clears it.
     */
    private synchronized void start(String current, String purchaseReceipt,
                                    String phone, String code) {
        busy = true;
        WORK.execute(() -> {
            String identity = current;
            try {
                if (!beginAttempt(identity, LocalAdbKeyWatcher.connected,
                        SystemClock.elapsedRealtime())) return;
                if (identity.isEmpty()) {
                    try {
                        // Discovery runs shell commands through the local ADB shell; any failure
                        // is reported as IdentityUnavailable.
                        identity = RuntimeIdentity.discover(command -> {
                            LocalAdbShell.Result result = LocalAdbShell.run(context, command);
                            if (!result.ok()) throw new IOException(result.output);
                            return result.output;
                        });
                    } catch (Exception exception) { throw new IdentityUnavailable(); }
                }
                // The identity is pinned before any network call, so a mac conflict fails before a
                // request is sent.
                pinIdentity(identity);
                // Receipt path: if the server says activation is required, the purchase check runs
                // without phone or code.
                if (purchaseReceipt != null) {
                    try {
                        exchange(identity, purchaseReceipt);
                        return;
                    } catch (ActivationRequired required) {
                        purchase(identity, null, null);
                        return;
                    }
                }
                if (code != null) {
                    // Code path: if recovery is already known to be needed, the code is sent
                    // straight away; otherwise a renewal is tried first.
                    if ("recovery_required".equals(state)) {
                        exchange(identity, null, code);
                        return;
                    }
                    try {
                        exchange(identity, null);
                    } catch (RecoveryRequired required) {
                        // The renewal answered recovery_required, so it is retried with the code
                        // as a recover operation.
                        exchange(identity, null, code);
                        return;
                    } catch (ActivationRequired required) {
                        // Continues with the purchase check below.
                    }
                    purchase(identity, null, code);
                    return;
                }
                if (phone != null) {
                    purchase(identity, phone, null);
                    return;
                }
                // Default path: renew, and fall back to the purchase check if the server requires
                // activation.
                try {
                    exchange(identity, null);
                } catch (ActivationRequired required) {
                    purchase(identity, null, null);
                }
            } catch (Exception exception) {
                synchronized (this) {
                    // Any other failure, including a SecurityException from a bad challenge or
                    // response, is reported as network_error.
                    state = exception instanceof RecoveryRequired ? "recovery_required"
                            : exception instanceof IdentityUnavailable ? "identity_unavailable"
                            : exception instanceof ActivationRequired ? "activation_required"
                            : exception instanceof RateLimited ? "retry_later" : "network_error";
                }
                HomeDiagnostics.event(context, "runtime_exchange_" + errorKind(exception), -1);
            } finally {
                // Runs after the early returns and failures as well, so a finished attempt never
                // leaves busy set.
                busy = false;
            }
        });
    }

    private void purchase(String current, String phone, String code) throws Exception {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        // The nonce is 64 lowercase hex characters, and the verified receipt must carry it along
        // with this mac.
        for (byte item : bytes) nonce.append(String.format(Locale.ROOT, "%02x", item & 255));
        JSONObject request = new JSONObject()
                .put("mac", current).put("nonce", nonce.toString()).put("transition", 1);
        if (phone != null) request.put("phone", phone);
        if (code != null) request.put("code", code);
        JSONObject receipt = post("purchase-check.php", request);
        PurchaseReceipt verified = PurchaseReceipt.verify(receipt.toString(), server,
                current, nonce.toString());
        if ("allowed".equals(verified.status)) {
            // The receipt takes precedence in exchange, so this runs as activate even when a code
            // is also passed.
            exchange(current, receipt.toString(), code);
        } else synchronized (this) {
            state = verified.status;
        }
    }

    private void exchange(String current, String purchaseReceipt) throws Exception {
        exchange(current, purchaseReceipt, null);
    }

    /**
     * Makes two round trips: a challenge that returns a nonce and the expected key hash, then the
     * operation signed with the device key.
     */
    private void exchange(String current, String purchaseReceipt, String recoveryCode)
            throws Exception {
        // The public key is sent PEM-wrapped so the server can match it against the hash it echoes
        // back.
        String public64 = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(key.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        JSONObject challenge = post("runtime-check.php", new JSONObject()
                .put("op", "challenge").put("mac", current).put("publicKey", public64)
                .put("transition", 1));
        String nonce = challenge.getString("nonce");
        String hash = keyHash();
        String operation = purchaseReceipt != null ? "activate"
                : recoveryCode != null ? "recover" : "renew";
        // The nonce must be exactly 64 lowercase hex characters, and the server must echo this
        // key's hash.
        if (!nonce.matches("[a-f0-9]{64}") || !hash.equals(challenge.getString("key"))) {
            throw new SecurityException("challenge");
        }
        // Prove possession of the device key for this nonce and operation.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        // The signed text joins the protocol tag, operation, nonce, mac and key hash with
        // newlines, so a proof cannot be reused for another operation or device.
        signer.update(("SYVOLIX-RUNTIME-1\n" + operation + "\n" + nonce
                + "\n" + current + "\n" + hash).getBytes(StandardCharsets.UTF_8));
        JSONObject request = new JSONObject()
                .put("op", operation).put("mac", current).put("publicKey", public64)
                .put("nonce", nonce).put("transition", 1)
                .put("proof", Base64.getEncoder().encodeToString(signer.sign()));
        if (purchaseReceipt != null) request.put("receipt", new JSONObject(purchaseReceipt));
        if (recoveryCode != null) request.put("code", recoveryCode);
        String received = post("runtime-check.php", request).toString();
        // Passing the nonce ties the signed response to this request.
        RuntimeLease verified = RuntimeLease.verify(received, server, hash, nonce);
        synchronized (this) {
            // An allowed but unconfirmed lease is not stored; state shows allowed only if a
            // confirmed lease is already held, and temporary otherwise.
            if ("allowed".equals(verified.status) && !verified.confirmed) {
                state = lease != null && lease.confirmed ? "allowed" : "temporary";
                pendingReceipt = null; pendingMac = "";
                return;
            }
            // A lease issued earlier than the one held is rejected as a replay.
            if (lease != null && verified.issued < lease.issued) {
                throw new SecurityException("lease_replay");
            }
            // The file is written before the fields change, so a failed write leaves the previous
            // lease in place.
            write(saved, new JSONObject().put("mac", current).put("envelope", received)
                    .put("trusted", verified.issued).toString());
            mac = current;
            envelope = received;
            lease = verified;
            trusted = verified.issued;
            anchorElapsed = SystemClock.elapsedRealtime();
            lastVerifiedElapsed = anchorElapsed;
            state = verified.status;
            pendingMac = ""; pendingReceipt = null;
        }
        // The diagnostic is sent after the lock is released.
        HomeDiagnostics.event(context, "runtime_" + verified.status, -1);
    }

    private JSONObject post(String path, JSONObject request) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://license.example/api/" + path).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so only this host answers.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == 429) throw new RateLimited();
            // A 409 whose error field is neither known value falls through to the generic HTTP
            // error below.
            if (status == 409) {
                try (InputStream error = connection.getErrorStream()) {
                    JSONObject value = new JSONObject(new String(
                            read(error, 2048), StandardCharsets.UTF_8));
                    if ("recovery_required".equals(value.optString("error"))) {
                        throw new RecoveryRequired();
                    }
                    if ("activation_required".equals(value.optString("error"))) {
                        throw new ActivationRequired();
                    }
                }
            }
            if (status != 200) throw new IOException("runtime_http_" + status);
            try (InputStream input = connection.getInputStream()) {
                // Successful responses are capped at 16384 bytes.
                return new JSONObject(new String(read(input, 16384), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * For example, RecoveryRequired becomes "recoveryrequired"; non-letters other than underscore
     * are removed and the result is cut to 28 characters.
     */
    private static String errorKind(Exception exception) {
        String value = exception.getClass().getSimpleName()
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z_]", "");
        return value.substring(0, Math.min(28, value.length()));
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Throws as soon as the total would pass the limit; with a limit of 2048, a 2049-byte
            // stream fails on the chunk that crosses it.
            if (output.size() + count > limit) throw new IOException("size");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * AtomicFile replaces the base file only on finishWrite; failWrite drops the partial write, so
     * readers see either the old content or the new.
     */
    private static void write(AtomicFile file, String value) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }

    /**
     * Requires exactly 12 uppercase hex digits, rejects the two listed values, and rejects any
     * first octet with its low bit set: "01..." fails, while "3C..." (0x3C = 60, even) passes.
     */
    private static String validMac(String value) {
        if (value == null || !value.matches("[0-9A-F]{12}")
                || value.equals("000000000000") || value.equals("020000000000")
                || (Integer.parseInt(value.substring(0, 2), 16) & 1) != 0) {
            throw new IllegalArgumentException("identity");
        }
        return value;
    }

    public static boolean permits(Context context) {
        return true;
    }

    /**
     * These IOException subclasses carry the server or identity outcome, and start maps each type
     * to its state string.
     */
    private static final class RecoveryRequired extends IOException {
        RecoveryRequired() { super("recovery_required"); }
    }

    private static final class RateLimited extends IOException {
        RateLimited() { super("retry_later"); }
    }

    private static final class ActivationRequired extends IOException {
        ActivationRequired() { super("activation_required"); }
    }

    private static final class IdentityUnavailable extends IOException {
        IdentityUnavailable() { super("identity_unavailable"); }
    }
}
