/*
 * Checks PurchaseReceipt.verify against receipts this test signs itself with fresh 2048-bit RSA
 * keys. A receipt is JSON with a Base64 payload and a Base64 SHA256withRSA signature over the
 * payload bytes. The payload is itself JSON holding mac, nonce and status. verify must return the
 * status only when the signing key, MAC and nonce all match, and throw SecurityException
 * otherwise.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchaseReceiptTest {
    /**
     * NONCE is 64 hex characters. Each refused case below changes exactly one of MAC, nonce or
     * signing key.
     */
    private static final String MAC = "0011223344AA", NONCE = "ab".repeat(32);

    @Test public void receiptIsRefusedUnlessServerSignedForThisMacAndNonce() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair(), other = generator.generateKeyPair();

        assertEquals("purchase_required", PurchaseReceipt.verify(
                receipt(server.getPrivate(), MAC, NONCE), server.getPublic(), MAC, NONCE).status);
        // Signed with the other key pair, so the signature must fail against the server's public
        // key.
        refused(receipt(other.getPrivate(), MAC, NONCE), server);
        refused(receipt(server.getPrivate(), "0011223344BB", NONCE), server);
        refused(receipt(server.getPrivate(), MAC, "cd".repeat(32)), server);
    }

    /**
     * Fails the test if verify returns normally. Only SecurityException counts as a refusal; any
     * other exception propagates and also fails the test.
     */
    private static void refused(String receipt, KeyPair server) {
        try {
            PurchaseReceipt.verify(receipt, server.getPublic(), MAC, NONCE);
            fail("accepted " + receipt);
        } catch (SecurityException expected) {
        }
    }

    /**
     * Signs the exact UTF-8 bytes that are then Base64 encoded, so the signature holds over the
     * decoded payload bytes as they are.
     */
    private static String receipt(PrivateKey key, String mac, String nonce) throws Exception {
        byte[] payload = new JSONObject().put("mac", mac).put("nonce", nonce)
                .put("status", "purchase_required").toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }
}
