/*
 * Checks that a launcher component recorded as the stock home is allowed for a device profile, and
 * that a captured shell dump confirms it. `valid` applies the per-profile allow-lists. `verified`
 * first calls `valid`, then splits the dump at four markers. It then checks three things: the home
 * section ends with the component, the window section shows it focused for user 0, and the stock
 * and recovery sections report the expected `enabled=` states. The overloads without a profile
 * pass an empty profile, so only the fallback launcher list applies to them.
 */
package info.syvolix.g2modifier;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that a stock launcher baseline is admissible for a profile and is
 * confirmed by a dump. The recovery state is optional (-1 skips its check).
 */
public final class HomeRollbackPolicy {
  /**
   * Multiline mode makes `^` and `$` match at each line, so this is true only when some line is
   * exactly `TIME_AUTO=1`, optionally ending in a carriage return. A null content gives false.
   */
  public static boolean automaticTimeEnabled(String content) {
    return content != null && Pattern.compile(
        "(?m)^TIME_AUTO=1\\r?$").matcher(content).find();
  }

  /** Returns an Integer or Long state within -1..1, otherwise -2. */
  public static int stateValue(Object value) {
    // Only boxed Integer or Long values count; a Short, a String or null yields -2.
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      return -2;
    }
    // Reading the value as a long keeps large Long values from wrapping into range: Long 1 gives
    // 1, Long 5 gives -2, and Integer -1 gives -1.
    long state = ((Number) value).longValue();
    return state >= -1 && state <= 1 ? (int) state : -2;
  }

  public static boolean verified(String dump, String stock, int stockState,
      int recoveryState) {
    return verified("", dump, stock, stockState, recoveryState);
  }

  public static boolean verified(String profile, String dump, String stock,
      int stockState, int recoveryState) {
    if (!valid(profile, stock, stockState, recoveryState) || dump == null) {
      return false;
    }
    // The limit of -1 keeps trailing empty sections, so a dump ending right after `__RECOVERY__`
    // still splits into five parts. The sections are read by position, so the markers are expected
    // in the order HOME, WINDOW, STOCK, RECOVERY.
    String[] sections = dump.split(
        "__HOME__|__WINDOW__|__STOCK__|__RECOVERY__", -1);
    if (sections.length != 5) {
      return false;
    }

    // Only the last non-blank line of the home section is compared, and the match must be exact.
    String[] lines = sections[1].trim().split("\\r?\\n");
    if (!lines[lines.length - 1].equals(stock)) {
      return false;
    }

    // `valid` has already required a slash in the component. A short class name is expanded with
    // the package, so `com.google.android.tvlauncher/.MainActivity` becomes the target
    // `com.google.android.tvlauncher/com.google.android.tvlauncher.MainActivity`.
    String[] parts = stock.split("/");
    String activity = parts[1].startsWith(".")
        ? parts[0] + parts[1]
        : parts[1];
    String target = parts[0] + "/" + activity;
    // The component must follow `u0 ` and be followed by whitespace or `}`, so a longer class name
    // sharing the same prefix does not match.
    Pattern userZeroFocus = Pattern.compile(
        "mCurrentFocus=.*\\bu0 " + Pattern.quote(target) + "[\\s}]");
    if (!userZeroFocus.matcher(sections[2]).find()) {
      return false;
    }
    // A missing state reads as -2, which never equals a `stockState` of 0 or 1. A `recoveryState`
    // of -1 skips the recovery section.
    return state(sections[3]) == stockState
        && (recoveryState == -1 || state(sections[4]) == recoveryState);
  }

  /**
   * Only the first line starting with `User 0:` that carries `enabled=` digits counts; if there is
   * none, the result is -2.
   */
  private static int state(String information) {
    Matcher matcher = Pattern.compile(
        "User 0:[^\\r\\n]*enabled=([0-9]+)").matcher(information);
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : -2;
  }

  public static boolean valid(String stock, int stockState,
      int recoveryState) {
    return valid("", stock, stockState, recoveryState);
  }

  public static boolean valid(String profile, String stock, int stockState,
      int recoveryState) {
    // The stock state must be 0 or 1, and the recovery state must be -1, 0 or 1.
    if (stockState < 0 || stockState > 1 || recoveryState < -1
        || recoveryState > 1) {
      return false;
    }
    if ("TANIX_W2".equals(profile)) {
      return "com.oranth.tvlauncher/.MainActivity".equals(stock);
    }
    if ("X98_S500".equals(profile)) {
      // This requires a package of at least two dotted segments, a slash, and a class name that
      // may start with a dot.
      if (stock == null || !stock.matches(
          "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+/"
          + "\\.?[A-Za-z][A-Za-z0-9_.]*")) {
        return false;
      }
      // Only a stable real launcher is admissible.
      String component = stock.toLowerCase(Locale.ROOT);
      return !component.startsWith("info.syvolix.home/")
          && !component.startsWith("com.android.settings/")
          && !component.startsWith("com.android.tv.settings/")
          && !component.startsWith("com.google.android.tungsten.setupwraith/")
          && !component.contains("setupwizard")
          && !component.endsWith("fallbackhome")
          && !component.endsWith("resolveractivity");
    }
    if ("TOX1".equals(profile)) {
      return "com.droidlogic.mboxlauncher/.Launcher".equals(stock)
          || "com.android.launcher3/.Launcher".equals(stock);
    }
    if ("UGOOS_AM6".equals(profile) || "UGOOS_X2_CUBE".equals(profile)) {
      return "com.android.launcher3/.Launcher".equals(stock);
    }
    // On UGOOS_X3 the stock launcher must be tvlauncher; if it is, the check falls through to the
    // shared list below, which accepts it.
    if ("UGOOS_X3".equals(profile)
        && !"com.google.android.tvlauncher/.MainActivity".equals(stock)) {
      return false;
    }
    // Any other profile, including the empty one, ends up here. The two Google TV launchers are
    // accepted for all of them, and other launchers only for the profiles named.
    return "com.google.android.apps.tv.launcherx/.home.HomeActivity"
        .equals(stock)
        || "com.google.android.tvlauncher/.MainActivity".equals(stock)
        || (("AM9_PRO".equals(profile)
            || "UGOOS_SK1".equals(profile))
            && "com.uapplication.launcher/.LauncherActivity".equals(stock))
        || (LauncherDeviceRules.nativeUgoos(profile)
            && "com.android.launcher3/.Launcher".equals(stock))
        || ("TOX3".equals(profile)
            && "com.android.launcher3/.uioverrides.QuickstepLauncher"
            .equals(stock));
  }
}
