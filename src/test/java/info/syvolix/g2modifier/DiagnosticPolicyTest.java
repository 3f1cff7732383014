package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class DiagnosticPolicyTest {
    @Test public void redactionKeepsTimesVersionsAndEventNames() {
        for (String kept : new String[] {"2024-05-01T12:00:00.123Z runtime_exchange_recovery_required 3600000ms",
                "1.4.2 (10402)", "14 / SDK 34", "QP1A.191105.004", "RT-G2 Next", "ethernet"}) {
            assertEquals(kept, DiagnosticPolicy.redact(kept));
        }
        assertEquals("[ip] [id] [token]", DiagnosticPolicy.redact(
                "fe80::1c2:3ff:fe45:6789 9774d56d682e549c 3f786850e387550fdab836ed7e6dc881de23001b3f786850e387550fdab836ed"));
    }

    @Test public void licensingMacIsUnavailableWhenTheBoxCannotBeIdentified() {
        assertEquals("unavailable", DiagnosticPolicy.licensingMac(command -> { throw new IOException("closed"); }));
    }
}
