/*
 * Builds a self-contained dark HTML page with a heading, a loading note and a footer in Ukrainian,
 * Russian or, by default, English. The page loads a ticker-tape web component from a remote module
 * script for a fixed list of symbols. It reports progress through document.title: one value if the
 * script fails to load and another once the custom element is defined, so a hosting WebView can
 * watch the title. The loading note sits inside the element as fallback content until the widget
 * renders.
 */
package info.syvolix.home;

final class StockScreenSaverHtml {
    private StockScreenSaverHtml() {}

    static String create(String language) {
        // Matching is exact, so any other language code, including null, gives English.
        boolean uk = "uk".equals(language);
        boolean ru = "ru".equals(language);
        String heading = uk ? "Біржі" : ru ? "Биржи" : "Markets";
        String prose = uk
                ? "Завантаження котирувань… Якщо вони не з’являються, перевірте інтернет."
                : ru ? "Загрузка котировок… Если они не появляются, проверьте интернет."
                : "Loading quotes… If they do not appear, check your connection.";
        String footer = uk
                ? "Котирування можуть надходити із затримкою. Потрібен інтернет."
                : ru ? "Котировки могут поступать с задержкой. Нужен интернет."
                : "Quotes may be delayed. Internet required.";
        // The localized strings are inserted without escaping, which holds only while they stay
        // fixed constants without markup characters.
        return "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<meta charset=utf-8><style>html,body{margin:0;background:#080d14;color:#dce8ed;"
                + "font:22px sans-serif;height:100%;overflow:hidden}body{box-sizing:border-box;"
                + "padding:3vh 4vw}h1{font-size:28px;margin:0 0 2vh}tv-ticker-tape{display:block;"
                + "height:78vh;width:100%}footer{font-size:16px;margin-top:2vh;color:#9cafba}"
                + "a{color:#72dce8}</style><script type=module "
                + "src='https://widgets.tradingview-widget.com/w/en/tv-ticker-tape.js' "
                + "onerror=\"document.title='tz-error'\"></script><script>"
                + "customElements.whenDefined('tv-ticker-tape').then(function(){"
                + "document.title='tz-stock-ready'})</script></head><body><h1>" + heading + "</h1>"
                + "<tv-ticker-tape symbols='NASDAQ:AAPL,NASDAQ:MSFT,NASDAQ:NVDA,NASDAQ:AMZN,"
                + "NASDAQ:GOOGL,NYSE:KO' direction='vertical' item-size='compact' theme='dark'>"
                + "<p>" + prose + "</p></tv-ticker-tape><footer>"
                + "<a href='https://www.tradingview.com/'>Market data by TradingView</a> · "
                + footer + "</footer></body></html>";
    }
}
