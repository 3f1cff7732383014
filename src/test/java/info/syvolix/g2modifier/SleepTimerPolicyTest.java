/*
 * Pins SleepTimerPolicy's arithmetic. Delays are accepted only from 1 to 1440 minutes. Firing
 * needs two equal, non-empty tokens, a non-zero due time, and a current time inside a two-minute
 * window. The next wall-clock time in a zone rolls over to the next day and is shifted across a
 * daylight-saving gap.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public class SleepTimerPolicyTest {
    @Test public void delayBoundsAndFiringWindow() {
        // Minutes become milliseconds: 1 gives 60 000 and 1440 gives 86 400 000, which is one day.
        // Both 0 and 1441 throw IllegalArgumentException.
        assertEquals(60_000L, SleepTimerPolicy.delayMillis(1));
        assertEquals(86_400_000L, SleepTimerPolicy.delayMillis(1440));
        for (int minutes : new int[] {0, 1441}) {
            try { SleepTimerPolicy.delayMillis(minutes); fail(); } catch (IllegalArgumentException expected) { }
        }
        long due = 1_000_000L;
        // Firing is allowed from due to due + 120 000 ms inclusive. Being one millisecond early or
        // late, having unequal tokens, having empty tokens or having a due time of 0 each refuse
        // it.
        assertTrue(SleepTimerPolicy.shouldFire("t1", "t1", due, due));
        assertTrue(SleepTimerPolicy.shouldFire("t1", "t1", due, due + 120_000L));
        assertFalse(SleepTimerPolicy.shouldFire("t1", "t1", due, due + 120_001L));
        assertFalse(SleepTimerPolicy.shouldFire("t1", "t1", due, due - 1));
        assertFalse(SleepTimerPolicy.shouldFire("t1", "t0", due, due));
        assertFalse(SleepTimerPolicy.shouldFire("", "", due, due));
        assertFalse(SleepTimerPolicy.shouldFire("t1", "t1", 0, 60_000L));
    }

    @Test public void nextWallTimeRollsOverAndSkipsDstGap() {
        ZoneId kyiv = ZoneId.of("Europe/Kyiv");
        // now is 23:30 local time. A 23:00 time has already passed and moves to the next day. An
        // equal time, 23:30, also moves to the next day, so "now" itself never counts. 23:31 is
        // only 60 000 ms ahead.
        long now = ZonedDateTime.of(2024, 6, 1, 23, 30, 0, 0, kyiv).toInstant().toEpochMilli();
        assertEquals(ZonedDateTime.of(2024, 6, 2, 23, 0, 0, 0, kyiv).toInstant().toEpochMilli(),
                SleepTimerPolicy.nextWallTime(now, 23, 0, kyiv));
        assertEquals(ZonedDateTime.of(2024, 6, 2, 23, 30, 0, 0, kyiv).toInstant().toEpochMilli(),
                SleepTimerPolicy.nextWallTime(now, 23, 30, kyiv));
        assertEquals(now + 60_000L, SleepTimerPolicy.nextWallTime(now, 23, 31, kyiv));
        // 03:30 does not exist on 31 March 2024 in Kyiv: it becomes 04:30 summer time.
        long night = ZonedDateTime.of(2024, 3, 31, 0, 0, 0, 0, kyiv).toInstant().toEpochMilli();
        // Starting from local midnight, the 03:30 that falls in the gap is moved forward by the
        // gap's length, which gives offset +03:00.
        assertEquals(ZonedDateTime.parse("2024-03-31T04:30+03:00").toInstant().toEpochMilli(),
                SleepTimerPolicy.nextWallTime(night, 3, 30, kyiv));
    }
}
