/*
 * Pure time rules for the sleep timer: converting minutes to milliseconds with a range check, the
 * token-and-window test for whether an alarm may fire, and the next occurrence of a time of day in
 * a given zone.
 */
package info.syvolix.g2modifier;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

final class SleepTimerPolicy {
    private SleepTimerPolicy() {
    }

    static long delayMillis(int minutes) {
        if (minutes < 1 || minutes > 24 * 60) {
            throw new IllegalArgumentException("Choose 1–1440 minutes");
        }
        return minutes * 60_000L;
    }

    static boolean shouldFire(String expected, String fired, long due, long now) {
        // Fires only from due up to two minutes after it, and a due of 0 counts as unset. For
        // example, a due of 1000 fires for any now from 1000 to 121000.
        return expected != null && !expected.isEmpty() && expected.equals(fired) &&
                due > 0 && now >= due && now - due <= 2L * 60_000L;
    }

    static long nextWallTime(long now, int hour, int minute, ZoneId zone) {
        Instant current = Instant.ofEpochMilli(now);
        ZonedDateTime currentZone = current.atZone(zone);
        ZonedDateTime target = currentZone.toLocalDate()
                .atTime(LocalTime.of(hour, minute)).atZone(zone);
        // A target equal to now also rolls over, so choosing 23:00 at exactly 23:00:00 yields
        // 23:00 on the next day.
        if (!target.toInstant().isAfter(currentZone.toInstant())) {
            target = currentZone.toLocalDate().plusDays(1)
                    .atTime(LocalTime.of(hour, minute)).atZone(zone);
        }
        return target.toInstant().toEpochMilli();
    }
}
