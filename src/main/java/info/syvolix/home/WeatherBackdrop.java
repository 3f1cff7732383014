/*
 * Draws an animated weather scene from a fixed 1920×1080 layout scaled to the view, taking the
 * scene from live weather, from one fixed demo kind, or from a timed demo tour. update() reads the
 * store settings, picks the displayed WeatherScene, the status text and the magnetic panel
 * strings, and selects the photo and sky layers. onDraw() paints the layers back to front and
 * reposts itself about every 33 ms while running() holds. The demo clock advances only while a
 * tour is drawing, and onDraw calls update() again when the clock crosses into a new step. pause,
 * window visibility changes and detach stop the frame loop and reset timing, so the animation does
 * not jump when it restarts.
 */
package info.syvolix.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

/** Generated weather scene drawn as a backdrop. */
final class WeatherBackdrop extends View {
   /**
    * One fill per mountain range, drawn from back (index 0, highest ridge) to front, and blended
    * toward a dark tone at night.
    */
   private static final int[] MOUNTAINS = {0xFF203948, 0xFF152B39, 0xFF0C1D2B};
   private final Context context;
   private final HomeStore store;
   private final WeatherRepository weather;
   private final boolean saver;
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Path path = new Path();
   /**
    * Particle positions in layout coordinates, plus a size factor from 0.5 to 1.5, reused by index
    * on every frame for precipitation.
    */
   private final float[] x = new float[150];
   private final float[] y = new float[150];
   private final float[] size = new float[150];
   private boolean active, animate, resumed, closed, photographic;

   /**
    * Uptime of the previous drawn frame; 0 means there is no previous frame, so the next frame
    * adds no animation time.
    */
   private long last;
   /**
    * Accumulated animation seconds that drive every moving layer.
    */
   private float time;
   private String status = "";
   private String magneticTitle = "";
   private String magneticValues = "";
   private int magneticPanelColor = 0xC0081420, magneticColor;
   private final WeatherSky atmosphere = new WeatherSky();
   /**
    * Invalidates only while running(), so a callback still queued after pausing draws nothing.
    */
   private final Runnable frame = () -> {
      if (running()) invalidate();
   };
   final WeatherPhoto photo;
   final SpaceWeatherRepository space;
   final WeatherDemo.Clock demoClock = new WeatherDemo.Clock();
   private String mode = "auto";
   /**
    * interval is the length of one demo step in ms, and demoStep is the index of the step
    * currently shown.
    */
   private long interval = 30_000, demoStep;
   /**
    * Placeholder scene used until the first update() picks a real one.
    */
   private WeatherScene scene = new WeatherScene("unknown", 3, 0, 1, 0, false);
   /**
    * Frame count and draw-time totals, updated by every onDraw that gets past its early return.
    */
   int frames;
   long totalDrawNanos, maxDrawNanos;

   WeatherBackdrop(Context context, HomeStore store, WeatherRepository weather, boolean saver) {
      super(context);
      this.context = context;
      this.store = store;
      this.weather = weather;
      this.saver = saver;
      photo = new WeatherPhoto(context, this::invalidate);
      space = new SpaceWeatherRepository(context, this::update);
      setTag("weather-backdrop"); setFocusable(false); setClickable(false);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      var random = new Random(1979); // stable pseudo-random particles
      // Spread over the whole layout area, so the canvas scale maps the particles onto any view
      // size.
      for (int i = 0; i < x.length; i++) { x[i] = random.nextFloat() * 1920; y[i] = random.nextFloat() * 1080; size[i] = random.nextFloat() + .5f; }
      // Stays hidden until update() finds the backdrop enabled.
      setVisibility(GONE);
   }

   /**
    * Passes a null repository when the activity has no weather, which makes update() treat the
    * state as missing and the zone as UTC.
    */
   WeatherBackdrop(MainActivity activity) { this(activity, activity.store, activity.weather == null ? null : activity.weather.repo, false); }

   /**
    * Saver mode shows the backdrop whatever the preference says.
    */
   boolean enabled() { return saver || store.bool("weather-wallpaper", false); }
   void resume() { resumed = true; photo.retryOnResume(); update(); }
   /**
    * Ticking with running=false makes the clock forget its last timestamp, so the paused period is
    * never added to demo time.
    */
   void pause() { resumed = false; demoClock.tick(0, false); removeCallbacks(frame); space.setActive(false); last = 0; }
   void close() { pause(); closed = true; space.close(); photo.close(); }

   void update() {
      if (closed) return;
      boolean enabled = enabled();
      setVisibility(enabled ? VISIBLE : GONE);
      removeCallbacks(frame);
      active = enabled;
      magneticPanelColor = WeatherPanels.color(store, WeatherPanels.MAGNETIC, 0xFF081420);
      animate = enabled && store.bool("weather-animation", true) && HomeMotion.enabled(context);
      var next = saver ? "auto" : store.text("weather-scene", "auto");
      // Changing mode restarts the demo clock, so a new tour begins at step 0.
      if (!mode.equals(next)) { mode = next; demoClock.reset(); }
      interval = WeatherDemo.intervalMillis(store.number("weather-demo-seconds", 30));
      // For example, 95 000 ms elapsed with a 30 000 ms interval gives step 3.
      demoStep = demoClock.elapsed / interval;
      photographic = (saver ? context.getSharedPreferences("home-saver", 0).getString("weather-style", "material") : store.text("weather-style", "material")).equals("photo");
      if (!animate) demoClock.tick(0, false);
      // Space weather is only kept active in auto mode while resumed and with the magnetic option
      // on.
      space.setActive(enabled && resumed && mode.equals("auto") && store.bool("weather-magnetic", true));
      // When disabled, the photo selection is cleared and timing is reset before returning, so
      // nothing stale shows when re-enabled.
      if (!enabled) {
         last = 0;
         demoClock.reset();
         photo.select("");
         return;
      }
      WeatherState state = weather == null ? null : weather.state();
      var zone = weather == null ? "UTC" : weather.prefs.getString("zone", "UTC");
      // The live scene is computed in every mode because demo scenes reuse its intensity.
      var sceneState = WeatherScene.live(state, zone, System.currentTimeMillis(), store.number("weather-intensity", 1), store.bool("weather-magnetic", true) && space.storm());
      status = !mode.equals("auto") ? WeatherBackdropSettings.l("Демонстрация погоды", "Демонстрація погоди", "Weather demonstration") : state == null ? WeatherBackdropSettings.l("Нет свежей погоды", "Немає свіжої погоди", "No recent weather") : "";
      var display = sceneState;
      // A mode naming a single kind shows that kind with the stored phase and season settings.
      if (Arrays.asList(WeatherScene.KINDS).contains(mode))
         display = new WeatherScene(mode, store.number("weather-phase", 1),
            store.number("weather-season", 0), sceneState.intensity, 4, false);
      if (WeatherDemo.tour(mode)) {
         display = WeatherDemo.scene(demoStep, mode.equals("tour-all"),
            store.number("weather-phase", 1), store.number("weather-season", 0),
            sceneState.intensity);
      }
      // Tour status counts from 1, for example step 17 of the 15-kind tour shows "3 / 15".
      if (!mode.equals("auto")) status = WeatherBackdropSettings.l("Демо · ", "Демо · ", "Demo · ") + WeatherBackdropSettings.name(display.kind)
         + (WeatherDemo.tour(mode) ? " · " + ((demoStep % (mode.equals("tour-all") ? WeatherScene.VARIANTS : 15)) + 1) + " / " + (mode.equals("tour-all") ? WeatherScene.VARIANTS : 15) : "");
      boolean spacePanel = mode.equals("auto") && store.bool("weather-magnetic", true);
      magneticTitle = spacePanel ? WeatherDetails.magneticTitle(space.data, System.currentTimeMillis()) : "";
      magneticValues = spacePanel ? WeatherDetails.magneticValues(space.data) : "";
      // Computed even when the panel is hidden; onDraw only uses it when the title is not empty.
      magneticColor = WeatherDetails.magneticColor(space.data, System.currentTimeMillis());
      photo.select(photographic && !display.kind.equals("unknown") ? WeatherDemo.photo(display) : "");
      sceneState = display;
      scene = sceneState;
      atmosphere.select(sceneState, time, animate);
      invalidate();
   }

   /**
    * Every condition must hold for frames to be reposted, including the window being visible.
    */
   private boolean running() { return !closed && resumed && active && animate && isShown() && getWindowVisibility() == VISIBLE; }
   @Override protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // The null check covers calls that arrive before field initializers have run. Any visibility
      // change drops the pending frame and resets timing.
      if (frame != null) { removeCallbacks(frame); last = 0; demoClock.tick(0, false); if (visibility == VISIBLE && resumed) invalidate(); }
   }
   @Override protected void onDetachedFromWindow() { removeCallbacks(frame); last = 0; demoClock.tick(0, false); super.onDetachedFromWindow(); }

   @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Returning here also skips the repost at the end, which ends the frame loop.
      if (!active || closed) return;
      long started = System.nanoTime();
      var sky = atmosphere;
      long now = SystemClock.uptimeMillis();
      demoClock.tick(now, running() && WeatherDemo.tour(mode));
      // Crossing a step boundary calls update() to swap in the next tour scene, and update()
      // invalidates again.
      if (WeatherDemo.tour(mode) && demoClock.elapsed / interval != demoStep) update();
      // Each step is capped at 0.08 s, so a 500 ms stall adds only 0.08 s, and the first frame
      // after a reset adds nothing.
      if (running() && last != 0) time += Math.min(.08f, (now - last) / 1000f);
      last = now;
      int save = canvas.save();
      // All later coordinates are in the 1920×1080 layout.
      canvas.scale(getWidth() / 1920f, getHeight() / 1080f);
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.FILL);
      sky.background(canvas, time);
      // Photo lighting is only applied when a photo actually drew.
      boolean photoLoaded = photographic && photo.draw(canvas, time, scene, animate);
      if (photoLoaded) sky.photoLighting(canvas, time);
      var kind = scene.kind;
      boolean night = WeatherAtmosphere.night(scene);
      sky.objects(canvas, time, photoLoaded);
      // Draws intensity+3 translucent ribbons, each closed between an upper wave near 190+32·band
      // and a lower wave near 390+28·band across 33 points.
      if (kind.equals("aurora") || scene.magnetic) {
         for (int band = 0; band < scene.intensity + 3; band++) {
            path.reset();
            for (int i = 0; i <= 32; i++) {
               float px = i * 60, py = 190 + band * 32 + (float) Math.sin(i * .19 + time * .12 + band) * 75;
               if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            for (int i = 32; i >= 0; i--) path.lineTo(i * 60, 390 + band * 28 + (float) Math.sin(i * .19 + time * .12 + band) * 70);
            path.close();
            paint.setColor(band % 2 == 0 ? 0x1735EFC9 : 0x19A167EF);
            canvas.drawPath(path, paint);
         }
      }
      sky.clouds(canvas, time, photoLoaded);
      // Painted mountains are skipped whenever a photo is shown.
      for (int range = 0; range < (photoLoaded ? 0 : 3); range++) {
         path.reset(); path.moveTo(0, 1080);
         for (int i = 0; i <= 24; i++) {
            float px = i * 80;
            float py = 800 + range * 70 + (float) Math.sin(i * .8 + range * 2) * 48 + (float) Math.sin(i * 1.7) * 22;
            path.lineTo(px, py);
         }
         path.lineTo(1920, 1080); path.close();
         paint.setColor(night ? WeatherAtmosphere.blend(MOUNTAINS[range], 0xFF020715, .65f) : MOUNTAINS[range]);
         canvas.drawPath(path, paint);
      }

      // For example, intensity 1 gives 100 particles.
      int count = 50 + scene.intensity * 50;
      boolean snow = kind.equals("snow") || kind.equals("blizzard") || kind.equals("frost"), rain = kind.equals("rain") || kind.equals("thunder") || kind.equals("sleet"), hail = kind.equals("hail");
      if (snow || rain || hail) for (int i = 0; i < count; i++) {
         // Sleet alternates between flakes and rain streaks.
         boolean flake = snow || (kind.equals("sleet") && i % 2 == 0);
         float speed = flake ? 18 : hail ? 180 : 430;
         if (kind.equals("blizzard")) speed = 75;
         // Wrapping over 1140 and shifting by 30 lets particles enter and leave just outside the
         // visible band.
         float fy = (y[i] + time * speed * size[i]) % 1140 - 30;
         float fx = (x[i] + time * (kind.equals("blizzard") ? 120 : scene.wind * 3) * size[i] + (flake ? (float) Math.sin(time * .6 + i) * 18 : 0)) % 2000 - 40;
         paint.setColor(flake ? 0x99DCEEF7 : 0x669BC8E4); paint.setStrokeWidth(flake ? 1.2f : 1.1f);
         if (flake || hail) canvas.drawCircle(fx, fy, size[i] * (hail ? 2.8f : 2.1f), paint);
         else canvas.drawLine(fx, fy, fx - scene.wind * .7f - 3, fy + size[i] * 19, paint);
         // Every fifth flake gets a small cross to look like a crystal.
         if (flake && i % 5 == 0) {
            canvas.drawLine(fx - 4, fy, fx + 4, fy, paint); canvas.drawLine(fx, fy - 4, fx, fy + 4, paint);
         }
      }
      // With a photo, haze comes from the sky layer; without one, the painted ovals below stand in
      // for it.
      if (photoLoaded && (kind.equals("fog") || kind.equals("dust") || kind.equals("blizzard") || kind.equals("heat"))) sky.haze(canvas, time, kind);
      if (!photoLoaded && (kind.equals("fog") || kind.equals("dust") || kind.equals("blizzard"))) {
         for (int i = 0; i < 5 + scene.intensity * 3; i++) {
            // Ovals drift at 12 units per second and wrap over 2700 units, starting 400 units left
            // of the screen.
            float px = ((i * 310 + time * 12) % 2700) - 400, py = 400 + (i % 4) * 160;
            paint.setColor(kind.equals("dust") ? 0x20B7A27B : 0x14889FAB);
            canvas.drawOval(px, py, px + 950, py + 230, paint);
         }
      }
      if (!photoLoaded && kind.equals("heat")) {
         paint.setColor(0x13FFC069);
         for (int i = 0; i < 6 + scene.intensity * 3; i++) {
            float px = i * 170 + (float) Math.sin(time * .3 + i) * 24;
            canvas.drawOval(px, 750, px + 150, 1060, paint);
         }
      }
      if (kind.equals("meteor")) {
         paint.setColor(0x88A2E5F0); paint.setStrokeWidth(2);
         for (int i = 0; i < scene.intensity + 1; i++) {
            // p is each meteor's progress from 0 to 1, offset by a third per meteor; x runs from
            // -100 to 2100.
            float p = (time * .07f + i * .33f) % 1, ox = 2200 * p - 100, oy = 100 + i * 130 + p * 190;
            canvas.drawLine(ox, oy, ox - 90, oy - 20, paint);
         }
      }
      if (kind.equals("thunder")) {
         paint.setColor(0x5555CDDD); paint.setStrokeWidth(2); path.reset();
         path.moveTo(1550, 220); path.lineTo(1505, 300); path.lineTo(1535, 292); path.lineTo(1470, 390);
         // Fill is restored because the layers after this expect a fill style.
         paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
      }
      if (!status.isEmpty()) {
         paint.setColor(0xFFBFD5DF); paint.setTextSize(19); canvas.drawText(status, 36, 970, paint);
      }
      if (!magneticTitle.isEmpty()) {
         paint.setTextSize(25);
         // Wide enough for the longer line plus 20 units of padding on each side, with the right
         // edge fixed at 1884.
         float widest = Math.max(paint.measureText(magneticTitle), paint.measureText(magneticValues)) + 40;
         // Saver mode raises the panel.
         float bottom = saver ? 880 : 1044;
         paint.setColor(magneticPanelColor);
         canvas.drawRoundRect(1884 - widest, bottom - 82, 1884, bottom, 16, 16, paint);
         paint.setColor(magneticColor);
         canvas.drawText(magneticTitle, 1884 - widest + 20, bottom - 49, paint);
         paint.setTextSize(22); paint.setColor(0xFFD4E2EE);
         canvas.drawText(magneticValues, 1884 - widest + 20, bottom - 18, paint);
      }
      canvas.restoreToCount(save);
      frames++;
      long drawTime = System.nanoTime() - started;
      maxDrawNanos = Math.max(drawTime, maxDrawNanos); totalDrawNanos += drawTime;
      // Removing first keeps at most one pending frame, giving roughly 30 frames per second.
      removeCallbacks(frame); if (running()) postDelayed(frame, 33);
   }
}
