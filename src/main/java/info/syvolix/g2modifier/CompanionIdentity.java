/*
 * Holds the app's preference store, its pairing token and the TLS identity used by the server.
 * identity resolves the key and certificate once and caches them. It tries a key file in no-backup
 * storage first, then an existing AndroidKeyStore entry, then a newly generated keystore key; only
 * if the keystore fails is a key generated and written to that file. fingerprint hashes the
 * certificate, and serverContext wraps the same material in a key manager. token creates a random
 * pairing token on first use, and revoke replaces it.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Log;

import info.syvolix.companion.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

final class CompanionIdentity {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("home-companion", Context.MODE_PRIVATE);
    }

    /**
     * Names the keystore entry and is also the only alias the server key manager reports.
     */
    static final String ALIAS = "tzh-companion-tls-ec-v2";
    private static CompanionTlsMaterial cached;

    /**
     * On first use, creates an EC P-256 signing key whose self-signed certificate the keystore
     * generates with a fixed subject and serial number 1. Synchronised on the class, like identity
     * and token.
     */
    static synchronized KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests("NONE", "SHA-256", "SHA-384", "SHA-512")
                    .setCertificateSubject(new X500Principal("CN=SYVOLIX Home Companion"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(new Date(0)).setCertificateNotAfter(new Date(4_102_444_800_000L))
                    .build());
            generator.generateKeyPair();
        }
        return store;
    }

    // A key saved in private storage wins; otherwise the AndroidKeyStore key is used, and the
    // private-storage key is only created when the keystore cannot provide one.
    static synchronized CompanionTlsMaterial identity(Context context) throws Exception {
        if (cached != null) return cached;
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "companion-tls-v1.private"));
        // AtomicFile keeps a .bak copy while a write is in progress and readFully recovers from
        // it, so either file means a saved key exists.
        if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
            return cached = CompanionTlsMaterial.decode(file.readFully());
        }
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        // An entry that already has a certificate is reused without regenerating, and validate
        // runs before the value is cached.
        if (ks.getCertificate(ALIAS) != null) {
            CompanionTlsMaterial value = new CompanionTlsMaterial((PrivateKey) ks.getKey(ALIAS, null),
                    (X509Certificate) ks.getCertificate(ALIAS));
            value.validate(); return cached = value;
        }
        try {
            KeyStore store = store();
            CompanionTlsMaterial value = new CompanionTlsMaterial((PrivateKey) store.getKey(ALIAS, null),
                    (X509Certificate) store.getCertificate(ALIAS));
            value.validate(); return cached = value;
        } catch (GeneralSecurityException | ProviderException backendFailure) {
            // Fallback: the key lives in no-backup app storage, readable and writable by the owner only.
            Log.w("HomeCompanion", "System keystore could not create a usable TLS identity; using private app storage", backendFailure);
            CompanionTlsMaterial value = CompanionTlsMaterial.generate();
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                // The mode is set on the open descriptor before the key bytes are written, so the
                // file is owner read/write (octal 0600) whenever it holds key material. On failure
                // the partial write is abandoned and the error rethrown.
                Os.fchmod(output.getFD(), 0600); output.write(value.encode());
                file.finishWrite(output);
            }
            catch (Exception writeFailure) { if (output != null) file.failWrite(output); throw writeFailure; }
            // Reading the file back returns the material exactly as later launches will decode it.
            return cached = CompanionTlsMaterial.decode(file.readFully());
        }
    }

    static String fingerprint(Context context) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The fingerprint is the hex SHA-256 of the certificate's DER encoding.
        return Protocol.hex(digest.digest(identity(context).cert.getEncoded()));
    }

    static synchronized String token(Context context) {
        String token = prefs(context).getString("token", null);
        if (token == null) {
            // 32 random bytes become a 64-character hex token, committed synchronously before it
            // is returned.
            byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
            token = Protocol.hex(random);
            prefs(context).edit().putString("token", token).commit();
        }
        return token;
    }

    /** Replaces the pairing token and stops current access. */
    static void revoke(Context context) {
        // Removing the token and then calling token creates a fresh one at once, so a new token
        // exists before CompanionService.stopAccess ends current access.
        prefs(context).edit().remove("token").commit(); token(context);
        CompanionService.stopAccess(context);
    }

    static SSLContext serverContext(Context context) throws Exception {
        CompanionTlsMaterial material = identity(context);
        PrivateKey key = material.key; X509Certificate cert = material.cert;
        X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; }
            @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
                // Only the "EC" key type is given the alias, since the identity key is EC; any
                // other type gets null.
                return type.equals("EC") ? ALIAS : null;
            }
            @Override public String[] getServerAliases(String type, Principal[] issuers) { return new String[]{ALIAS}; }
            // Whatever alias is asked for, the chain is the single self-signed certificate and the
            // key is the cached private key.
            @Override public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[]{cert}; }
            @Override public PrivateKey getPrivateKey(String alias) { return key; }
        };
        SSLContext result = SSLContext.getInstance("TLSv1.2");
        // A null trust manager array selects the platform defaults. The client-side alias methods
        // return null, so this context only presents a server identity.
        result.init(new KeyManager[]{keyManager}, null, new SecureRandom());
        return result;
    }
}
