/*
 * Plain JUnit checks of WallpaperRotation with no Android runtime. The stored form
 * "theme|file|minutes|start" must encode back unchanged and expose its fields. Malformed strings
 * must parse to null. slot, nextDelay and index must follow the interval arithmetic worked below.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WallpaperRotationTest {
    @Test public void storedValueRoundTripsAndMalformedIsRefused() {
        WallpaperRotation r = WallpaperRotation.parse("motion-space|space-038.webp|15|1000");
        assertEquals("motion-space|space-038.webp|15|1000", r.encode());
        assertEquals("motion-space", r.theme);
        assertEquals(15, r.minutes);
        assertEquals(1000L, r.start);
        // Refused: null, a missing or extra field, the themes "ocean" and "motion-ocean", an
        // uppercase or relative file name, a non-webp file and an interval of 10. Also refused are
        // a negative, non-numeric or beyond-long start and a 135-character file name.
        for (String bad : new String[] {null, "space|a.webp|15", "space|a.webp|15|1|", "ocean|a.webp|15|1",
                "motion-ocean|a.webp|15|1", "space|A.webp|15|1", "space|../a.webp|15|1", "space|a.png|15|1",
                "space|a.webp|10|1", "space|a.webp|15|-1", "space|a.webp|x|1", "space|a.webp|15|99999999999999999999",
                "space|" + "a".repeat(130) + ".webp|15|1"})
            assertNull(bad, WallpaperRotation.parse(bad));
    }

    @Test public void slotsIndexAndDelayFollowTheInterval() {
        long minute = 60_000L;
        // An interval of 0 keeps slot and delay at 0, and index returns the given 2 unchanged.
        WallpaperRotation off = new WallpaperRotation("all", "a.webp", 0, 0);
        assertEquals(0, off.slot(10 * minute));
        assertEquals(0, off.nextDelay(10 * minute));
        assertEquals(2, off.index(2, 5, 99 * minute));

        WallpaperRotation r = new WallpaperRotation("all", "a.webp", 5, 1000);
        assertEquals(0, r.slot(0));
        assertEquals(5 * minute, r.nextDelay(0));
        // 35 minutes after the 1000 ms start, 35 / 5 gives slot 7, and exactly on that boundary
        // the delay is a full 5 minutes.
        assertEquals(7, r.slot(1000 + 35 * minute));
        assertEquals(5 * minute, r.nextDelay(1000 + 35 * minute));
        // One millisecond before the boundary, only 1 ms remains.
        assertEquals(1, r.nextDelay(1000 + 35 * minute - 1));
        // (2 + 7) % 5 = 4, while a start of -3 yields 2, which is 7 % 5, the same as starting at
        // 0.
        assertEquals(4, r.index(2, 5, 1000 + 35 * minute));
        assertEquals(2, r.index(-3, 5, 1000 + 35 * minute));
        // A day's interval over decades stays on the long clock.
        WallpaperRotation day = new WallpaperRotation("all", "a.webp", 1440, 0);
        // 20,000 days is about 1.7 × 10^12 ms, beyond int range. The slot must still be 20000, and
        // the index 20000 % 7 = 1.
        assertEquals(20_000L, day.slot(20_000L * 1440 * minute));
        assertEquals(20_000L % 7, day.index(0, 7, 20_000L * 1440 * minute));
    }
}
