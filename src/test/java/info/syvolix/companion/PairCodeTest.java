/*
 * Tests the one-time pairing window: a Window bound to a certificate fingerprint hands out
 * Attempts at given clock times, a Client built from the code, fingerprint, salt and b sends its a
 * and proof to finish, and the evidence finish returns is checked by the client.
 */
package info.syvolix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.concurrent.Callable;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.junit.Test;

public class PairCodeTest {
    /**
     * Sixty-four lowercase hex characters; the tests below show that uppercase or short
     * fingerprints are refused.
     */
    private static final String FP = "0f".repeat(32);

    /**
     * Passes only on exactly the given class, so a subclass fails; fail's AssertionError is an
     * Error, so the catch lets it through.
     */
    private static void refused(Class<? extends Exception> type, Callable<?> call) {
        try { call.call(); fail("accepted"); } catch (Exception e) { assertEquals(type, e.getClass()); }
    }

    /**
     * The next code, wrapping at a billion and padded to nine digits: "999999999" gives
     * "000000000".
     */
    private static String wrong(String code) {
        return String.format("%09d", (Integer.parseInt(code) + 1) % 1_000_000_000);
    }

    @Test public void rightCodePairsOnceWrongCodeKeepsWindowOpen() throws Exception {
        PairCode.Window window = new PairCode.Window(FP, 0);
        assertTrue(window.code.matches("[0-9]{9}"));
        PairCode.Attempt bad = window.begin(1);
        PairCode.Client guess = new PairCode.Client(wrong(window.code), FP, bad.salt, bad.b);
        // The first finish rejects the proof, and any later finish of that attempt is refused as
        // used, yet the window stays open.
        refused(IllegalArgumentException.class, () -> bad.finish(guess.a, guess.proof, 2));
        refused(IllegalStateException.class, () -> bad.finish(guess.a, guess.proof, 2));
        assertTrue(window.available(3));

        // The right code bound to another certificate does not pair either.
        PairCode.Attempt relayed = window.begin(4);
        PairCode.Client other = new PairCode.Client(window.code, "1f".repeat(32), relayed.salt, relayed.b);
        refused(IllegalArgumentException.class, () -> relayed.finish(other.a, other.proof, 4));

        PairCode.Attempt attempt = window.begin(4);
        PairCode.Client client = new PairCode.Client(window.code, FP, attempt.salt, attempt.b);
        String evidence = attempt.finish(client.a, client.proof, 5);
        assertTrue(client.verified(evidence));
        assertFalse(window.available(6));
        refused(IllegalStateException.class, () -> window.begin(6));
    }

    @Test public void windowLimitsAttemptsTimeAndInput() throws Exception {
        PairCode.Window window = new PairCode.Window(FP, 1000);
        // Five begins use up the window even though none finishes.
        for (int i = 0; i < 5; i++) window.begin(1000);
        refused(IllegalStateException.class, () -> window.begin(1000));

        PairCode.Window late = new PairCode.Window(FP, 0);
        // Begun one millisecond before TTL_MS, finishing at TTL_MS is too late, so the lifetime
        // counts from the window's creation time.
        PairCode.Attempt attempt = late.begin(PairCode.TTL_MS - 1);
        PairCode.Client client = new PairCode.Client(late.code, FP, attempt.salt, attempt.b);
        refused(IllegalStateException.class, () -> attempt.finish(client.a, client.proof, PairCode.TTL_MS));
        assertFalse(late.available(PairCode.TTL_MS));
        late.close();
        assertFalse(late.available(1));

        PairCode.Window open = new PairCode.Window(FP, 0);
        PairCode.Attempt a = open.begin(0);
        // The group's modulus in hex, so a value of a equal to N is rejected, just as zero is.
        String n = SRP6StandardGroups.rfc5054_2048.getN().toString(16);
        refused(IllegalArgumentException.class, () -> a.finish("0", "1", 1));
        refused(IllegalArgumentException.class, () -> open.begin(0).finish(n, "1", 1));
        refused(IllegalArgumentException.class, () -> open.begin(0).finish(BigInteger.TEN.toString(16), "1".repeat(65), 1));
        // The client takes b only as lowercase hex and codes only as nine digits.
        refused(IllegalArgumentException.class, () -> new PairCode.Client(open.code, FP, a.salt, a.b.toUpperCase()));
        refused(IllegalArgumentException.class, () -> new PairCode.Client("12345678", FP, a.salt, a.b));
        refused(IllegalArgumentException.class, () -> new PairCode.Client(open.code, FP.toUpperCase(), a.salt, a.b));
        refused(IllegalArgumentException.class, () -> PairCode.salt(a.salt.substring(2)));
        refused(IllegalArgumentException.class, () -> new PairCode.Window("0f", 0));
        assertTrue(open.available(1));
    }
}
