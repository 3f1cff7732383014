/*
 * Builds and runs the screen-saver view tree for one dream session. start() reads the "home-saver"
 * preferences and places a scenery image and a clock panel in a root FrameLayout. It then branches
 * by theme into a market quote feed, a WebView page, a weather backdrop or a shuffled picture
 * gallery. Background work runs on one single-thread executor and results come back through the
 * main-looper Handler. Each callback carries the generation number taken when it was scheduled,
 * and live() drops it once stop() has bumped that number. start() returns early while a session is
 * active, so stop() must run before the next start().
 */
package info.syvolix.home;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns all resources for a single dream session. */
final class SaverRenderer extends ContextWrapper {
    /**
     * Every delayed task and every worker result is posted here, so
     * removeCallbacksAndMessages(null) in stop() ends all of them at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private FrameLayout root;
    private ImageView scenery;
    private TextClock clock;
    private TextView detail;
    private LinearLayout clockPanel;
    /**
     * A new executor is made in each start() because stop() calls shutdownNow, and a shut-down
     * executor rejects further tasks.
     */
    private ExecutorService worker;
    /**
     * Passed to each market load so that stop() can abort a fetch that is still running.
     */
    private ScreenSaverMarketData.Cancellation cancellation;
    /**
     * Set on the main thread after discovery; nextScene reshuffles this list in place once
     * slideIndex runs past its end.
     */
    private List<SaverGallery.Scene> scenes;
    private Bitmap current;
    private AnimatedSceneDrawable motion;
    private WebView browser;
    private WeatherRepository weather;
    private WeatherBackdrop weatherBackdrop;
    /**
     * Counts pixel-shift ticks; taking it modulo the orbit length cycles through the nine offsets.
     */
    private int shiftStep;
    private int slideIndex;
    /**
     * Bumped by every start() and stop(). Async work captures it and checks it through live(), so
     * results from an ended session never touch the views.
     */
    private int generation;
    private boolean active;
    /**
     * Set from page title signals and read by the 30-second watchdogs in web().
     */
    private boolean videoPlaying;
    private boolean stockReady;
    /**
     * Keeps the loading text from replacing quotes that are already on screen during a refresh.
     */
    private boolean marketShown;
    private boolean animateGallery;
    private String theme;

    /**
     * root is created once and reused across sessions; stop() empties it rather than replacing it.
     */
    SaverRenderer(Context base) {
        super(base);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff050a11);
    }
    /**
     * Reads the language on every call: "uk" and "ru" pick their own text, and any other code
     * falls back to English.
     */
    private String l(String en, String uk, String ru) {
        String lg = HomeLanguage.language(this);
        return lg.equals("uk") ? uk : lg.equals("ru") ? ru : en;
    }

    FrameLayout view() { return root; }

    void start() {
        if (active) return;
        active = true;
        videoPlaying = false;
        stockReady = false;
        marketShown = false;
        // Invalidates any callback still queued from an earlier session.
        generation++;
        worker = Executors.newSingleThreadExecutor();
        cancellation = new ScreenSaverMarketData.Cancellation();
        SharedPreferences p = getSharedPreferences("home-saver", MODE_PRIVATE);
        // Normalised by SaverPolicy; it defaults to "clock" when the key is missing.
        theme = SaverPolicy.theme(p.getString("theme", "clock"));

        scenery = new ImageView(this);
        scenery.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT. The scenery is added first, so it draws beneath the clock panel.
        root.addView(scenery, new FrameLayout.LayoutParams(-1, -1));

        clockPanel = new LinearLayout(this);
        clockPanel.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        clockPanel.setPadding(22, 12, 22, 12);
        // Legibility backdrop so the clock stays readable on bright scenes
        // (toggleable: clock-background).
        if (p.getBoolean("clock-background", true)) {
            // The 0x40 alpha byte gives about 25% opacity over the scene.
            clockPanel.setBackground(Ui.bg(0x40050a11, 0));
        }

        clock = new TextClock(this);
        clock.setTextColor(0xffe4f4ff);
        // The plain clock theme gets large centred digits; every other theme uses smaller text
        // placed in a corner by moveClock.
        clock.setTextSize(theme.equals("clock") ? 78 : 40);
        clock.setFormat24Hour("HH:mm");
        clock.setFormat12Hour("h:mm a");
        clockPanel.addView(clock);
        detail = Ui.text(this, "", 16);
        clockPanel.addView(detail);
        // -2 is WRAP_CONTENT.
        root.addView(clockPanel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // The first call also starts the clock's own 60-second loop.
        moveClock();
        // "clock" adds nothing; any theme not named here falls through to the gallery.
        if (theme.equals("currencies") || theme.equals("crypto")) market();
        else if (theme.equals("stocks") || theme.equals("youtube")) web();
        else if (theme.equals("weather")) weather();
        else if (!theme.equals("clock")) loadScenes();
        // Passes the current child count, the position after every view added so far.
        MediaWordmark.attach(root, root.getChildCount());
        shiftPixels();
    }

    /**
     * Runs once a minute. It anchors the panel (centred for "clock", otherwise bottom-right with a
     * 36 dp margin) and jitters it on each axis: nextInt(25) yields 0..24, minus 12, so 0 gives
     * -12 dp and 24 gives +12 dp.
     */
    private void moveClock() {
        if (!active) return;
        int m = Ui.dp(this, 36);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clockPanel.getLayoutParams();
        params.gravity = theme.equals("clock") ? Gravity.CENTER : Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(m, m, m, m);
        clockPanel.setLayoutParams(params);
        clockPanel.setTranslationX(Ui.dp(this, random.nextInt(25) - 12));
        clockPanel.setTranslationY(Ui.dp(this, random.nextInt(25) - 12));
        // Themes whose detail line shows their own data keep it; the others show today's full
        // date.
        if (!theme.equals("currencies") && !theme.equals("crypto") && !theme.equals("weather"))
            detail.setText(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
        // Reposts itself; the active check at the top ends the loop after stop().
        main.postDelayed(this::moveClock, 60000);
    }

    /**
     * Reads the oled-shift preference on every tick, so toggling it takes effect within a minute.
     */
    private void shiftPixels() {
        if (!active) return;
        if (getSharedPreferences("home-saver", MODE_PRIVATE).getBoolean("oled-shift", true)) {
            // Orbit +-2px around the origin to avoid burn-in.
            int[][] orbit = {{0,0},{2,0},{2,2},{0,2},{-2,2},{-2,0},{-2,-2},{0,-2},{2,-2}};
            // Example: shiftStep 10 gives 10 % 9 = 1, which selects (2,0).
            int[] o = orbit[shiftStep++ % orbit.length];
            // A 1% scale enlarges a 1000 px view by 10 px, 5 px per side, which is more than the 2
            // px offset.
            root.setScaleX(1.01f); root.setScaleY(1.01f); // hides the edge
            root.animate().translationX(o[0]).translationY(o[1]).setDuration(1200).start();
        } else { root.animate().cancel(); root.setTranslationX(0); root.setTranslationY(0);
                root.setScaleX(1f); root.setScaleY(1f); }
        main.postDelayed(this::shiftPixels, 60000);
    }
    /**
     * The listener rebuilds the detail line on each repository update. An empty city name shows a
     * prompt, a null state shows a dash in place of the temperature, and a stale fetch appends a
     * clock mark.
     */
    private void weather() {
        weather = new WeatherRepository(this, () -> {
            if (!active) return;
            // weatherBackdrop is assigned only after the repository exists, so an update that
            // fires earlier skips it.
            if (weatherBackdrop != null) weatherBackdrop.update();
            WeatherState state = weather.state();
            String city = weather.prefs.getString("name", "");
            detail.setText(city.isEmpty()
                    ? l("Choose a city in Home weather settings",
                            "Виберіть місто в погоді Home", "Выберите город в погоде Home")
                    : city + (state == null ? " · —" : " · "
                    + WeatherPolicy.temperature(state.temperature,
                            weather.prefs.getBoolean("fahrenheit", false)) + "°")
                    + (WeatherPolicy.stale(System.currentTimeMillis(), weather.fetched) ? " · ◷" : ""));
        }, true);

        weatherBackdrop = new WeatherBackdrop(this, new HomeStore(this), weather, true);
        // Inserted at index 0, so it draws beneath the clock panel; the scenery view is hidden
        // because the backdrop replaces it.
        root.addView(weatherBackdrop, 0, new FrameLayout.LayoutParams(-1, -1));
        scenery.setVisibility(View.GONE);
        weather.start();
        weatherBackdrop.resume();
    }


    /**
     * Discovers scenes on the worker thread. With scene-motion on, theme t is requested as
     * "motion-" + t.
     */
    private void loadScenes() {
        int token = generation;
        animateGallery = getSharedPreferences("home-saver", MODE_PRIVATE).getBoolean("scene-motion", false);
        String requestedTheme = (animateGallery ? "motion-" : "") + theme;
        worker.execute(() -> {
            List<SaverGallery.Scene> discovered = new ArrayList<>();
            // A failure leaves the list empty, which the main-thread step reports as gallery
            // unavailable.
            try { discovered.addAll(SaverGallery.available(this, requestedTheme)); }
            catch (Exception e) { Log.w("HomeDream", "Gallery unavailable", e); }
            Collections.shuffle(discovered, random);
            if (animateGallery) {
                WallpaperRotation rotation = WallpaperRotation.parse(
                        new HomeStore(this).text("wallpaper-gallery", ""));
                // Moves the first scene whose file matches the saved motion rotation to the front,
                // so the session opens on that wallpaper.
                if (rotation != null && rotation.theme.startsWith("motion-")) {
                    for (int index = 0; index < discovered.size(); index++) {
                        if (discovered.get(index).file.equals(rotation.file)) {
                            Collections.swap(discovered, 0, index); break;
                        }
                    }
                }
            }
            main.post(() -> {
                if (!live(token)) return;
                // Assigned only if the session that asked for the scenes is still live.
                scenes = discovered; slideIndex = 0;
                if (discovered.isEmpty()) detail.setText(l("Gallery unavailable · clock mode",
                        "Галерея недоступна · годинник", "Галерея недоступна · часы"));
                else nextScene();
            });
        });

    }

    /**
     * Takes the next scene, decodes it off-thread at screen size, shows it, and then schedules the
     * following slide.
     */
    private void nextScene() {
        if (!active || scenes == null || scenes.isEmpty()) return;
        int token = generation;
        if (slideIndex >= scenes.size()) {
            SaverGallery.Scene lastShown = scenes.get(scenes.size() - 1);
            Collections.shuffle(scenes, random);
            // After the reshuffle, the scene shown last is swapped out of slot 0 so that it does
            // not repeat back to back.
            if (scenes.size() > 1 && scenes.get(0) == lastShown) Collections.swap(scenes, 0, 1);
            slideIndex = 0;
        }
        SaverGallery.Scene scene = scenes.get(slideIndex++);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        worker.execute(() -> {
            Bitmap decoded = null;
            try { decoded = WallpaperGalleryImage.decode(this, scene, width, height); }
            catch (Exception | OutOfMemoryError e) { Log.w("HomeDream", "Scene decode failed", e); }
            Bitmap result = decoded;
            main.post(() -> {
                // A bitmap decoded for an ended session is recycled, since nothing will display
                // it.
                if (!live(token)) { if (result != null) result.recycle(); return; }
                if (result != null) {
                    scenery.animate().cancel();
                    // Stops the previous animated drawable before the new image replaces it.
                    stopMotion();
                    current = result;
                    if (animateGallery) {
                        motion = new AnimatedSceneDrawable(getResources(), result, scene.file);
                        scenery.setImageDrawable(motion);
                        motion.start();
                    } else scenery.setImageBitmap(result);
                    // The fade reads "animations" from the general "home-v1" preferences, not from
                    // the saver's own preferences.
                    if (getSharedPreferences("home-v1", MODE_PRIVATE).getBoolean("animations", true)) {
                        scenery.setAlpha(.35f); scenery.animate().alpha(1).setDuration(900).start();
                    }
                }
                // Scheduled even when decoding failed, so one bad file does not stall the
                // slideshow. A slide value of 60 gives 60 × 1000 = 60000 ms.
                main.postDelayed(this::nextScene,
                        SaverPolicy.slideSeconds(getSharedPreferences("home-saver",
                                MODE_PRIVATE).getInt("slide", 60)) * 1000L);
            });
        });
    }

    /**
     * Loads quotes on the worker thread and renders them on the main thread. The next refresh is
     * posted only after a successful load.
     */
    private void market() {
        if (!active) return;
        int token = generation;
        ScreenSaverMarketData.Theme requested = theme.equals("crypto")
                ? ScreenSaverMarketData.Theme.CRYPTO : ScreenSaverMarketData.Theme.CURRENCIES;
        if (!marketShown) detail.setText(l("Loading quotes…", "Завантаження котирувань…", "Загрузка котировок…"));
        worker.execute(() -> {
            try {
                MarketSnapshot snapshot = new ScreenSaverMarketData(getCacheDir())
                        .load(requested, cancellation);
                main.post(() -> {
                    if (!live(token)) return;
                    // The text is laid out as source · status, a blank line, one line per quote
                    // with its as-of time, and then an update stamp if fetchedAtMillis is
                    // positive.
                    StringBuilder text = new StringBuilder(snapshot.source).append(" · ")
                            .append(snapshot.status(HomeLanguage.language(this))).append('\n');
                    for (MarketSnapshot.Quote quote : snapshot.quotes)
                        text.append('\n').append(quote.display()).append("  ·  ").append(quote.asOf);
                    if (snapshot.fetchedAtMillis > 0)
                        text.append("\n\n").append(l("Updated ", "Оновлено ", "Обновлено "))
                                .append(DateFormat.getDateTimeInstance().format(new Date(snapshot.fetchedAtMillis)));
                    marketShown = true;
                    detail.setText(text);
                    main.postDelayed(this::market, ScreenSaverMarketData.refreshInterval(requested));
                });
            } catch (InterruptedIOException expected) {
            }
        });
    }

    private void web() {
        String youtubeId = SaverPolicy.youtubeId(getSharedPreferences("home-saver",
                MODE_PRIVATE).getString("youtube", ""));
        // The video theme needs a valid id; without one it shows a prompt and the clock stays
        // visible.
        if (theme.equals("youtube") && youtubeId.isEmpty()) {
            detail.setText(l("Choose a YouTube video in screensaver settings",
                    "Виберіть відео YouTube в налаштуваннях заставки",
                    "Выберите видео YouTube в настройках заставки"));
            return;
        }
        try {
            final int token = generation;
            // The one-element array lets the watchdog lambdas hold this exact WebView, so a
            // timeout left over from a replaced view does nothing.
            final WebView[] created = new WebView[1];
            created[0] = new WebView(this);
            browser = created[0];
            browser.setBackgroundColor(0xff050a11);
            browser.setFocusable(false);
            WebSettings settings = browser.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Playback may start without a gesture, and file and content access and mixed content
            // are all refused.
            settings.setMediaPlaybackRequiresUserGesture(false);
            browser.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels the navigation. This blocks every top-level
                    // navigation and any subframe load that is not https.
                    return request.isForMainFrame() || !"https".equalsIgnoreCase(request.getUrl().getScheme());
                }

                // Returning true reports the crash as handled, so the app keeps running and falls
                // back to the clock.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (live(token) && browser == view) webFallback();
                    return true;
                }

                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame failures trigger the fallback; errors in subresources are
                    // ignored.
                    if (live(token) && browser == view && request.isForMainFrame()) webFallback();
                }

                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Refuses the connection rather than proceeding past a certificate error.
                    handler.cancel();
                    if (live(token) && browser == view) webFallback();
                }
            });
            browser.setWebChromeClient(new WebChromeClient() {
                @Override public void onReceivedTitle(WebView view, String title) {
                    // The page signals its state through document.title; any unrecognised title is
                    // ignored.
                    if (!live(token) || browser != view) return;
                    if ("tz-stock-ready".equals(title)) stockReady = true;
                    else if ("tz-playing".equals(title)) videoPlaying = true;
                    else if ("tz-error".equals(title)) webFallback();
                }
            });
            // Added beneath the clock panel. The panel is hidden while the page runs and
            // webFallback restores it.
            root.addView(browser, 0, new FrameLayout.LayoutParams(-1, -1));
            scenery.setVisibility(View.GONE);
            clockPanel.setVisibility(View.GONE);
            if (theme.equals("stocks")) {
                browser.loadDataWithBaseURL("https://home.example/",
                        StockScreenSaverHtml.create(HomeLanguage.language(this)),
                        "text/html", "UTF-8", null);
                // If the page has not signalled readiness within 30 s, the clock is shown instead.
                main.postDelayed(() -> {
                    if (live(token) && browser == created[0] && !stockReady) webFallback();
                }, 30000);
            } else {
                browser.loadDataWithBaseURL("https://home.example/", youtubeHtml(youtubeId),
                        "text/html", "UTF-8", null);
                main.postDelayed(() -> {
                    if (live(token) && browser == created[0] && !videoPlaying) webFallback();
                }, 30000);
            }
        } catch (Exception e) { webFallback(); }
    }

    /**
     * Builds a page that loads the player API, mutes the video and starts it. The id is also
     * passed as the playlist, which the loop option repeats. Play state 1 sets the title to
     * "tz-playing", and a player error sets it to "tz-error".
     */
    private static String youtubeHtml(String videoId) {
        return "<!doctype html><html><head><meta name='viewport' "
                + "content='width=device-width,initial-scale=1'><style>html,body,#player{"
                + "width:100%;height:100%;margin:0;background:#050a11;overflow:hidden}"
                + "</style></head><body><div id='player'></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script>"
                + "<script>function onYouTubeIframeAPIReady(){new YT.Player('player',{"
                + "videoId:'" + videoId + "',playerVars:{autoplay:1,loop:1,"
                + "playlist:'" + videoId + "',playsinline:1,origin:'https://home.example'},"
                + "events:{onReady:function(e){e.target.mute();e.target.playVideo()},"
                + "onStateChange:function(e){if(e.data===1)document.title='tz-playing'},"
                + "onError:function(){document.title='tz-error'}}})}</script></body></html>";
    }

    /**
     * Running it again is harmless because destroyWeb returns at once when no browser exists. The
     * scenery stays hidden, so the clock sits on the root colour.
     */
    private void webFallback() {
        if (!active) return;
        destroyWeb();
        clockPanel.setVisibility(View.VISIBLE);
        detail.setText(l("Online theme unavailable · clock mode",
                "Онлайн-тема недоступна · годинник",
                "Онлайн-тема недоступна · часы"));
    }

    private void destroyWeb() {
        WebView view = browser;
        if (view == null) return;
        // The field is cleared first, so late client callbacks that compare browser with view do
        // nothing.
        browser = null;
        view.stopLoading();
        view.onPause();
        root.removeView(view);
        view.setWebChromeClient(null);
        view.setWebViewClient(new WebViewClient());
        // The view is detached and its clients are dropped before destroy().
        view.destroy();
    }

    /**
     * Example: a token of 3 captured before stop() fails here once stop() has raised generation to
     * 4.
     */
    private boolean live(int token) { return active && generation == token; }

    /**
     * Reads in 8 KiB chunks and fails before the total exceeds max. With max 10000, the first 8192
     * bytes pass, and a second full chunk would make 16384, so it throws. The stream is left open.
     */
    private static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > max) throw new IOException("Catalog too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void stopMotion() { if (motion != null) { motion.stop(); motion = null; } }
    /**
     * active and generation change first, so any work in flight becomes dead before its resources
     * are released.
     */
    void stop() {
        active = false;
        generation++;
        stopMotion();
        root.animate().cancel();
        if (weatherBackdrop != null) { weatherBackdrop.close(); weatherBackdrop = null; }
        if (weather != null) { weather.close(); weather = null; }
        main.removeCallbacksAndMessages(null);
        if (cancellation != null) cancellation.cancel();
        // Interrupts a running task and discards queued ones.
        if (worker != null) worker.shutdownNow();
        destroyWeb();
        if (scenery != null) { scenery.animate().cancel(); scenery.setImageDrawable(null); }
        current = null;
        scenes = null;
        // Removes every child that start() added, so the next start() builds on an empty root.
        if (root != null) root.removeAllViews();
    }
}
