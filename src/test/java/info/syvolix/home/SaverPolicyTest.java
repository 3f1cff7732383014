/*
 * Unit tests of SaverPolicy: pulling an eleven-character YouTube video id out of a link or
 * returning the empty string, falling back to defaults for theme, start delay and slide time, and
 * choosing a bitmap decode size from the source and target dimensions.
 */
package info.syvolix.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaverPolicyTest {
    private static final String ID = "dQw4w9WgXcQ";

    @Test public void youtubeIdsOnlyFromTrustedLinks() {
        // Accepted forms include surrounding spaces, a youtu.be path, a mixed-case host where the
        // last v parameter wins over an earlier one, and shorts and live paths.
        assertEquals(ID, SaverPolicy.youtubeId(" https://youtu.be/" + ID + " "));
        assertEquals(ID, SaverPolicy.youtubeId("https://WWW.YouTube.com/watch?v=aaaaaaaaaaa&t=3&v=" + ID));
        assertEquals(ID, SaverPolicy.youtubeId("https://m.youtube.com/shorts/" + ID));
        assertEquals(ID, SaverPolicy.youtubeId("https://youtube.com/live/" + ID));
        // Each gives "": http, an explicit port, user info, a lookalike host, an extra path
        // segment, a twelve-character id, a watch link with no v, a short id with a stray
        // character, a host with no path, and plain text.
        for (String bad : new String[] {"http://youtu.be/" + ID, "https://youtu.be:443/" + ID,
                "https://me@youtu.be/" + ID, "https://youtube.com.evil.example/watch?v=" + ID,
                "https://youtu.be/" + ID + "/x", "https://youtu.be/" + ID + "0", "https://youtube.com/watch",
                "https://youtube.com/watch?v=" + ID.substring(1) + "%", "https://youtu.be", "not a link"})
            assertEquals(bad, "", SaverPolicy.youtubeId(bad));
    }

    @Test public void choicesFallBackToDefaults() {
        assertEquals("weather", SaverPolicy.theme("weather"));
        // Theme matching is case-sensitive and null falls back to "clock"; a 60 s delay becomes
        // 300 and 45 s slides become 60, while 1800 and 30 are kept.
        assertEquals("clock", SaverPolicy.theme("Weather"));
        assertEquals("clock", SaverPolicy.theme(null));
        assertEquals(1800, SaverPolicy.delay(1800));
        assertEquals(300, SaverPolicy.delay(60));
        assertEquals(30, SaverPolicy.slideSeconds(30));
        assertEquals(60, SaverPolicy.slideSeconds(45));
    }

    @Test public void decodeSizeScalesDownToTargetAndCap() {
        // 1662 × 1247 is 2 072 514 pixels, just under 1920 × 1080 = 2 073 600, so the target
        // bounds the pixel count at 4:3 rather than each side. The true flag gives the same size
        // for a 3840 × 2160 target, a smaller image is not upscaled, and zero or negative targets
        // give 1 × 1.
        assertArrayEquals(new int[] {1662, 1247}, SaverPolicy.decodeSize(4000, 3000, 1920, 1080, false));
        assertArrayEquals(new int[] {800, 600}, SaverPolicy.decodeSize(800, 600, 3840, 2160, false));
        assertArrayEquals(new int[] {1662, 1247}, SaverPolicy.decodeSize(4000, 3000, 3840, 2160, true));
        assertArrayEquals(new int[] {1, 1}, SaverPolicy.decodeSize(4000, 3000, 0, -5, false));
        // A 50 000-pixel square must stay within 3840 × 2160 = 8 294 400 pixels, about 2880 per
        // side, hence the check for more than 2800.
        int[] huge = SaverPolicy.decodeSize(50_000, 50_000, 3840, 2160, false);
        assertTrue(huge[0] > 2800 && (long) huge[0] * huge[1] <= 3840L * 2160L);
    }
}
