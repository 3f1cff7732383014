/*
 * Unit tests of the acceptance rules for online data: NetflixCatalog's freshness, image and id
 * checks, SpaceWeatherData's choice of a K-index reading and its storm level, and
 * ScreenSaverMarketData's parsing of exchange-rate and ticker quotes. Each parser is handed the
 * same fixed clock, NOW, so results do not depend on when the tests run, and rejected input shows
 * up as false, null, a STALE state or an IOException depending on the method.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.Instant;

import org.junit.Test;

/** What Home accepts from the online services: Netflix-new catalogue, Kp index, market quotes. */
public class OnlineDataRulesTest {
    /**
     * NOW is noon UTC; the catalogue checks take it in seconds, the other parsers in milliseconds.
     */
    private static final long NOW = Instant.parse("2026-03-10T12:00:00Z").toEpochMilli();

    @Test public void netflixCatalogueMustBeCurrentAndOnTmdb() {
        long now = NOW / 1000;
        // The catalogue counts as current while younger than 604 800 s (seven days) and no more
        // than 300 s ahead: 604 799 passes, 604 800 and +301 fail, and differing third and fourth
        // arguments ("ru" against "uk") fail.
        assertTrue(NetflixCatalog.current(now, now - 604_799, "uk", "uk"));
        assertFalse(NetflixCatalog.current(now, now - 604_800, "uk", "uk"));
        assertFalse(NetflixCatalog.current(now, now + 301, "uk", "uk"));
        assertFalse(NetflixCatalog.current(now, now, "ru", "uk"));
        // Images must be https on image.tmdb.org with no explicit port; plain http, port 8443 or
        // another host are refused.
        assertTrue(NetflixCatalog.image("https://image.tmdb.org/t/p/w780/a.jpg"));
        assertFalse(NetflixCatalog.image("http://image.tmdb.org/t/p/w780/a.jpg"));
        assertFalse(NetflixCatalog.image("https://image.tmdb.org:8443/t/p/w780/a.jpg"));
        assertFalse(NetflixCatalog.image("https://images.example/t/p/w780/a.jpg"));
        // Four digits pass, while three digits or a trailing letter fail.
        assertTrue(NetflixCatalog.validId("8005"));
        assertFalse(NetflixCatalog.validId("800"));
        assertFalse(NetflixCatalog.validId("80057281x"));
    }

    @Test public void kpIsTheNewestRecentOfficialReading() throws Exception {
        // The first row is a header. Trace: the 03:00 reading is nine hours old, 12:00:01 is one
        // second ahead of NOW and 9.50 is above 9, so the newest usable reading is 09:00 with
        // 5.33, which wins over the 06:00 row that follows it.
        String rows = "[[\"time_tag\",\"Kp\"],"
                + "[\"2026-03-10 03:00:00.000\",\"7.00\"],"     // over six hours old
                + "[\"2026-03-10 09:00:00.000\",\"5.33\"],"
                + "[\"2026-03-10 06:00:00.000\",\"4.00\"],"     // older than the one before it
                + "[\"2026-03-10 12:00:01.000\",\"8.00\"],"     // in the future
                + "[\"2026-03-10 10:00:00.000\",\"9.50\"]]";    // off the scale
        SpaceWeatherData kp = SpaceWeatherData.parse(rows, NOW);
        assertEquals(5.33, kp.kp, 0.001);
        assertEquals(Instant.parse("2026-03-10T09:00:00Z").toEpochMilli(), kp.time);
        // A single row that is too old leaves nothing usable, and parse returns null rather than
        // throwing.
        assertNull(SpaceWeatherData.parse("[[\"2026-03-10 03:00:00.000\",\"7.00\"]]", NOW));
        // 4.99 gives 0, 5.33 gives 1 and 9 gives 5, in line with the storm scale where Kp 5 is G1
        // and Kp 9 is G5.
        assertEquals(0, SpaceWeatherData.stormLevel(4.99));
        assertEquals(1, SpaceWeatherData.stormLevel(5.33));
        assertEquals(5, SpaceWeatherData.stormLevel(9));
    }

    @Test public void quotesRefuseFutureDatesAndBadPrices() throws Exception {
        // The placeholder sets only the USD exchange date; the EUR row keeps a fixed date and is
        // not asserted on.
        String usd = "[{\"cc\":\"USD\",\"rate\":41.2134,\"exchangedate\":\"%s\"},{\"cc\":\"EUR\",\"rate\":44.8,\"exchangedate\":\"10.03.2026\"}]";
        // A USD date two days ahead of NOW is still CURRENT, with the symbol written as USD/UAH
        // and the rate kept as 41.2134; three days ahead throws IOException, and nine days behind
        // gives STALE.
        MarketSnapshot rates = ScreenSaverMarketData.parseNbu(String.format(usd, "12.03.2026"), NOW);
        assertEquals("USD/UAH", rates.quotes.get(0).symbol);
        assertEquals("41.2134", rates.quotes.get(0).price);
        assertEquals(MarketSnapshot.State.CURRENT, rates.state);
        assertThrows(IOException.class, () -> ScreenSaverMarketData.parseNbu(String.format(usd, "13.03.2026"), NOW));
        assertEquals(MarketSnapshot.State.STALE, ScreenSaverMarketData.parseNbu(String.format(usd, "01.03.2026"), NOW).state);
        // 67321.449 is rounded to two decimals as 67321.45. A trade five minutes and one second
        // after NOW, a negative price, and the DOGE-USD symbol each throw IOException.
        assertEquals("67321.45", ScreenSaverMarketData.parseTicker("BTC-USD",
                "{\"price\":\"67321.449\",\"time\":\"2026-03-10T11:59:00Z\"}", NOW).price);
        assertThrows(IOException.class, () -> ScreenSaverMarketData.parseTicker("BTC-USD",
                "{\"price\":\"67321.45\",\"time\":\"2026-03-10T12:05:01Z\"}", NOW));
        assertThrows(IOException.class, () -> ScreenSaverMarketData.parseTicker("BTC-USD",
                "{\"price\":\"-1\",\"time\":\"2026-03-10T11:59:00Z\"}", NOW));
        assertThrows(IOException.class, () -> ScreenSaverMarketData.parseTicker("DOGE-USD",
                "{\"price\":\"1\",\"time\":\"2026-03-10T11:59:00Z\"}", NOW));
    }
}
