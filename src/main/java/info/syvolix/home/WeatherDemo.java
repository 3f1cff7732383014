/*
 * Supplies the demo modes: it recognises tour modes, maps a step number to a WeatherScene, picks a
 * photo category for a scene, limits the step interval, and provides a Clock that only accumulates
 * time while ticked as running.
 */
package info.syvolix.home;

final class WeatherDemo {
   static boolean tour(String mode) {
      return "tour".equals(mode) || "tour-all".equals(mode);
   }

   static WeatherScene scene(long elapsedStep, boolean allCombinations, int baseTime,
                             int baseSeason, int baseIntensity) {
      long count = allCombinations ? WeatherScene.VARIANTS : 15;
      // floorMod keeps negative steps inside the range.
      int sequence = (int) Math.floorMod(elapsedStep, count);
      String kind = WeatherScene.KINDS[sequence % 15];
      int time = baseTime;
      int season = baseSeason;
      int intensity = baseIntensity;
      if (allCombinations) {
         // For example, sequence 37 gives kind index 7 and group 2, so time 2, season 0, intensity
         // 0.
         int group = sequence / 15;
         time = group % 4;
         group /= 4;
         season = group % 4;
         intensity = group / 4;
      }
      return new WeatherScene(kind, time, season, intensity, 4, false);
   }

   static String photo(WeatherScene scene) {
      // Night dust, or night clear, fair or heat with cloud cover of at least 0.7, uses the rain
      // photo.
      if (scene.phase == 3 && (scene.kind.equals("dust") || ((scene.kind.equals("clear")
            || scene.kind.equals("fair") || scene.kind.equals("heat"))
            && scene.cloudCover >= .7f)))
         return "rain";
      return switch (scene.kind) {
         case "rain", "thunder", "hail", "fog", "cloudy" -> "rain";
         case "snow", "blizzard", "frost", "sleet" -> "winter";
         case "aurora", "meteor" -> "night";
         default -> scene.phase == 3 ? "night" : "day";
      };
   }

   static long intervalMillis(int seconds) {
      // Only 15 and 60 are kept; any other value becomes 30 seconds.
      return (seconds == 15 || seconds == 60 ? seconds : 30) * 1000L;
   }

   static final class Clock {
      long elapsed;
      private long last = -1;

      void tick(long now, boolean running) {
         // Forgetting the last timestamp keeps idle gaps out of elapsed, and Math.max ignores time
         // going backwards.
         if (!running) { last = -1; return; }
         if (last >= 0) elapsed += Math.max(0, now - last);
         last = now;
      }

      void reset() {
         elapsed = 0;
         last = -1;
      }
   }
}
