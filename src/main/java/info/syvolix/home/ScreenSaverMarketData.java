/*
 * Loads currency rates or crypto quotes for the screen saver and keeps one JSON cache file per
 * theme. load returns the cached snapshot while it is fresh and CURRENT. Otherwise it fetches
 * through the injected Source (download by default), parses with parseNbu or the per-coin
 * parseTicker, and writes any non-PARTIAL result back. On failure it falls back to the cache
 * marked STALE, or to an empty UNAVAILABLE snapshot. A Cancellation shared with the caller lets
 * another thread stop a blocking download, and price normalizes every price to a fixed-scale
 * string, both when parsing and when reading the cache.
 */
package info.syvolix.home;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches and persists the two restricted public market sources used by the screen saver. */
final class ScreenSaverMarketData {
	static final long CRYPTO_REFRESH_MS = 5L * 60L * 1000L;
	static final long CURRENCY_REFRESH_MS = 6L * 60L * 60L * 1000L;
	static final String NBU_URL = "https://bank.gov.ua/NBUStatService/v1/statdirectory/exchange?json";
	static final String COINBASE_URL = "https://api.exchange.coinbase.com/products/";

	enum Theme { CURRENCIES, CRYPTO }
	interface Source { String get(String url, Cancellation cancellation) throws IOException; }

	/** Lets a caller abort a blocking provider request without waiting for its timeout. */
	static final class Cancellation {
		/**
		 * Volatile because cancel runs on a different thread from the request. attach stores the
		 * connection before checking: a cancel before attach makes check throw and disconnect, and
		 * a cancel after it finds the connection and disconnects it.
		 */
		private volatile HttpURLConnection active;
		private volatile boolean cancelled;

		void cancel() {
			cancelled = true;
			HttpURLConnection current = active;
			if (current != null) current.disconnect();
		}

		void check() throws InterruptedIOException {
			if (cancelled || Thread.currentThread().isInterrupted())
				throw new InterruptedIOException("Cancelled");
		}

		private void attach(HttpURLConnection connection) throws InterruptedIOException {
			active = connection;
			try { check(); } catch (InterruptedIOException e) {
				connection.disconnect();
				active = null;
				throw e;
			}
		}

		/**
		 * Compares identity, so it never clears a connection attached later.
		 */
		private void detach(HttpURLConnection connection) { if (active == connection) active = null; }
	}

	/**
	 * This order sets the order of quotes, and the CURRENCIES length also caps the cached quote
	 * count in read.
	 */
	private static final String[] CURRENCIES = {"USD", "EUR", "GBP", "PLN", "CHF"};
	private static final String[] COINS = {"BTC-USD", "ETH-USD", "SOL-USD"};
	private static final int MAX_BODY = 256 * 1024;
	/**
	 * STRICT with uuuu rejects impossible day-month pairs instead of adjusting them.
	 */
	private static final DateTimeFormatter DATE =
			DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);

	private final File directory;
	private final Source source;
	private final LongSupplier clock;

	/**
	 * The other constructor lets tests inject the fetcher and the clock.
	 */
	ScreenSaverMarketData(File cacheBase) { this(cacheBase, ScreenSaverMarketData::download, System::currentTimeMillis); }

	ScreenSaverMarketData(File cacheBase, Source source, LongSupplier clock) {
		this.directory = new File(cacheBase, "screensaver-markets-v1");
		this.source = source;
		this.clock = clock;
	}

	static long refreshInterval(Theme theme) {
		return theme == Theme.CURRENCIES ? CURRENCY_REFRESH_MS : CRYPTO_REFRESH_MS;
	}

	MarketSnapshot load(Theme theme, Cancellation cancellation) throws InterruptedIOException {
		Objects.requireNonNull(theme);
		Objects.requireNonNull(cancellation);
		cancellation.check();
		long now = clock.getAsLong();
		MarketSnapshot cached = read(theme, now);
		// The cache is reused only while it is younger than the interval and CURRENT. A crypto
		// entry 4 minutes old is returned, while one 6 minutes old, or one marked STALE, is
		// refetched on every call.
		if (cached != null && now - cached.fetchedAtMillis < refreshInterval(theme)
				&& cached.state == MarketSnapshot.State.CURRENT) return cached;
		try {
			MarketSnapshot fresh;
			if (theme == Theme.CURRENCIES) {
				fresh = parseNbu(source.get(NBU_URL, cancellation), now);
			} else {
				List<MarketSnapshot.Quote> quotes = new ArrayList<>();
				boolean stale = false, partial = false;
				// One request per coin. A failed coin marks the set PARTIAL and the loop goes on,
				// but cancellation is rethrown so the loop leaves at once.
				for (String coin : COINS) {
					cancellation.check();
					try {
						MarketSnapshot.Quote q = parseTicker(coin,
								source.get(COINBASE_URL + coin + "/ticker", cancellation), now);
						quotes.add(q);
						// A quote whose provider time lags now by more than 15 minutes marks the
						// set STALE; PARTIAL takes precedence below.
						stale |= now - q.providerTimeMillis > 15L * 60L * 1000L;
					} catch (InterruptedIOException cancelled) { throw cancelled; }
					  catch (IOException oneCoinFailed) { partial = true; }
				}
				if (quotes.isEmpty()) throw new IOException("No quotes");
				fresh = new MarketSnapshot("Coinbase", quotes, now,
						partial ? MarketSnapshot.State.PARTIAL
								: stale ? MarketSnapshot.State.STALE : MarketSnapshot.State.CURRENT);
			}
			// Checked again so that a cancel arriving during parsing neither writes the cache nor
			// returns the result.
			cancellation.check();
			// Do not let one missing coin erase the last complete crypto set for a full interval.
			if (fresh.state != MarketSnapshot.State.PARTIAL) write(theme, fresh);
			return fresh;
		} catch (InterruptedIOException cancelled) {
			// check rethrows when the request was really cancelled or the thread interrupted.
			// Other InterruptedIOExceptions, such as SocketTimeoutException, fall back like any
			// other failure.
			cancellation.check(); return fallback(theme, cached);
		} catch (IOException unavailable) { cancellation.check(); return fallback(theme, cached); }
	}

	private static MarketSnapshot fallback(Theme theme, MarketSnapshot cached) {
		// With a cache entry, the last data is returned marked STALE; without one, an empty
		// UNAVAILABLE snapshot with fetch time 0 is returned.
		return cached != null ? cached.withState(MarketSnapshot.State.STALE)
				: new MarketSnapshot(theme == Theme.CURRENCIES ? "NBU" : "Coinbase",
						Collections.emptyList(), 0L, MarketSnapshot.State.UNAVAILABLE);
	}

	static MarketSnapshot parseNbu(String json, long now) throws IOException {
		// For each code, taken in CURRENCIES order, only the first matching row is used and
		// missing codes are skipped, so the result holds 1 to 5 quotes. A date more than two days
		// after today in that zone rejects the whole response, and one older than seven days marks
		// it STALE.
		try {
			JSONArray rows = new JSONArray(json);
			List<MarketSnapshot.Quote> quotes = new ArrayList<>();
			boolean stale = false;
			LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneId.of("Europe/Kiev")).toLocalDate();
			for (String code : CURRENCIES) {
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (!code.equals(row.optString("cc"))) continue;
					String stamp = row.getString("exchangedate");
					LocalDate date = LocalDate.parse(stamp, DATE);
					if (date.isAfter(today.plusDays(2))) throw new IOException("Invalid rate date");
					stale |= date.isBefore(today.minusDays(7));
					// rate is read through toString, so a numeric or a string JSON value both
					// work. The quote time is the start of that day in the same zone.
					quotes.add(new MarketSnapshot.Quote(code + "/UAH", price(row.get("rate").toString(), 4),
							stamp, date.atStartOfDay(ZoneId.of("Europe/Kiev")).toInstant().toEpochMilli()));
					break;
				}
			}
			if (quotes.isEmpty()) throw new IOException("No official rates");
			return new MarketSnapshot("NBU", quotes, now,
					stale ? MarketSnapshot.State.STALE : MarketSnapshot.State.CURRENT);
		} catch (JSONException | IllegalArgumentException | DateTimeException e) {
			// Parse errors become IOException, so load treats them as an unavailable source.
			throw new IOException("Invalid official rates", e);
		}
	}

	static MarketSnapshot.Quote parseTicker(String coin, String json, long now) throws IOException {
		try {
			if (Arrays.asList(COINS).indexOf(coin) < 0) throw new IOException("Unsupported symbol");
			JSONObject object = new JSONObject(json);
			String time = object.getString("time");
			long providerTime = Instant.parse(time).toEpochMilli();
			// Allows up to five minutes of clock skew into the future, and rejects zero or earlier
			// times.
			if (providerTime <= 0L || providerTime > now + 5L * 60L * 1000L)
				throw new IOException("Invalid quote time");
			// BTC-USD becomes BTC/USD, the form that read accepts from the cache.
			return new MarketSnapshot.Quote(coin.replace('-', '/'),
					price(object.getString("price"), 2), time, providerTime);
		} catch (JSONException | IllegalArgumentException | DateTimeException e) {
			throw new IOException("Invalid ticker", e);
		}
	}

	private static String price(String raw, int scale) throws IOException {
		// Reject pathological numeric text before BigDecimal allocates/parses it.  The checked
		// ceiling is far above any realistic rate; zero and negative prices are rejected.
		if (raw.length() > 40) throw new IOException("Invalid price");
		try {
			BigDecimal value = new BigDecimal(raw);
			if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000000000")) > 0)
				throw new IOException("Invalid price");
			// Rounds half up to the fixed scale and drops any exponent: 41.23456 at scale 2 gives
			// 41.23, 0.5 at scale 4 gives 0.5000, and 1E+3 at scale 2 gives 1000.00.
			return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new IOException("Invalid price", e);
		}
	}

	private File file(Theme t) { return new File(directory, t.name().toLowerCase(Locale.ROOT) + ".json"); }

	private MarketSnapshot read(Theme theme, long now) {
		File file = file(theme);
		try {
			// Any missing, oversized or malformed entry yields null, so load refetches. Entries
			// older than 7 days for currencies or 1 day for crypto are dropped, and so are entries
			// stamped after now, which happens when the clock moves back.
			if (!file.isFile() || file.length() > 16 * 1024) return null;
			JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			long fetched = o.getLong("fetched");
			long limit = theme == Theme.CURRENCIES ? 7L * 24 * 60 * 60 * 1000L : 24L * 60 * 60 * 1000L;
			if (fetched <= 0 || now < fetched || now - fetched > limit) return null;
			String expectedSource = theme == Theme.CURRENCIES ? "NBU" : "Coinbase";
			if (!expectedSource.equals(o.getString("source"))) return null;
			JSONArray arr = o.getJSONArray("quotes");
			// CURRENCIES is the larger of the two lists.
			if (arr.length() < 1 || arr.length() > CURRENCIES.length) return null;
			List<MarketSnapshot.Quote> quotes = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject q = arr.getJSONObject(i);
				String symbol = q.getString("symbol");
				String asOf = q.getString("asOf");
				if (!symbol.matches("[A-Z]{3}/(UAH|USD)") || asOf.length() > 40) return null;
				// Stored prices pass through price again, so an out-of-range value discards the
				// whole entry.
				quotes.add(new MarketSnapshot.Quote(symbol, price(q.getString("price"),
						theme == Theme.CURRENCIES ? 4 : 2), asOf, q.getLong("provider")));
			}
			MarketSnapshot.State state = MarketSnapshot.State.valueOf(o.getString("state"));
			// Only CURRENT and STALE are accepted, the two states load ever writes.
			if (state != MarketSnapshot.State.CURRENT && state != MarketSnapshot.State.STALE) return null;
			return new MarketSnapshot(expectedSource, quotes, fetched, state);
		} catch (Exception e) { return null; }
	}

	private void write(Theme theme, MarketSnapshot snapshot) {
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) return;
			JSONObject o = new JSONObject().put("source", snapshot.source)
					.put("fetched", snapshot.fetchedAtMillis).put("state", snapshot.state.name());
			JSONArray quotes = new JSONArray();
			for (MarketSnapshot.Quote q : snapshot.quotes)
				quotes.put(new JSONObject().put("symbol", q.symbol).put("price", q.price)
						.put("asOf", q.asOf).put("provider", q.providerTimeMillis));
			o.put("quotes", quotes);
			// The temp file sits in the target directory so the move can be atomic where
			// supported, and read never sees a half-written file. The finally removes the temp
			// file if writing or moving failed, and does nothing after a successful move.
			Path tmp = Files.createTempFile(directory.toPath(), "market-", ".tmp");
			try {
				Files.write(tmp, o.toString().getBytes(StandardCharsets.UTF_8));
				try {
					Files.move(tmp, file(theme).toPath(), StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(tmp, file(theme).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} finally { Files.deleteIfExists(tmp); }
		} catch (Exception ignored) {
			// Caching is best effort; a failed write must not break the saver.
		}
	}

	private static String download(String url, Cancellation cancellation) throws IOException {
		// Only the fixed exchange-rate URL and the three ticker URLs are fetched; anything else
		// fails before a connection opens.
		if (!url.equals(NBU_URL)
				&& !url.matches("https://api\\.exchange\\.coinbase\\.com/products/(BTC|ETH|SOL)-USD/ticker"))
			throw new IOException("Unsupported source");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		cancellation.attach(c);
		try {
			c.setConnectTimeout(3500);
			c.setReadTimeout(3500);
			// Redirects are not followed, so a redirect response is not HTTP_OK and fails.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Accept", "application/json");
			c.setRequestProperty("User-Agent", "SYVOLIX-Home-Screensaver/1");
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Market source unavailable");
			// Wall-clock bound on reading the body, on top of the per-read timeout.
			long deadline = System.nanoTime() + 7_000_000_000L;
			try (InputStream in = c.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096]; int read;
				while ((read = in.read(buffer)) != -1) {
					// Stop reading as soon as the request is cancelled.
					cancellation.check();
					// Size is checked before appending, so a chunk that would push the body past
					// 256 KiB fails the read. The deadline ends the body read 7 seconds after the
					// response code arrives.
					if (System.nanoTime() > deadline || out.size() + read > MAX_BODY)
						throw new IOException("Market response limit");
					out.write(buffer, 0, read);
				}
				cancellation.check();
				return out.toString("UTF-8");
			}
		} finally {
			// Detaching first stops a late cancel from targeting this finished connection, and the
			// connection is disconnected on every path.
			cancellation.detach(c);
			c.disconnect();
		}
	}
}
