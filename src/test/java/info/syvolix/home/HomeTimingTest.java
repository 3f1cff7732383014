/*
 * Unit tests for two timing helpers: WeatherPolicy, whose static methods schedule the next weather
 * fetch, restore a saved schedule, judge staleness and round temperatures, and HandoverCountdown,
 * which counts twenty seconds of unbroken true ticks before firing. Every time is a plain
 * millisecond value built from the hour constant, so no clock or Android runtime is involved.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Weather polling and staleness, and the home handover's auto-keep countdown. */
public class HomeTimingTest {
    @Test public void weatherPollsAndStaleness() {
        long hour = 3_600_000L, now = 100 * hour;
        assertEquals(now + WeatherPolicy.POLL_MS, WeatherPolicy.next(now, now + 60_000));
        assertEquals(now + hour, WeatherPolicy.next(now, now + hour));
        // A fetch time exactly 24 hours old restores to that time plus POLL_MS. One millisecond
        // older, a fetch time in the future, or a zero fetch time all give 0, even when the last
        // argument holds a next time an hour ahead.
        assertEquals(now - 24 * hour + WeatherPolicy.POLL_MS, WeatherPolicy.restoredNext(now, now - 24 * hour, 0, 0));
        assertEquals(0, WeatherPolicy.restoredNext(now, now - 24 * hour - 1, 0, now + hour));
        assertEquals(0, WeatherPolicy.restoredNext(now, now + 1, 0, now + hour));
        assertEquals(0, WeatherPolicy.restoredNext(now, 0, 0, now + hour));
        assertFalse(WeatherPolicy.stale(now, now - hour));
        assertTrue(WeatherPolicy.stale(now, now - hour - 1));
        assertTrue(WeatherPolicy.stale(now, 0));
        assertTrue(WeatherPolicy.due(true, now, now));
        assertFalse(WeatherPolicy.due(false, now, 0));
        assertFalse(WeatherPolicy.due(true, now - 1, now));
        // 21.5 × 9/5 + 32 = 70.7, rounded to 71 with the true flag, and 21.5 becomes 22 without
        // it; -40 is the same in both scales.
        assertEquals(71, WeatherPolicy.temperature(21.5, true));
        assertEquals(22, WeatherPolicy.temperature(21.5, false));
        assertEquals(-40, WeatherPolicy.temperature(-40, true));

        // Only the value returned by the latest select is accepted, so a result for the earlier
        // "kyiv" choice is dropped.
        WeatherPolicy policy = new WeatherPolicy();
        long kyiv = policy.select("kyiv");
        long lviv = policy.select("lviv");
        assertFalse(policy.accept(kyiv));
        assertTrue(policy.accept(lviv));
    }

    @Test public void handoverKeepsHomeAfterTwentyUnbrokenSeconds() {
        HandoverCountdown countdown = new HandoverCountdown(true);
        assertEquals(20, countdown.remaining(0));
        assertFalse(countdown.tick(1_000, true));
        // The false tick at 15 000 breaks the run, so the true tick at 16 000 starts the twenty
        // seconds that end at 36 000; at 35 999 one second still shows.
        assertEquals(20, countdown.remaining(1_001));
        assertFalse(countdown.tick(15_000, false));
        assertFalse(countdown.tick(16_000, true));
        assertFalse(countdown.tick(35_999, true));
        assertEquals(1, countdown.remaining(35_999));
        assertTrue(countdown.tick(36_000, true));
        // After cancel no tick fires, and a countdown built with false never fires.
        countdown.cancel();
        assertFalse(countdown.tick(40_000, true));
        assertFalse(new HandoverCountdown(false).tick(0, true));
    }
}
