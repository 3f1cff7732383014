/*
 * Holds the companion's TLS identity: an elliptic-curve private key and a self-signed X.509
 * certificate. It converts that pair to and from a compact byte form for storage. generate
 * assembles the certificate by hand from DER pieces, signs it with the new key and parses it back.
 * decode rebuilds the pair from stored bytes. Both finish with validate, which signs and verifies
 * a random challenge, so neither returns a key that does not match its certificate.
 */
package info.syvolix.g2modifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

final class CompanionTlsMaterial {
    final PrivateKey key;
    final X509Certificate cert;

    CompanionTlsMaterial(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    /**
     * Uses a fresh 32-byte random challenge each call. Signing with the private key and verifying
     * with the certificate's public key proves the two belong together.
     */
    void validate() throws GeneralSecurityException {
        if (key == null || cert == null) {
            throw new InvalidKeyException("Missing Companion identity");
        }
        Signature signature = Signature.getInstance("");
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        signature.initSign(key);
        signature.update(challenge);
        byte[] signed = signature.sign();
        signature.initVerify(cert.getPublicKey());
        signature.update(challenge);
        if (!signature.verify(signed)) {
            throw new InvalidKeyException("Companion key does not match certificate");
        }
    }

    static CompanionTlsMaterial generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("");
        generator.initialize(new ECGenParameterSpec(""));
        KeyPair pair = generator.generateKeyPair();
        byte[] emptySequence = der(0x30);
        byte[] name = new X500Principal("CN=SYVOLIX Home Companion").getEncoded();
        byte[] validity = der(0x30, der(0x18, "".getBytes(StandardCharsets.US_ASCII)),
                der(0x18, "".getBytes(StandardCharsets.US_ASCII)));
        // Explicit [0] version field holding 2, which is the X.509 v3 encoding.
        byte[] version = der(0xa0, der(0x02, new byte[] {2}));
        // A random 128-bit value plus one, so the serial is never zero. toByteArray keeps a
        // leading sign byte when needed, so the INTEGER stays positive.
        byte[] serial = der(0x02, new BigInteger(128, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        // Issuer and subject are the same name, which makes the certificate self-issued. The
        // subject key is the public key's own encoded form.
        byte[] tbs = der(0x30, version, serial, emptySequence, name, validity, name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        // BIT STRING content starts with a zero byte, the count of unused bits, followed by the
        // signature.
        byte[] certificate = der(0x30, tbs, emptySequence, der(0x03, new byte[] {0}, signer.sign()));
        CertificateFactory factory = CertificateFactory.getInstance("");
        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));
        // The parsed certificate is checked against the new public key before it is wrapped.
        cert.verify(pair.getPublic());
        CompanionTlsMaterial material = new CompanionTlsMaterial(pair.getPrivate(), cert);
        material.validate();
        return material;
    }

    byte[] encode() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        // Format marker written first; decode rejects any blob that does not start with it.
        data.writeInt(0x54435A31);
        write(data, key.getEncoded());
        write(data, cert.getEncoded());
        return output.toByteArray();
    }

    static CompanionTlsMaterial decode(byte[] bytes)
            throws IOException, GeneralSecurityException {
        // The overall size is capped before any parsing, so oversized input is rejected without
        // reading it.
        if (bytes.length > 32 * 1024) throw new IOException("Oversized Companion identity");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        if (data.readInt() != 0x54435A31) throw new IOException("Invalid Companion identity version");
        // Key then certificate, the same order encode writes them.
        PrivateKey key = KeyFactory.getInstance("").generatePrivate(new PKCS8EncodedKeySpec(read(data)));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("")
                .generateCertificate(new ByteArrayInputStream(read(data)));
        // Rejects bytes left over after the certificate, so only an exact encode output is
        // accepted.
        if (data.available() != 0) throw new IOException("Trailing Companion identity data");
        // Checks the certificate's self-signature, then validate ties the stored key to it.
        cert.verify(cert.getPublicKey());
        CompanionTlsMaterial material = new CompanionTlsMaterial(key, cert);
        material.validate();
        return material;
    }

    private static void write(DataOutputStream output, byte[] bytes) throws IOException {
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static byte[] read(DataInputStream input) throws IOException {
        int length = input.readInt();
        // Each field must be 1 to 16384 bytes. A zero, negative or oversized length fails before
        // any array is allocated.
        if (length < 1 || length > 16 * 1024) throw new IOException("Invalid Companion identity length");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    // Encodes one DER tag-length-value element; lengths up to 65535 bytes.
    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part);
        int length = content.size();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        // Short form below 128. For example, 200 bytes encode as 0x81 0xC8 and 300 bytes as 0x82
        // 0x01 0x2C. write(int) keeps only the low 8 bits, so the final write(length) emits the
        // low byte.
        if (length < 128) output.write(length);
        else if (length < 256) { output.write(0x81); output.write(length); }
        else { output.write(0x82); output.write(length >> 8); output.write(length); }
        content.writeTo(output);
        return output.toByteArray();
    }
}
