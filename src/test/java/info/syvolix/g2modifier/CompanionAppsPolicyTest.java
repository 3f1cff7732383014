package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompanionAppsPolicyTest {
    @Test public void labelIsOneLineOfAtMost64Characters() {
        assertEquals("Example TV", CompanionAppsPolicy.label(" Example\n\tTV\u0000 "));
        String long64 = "x".repeat(64);
        assertEquals(long64, CompanionAppsPolicy.label(long64));
        // The cut counts code points, so a surrogate pair at the edge stays whole.
        String emoji = "\uD83D\uDCFA".repeat(70);
        assertEquals("\uD83D\uDCFA".repeat(63) + "…", CompanionAppsPolicy.label(emoji));
    }
}
