/*
 * Checks a manifest's bytes against a detached SHA256withRSA signature, using an X.509 DER-encoded
 * RSA public key; it returns normally on a match and throws on a mismatch or an unusable key.
 */
package info.syvolix.g2modifier;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

/** Verifies the detached SHA256withRSA signature for an update manifest. */
final class ManifestSignature {
    private ManifestSignature() {}

    static void verify(byte[] publicDerKey, byte[] manifest, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicDerKey)));
        verifier.update(manifest);
        if (!verifier.verify(signature)) {
            throw new SignatureException("Update manifest signature is invalid");
        }
    }
}
