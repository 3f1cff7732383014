/*
 * Holds one set of price quotes together with its source, its fetch time and how fresh it is. The
 * constructor copies the quote list into an unmodifiable list. withState changes only the
 * freshness state, and status turns state and source into a one-line caption in Ukrainian, Russian
 * or English.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MarketSnapshot {
	enum State { CURRENT, STALE, PARTIAL, UNAVAILABLE }

	static final class Quote {
		final String symbol;
		/**
		 * Price and time are kept as preformatted strings; display only joins symbol and price.
		 */
		final String price;
		final String asOf;
		final long providerTimeMillis;

		Quote(String symbol, String price, String asOf, long providerTimeMillis) {
			this.symbol = symbol;
			this.price = price;
			this.asOf = asOf;
			this.providerTimeMillis = providerTimeMillis;
		}

		String display() {
			return symbol + "  " + price;
		}
	}

	final String source;
	final List<Quote> quotes;
	final long fetchedAtMillis;
	final State state;

	MarketSnapshot(String source, List<Quote> quotes, long fetchedAtMillis, State state) {
		this.source = source;
		// Copying before wrapping means later changes to the caller's list do not show through.
		this.quotes = Collections.unmodifiableList(new ArrayList<>(quotes));
		this.fetchedAtMillis = fetchedAtMillis;
		this.state = state;
	}

	/**
	 * Returns a new snapshot and leaves this one unchanged; the quote list is copied again.
	 */
	MarketSnapshot withState(State state) { return new MarketSnapshot(source, quotes, fetchedAtMillis, state); }

	String status(String language) {
		// Any language other than "uk" or "ru", including null, gets the English text.
		boolean uk = "uk".equals(language);
		boolean ru = "ru".equals(language);
		switch (state) {
			case STALE:
				return uk ? "Збережені дані · немає оновлення" : ru ? "Сохранённые данные · нет обновления" : "Saved data · update unavailable";
			case PARTIAL:
				return uk ? "Частина котирувань недоступна" : ru ? "Часть котировок недоступна" : "Some quotes unavailable";
			case UNAVAILABLE:
				return uk ? "Котирування недоступні · перевірте інтернет" : ru ? "Котировки недоступны · проверьте интернет" : "Quotes unavailable · check internet";
			default:
				// CURRENT lands here. The caption depends on the source: "NBU" gets the
				// official-rate text, and any other source gets the USD last-trade text.
				if ("NBU".equals(source)) return uk ? "Офіційний курс НБУ · UAH за 1 одиницю" : ru ? "Официальный курс НБУ · UAH за 1 единицу" : "Official NBU rate · UAH per unit";
				return uk ? "Остання угода Coinbase · USD" : ru ? "Последняя сделка Coinbase · USD" : "Coinbase last trade · USD";
		}
	}
}
