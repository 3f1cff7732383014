/*
 * Builds a list of launchable apps with one entry per package. It queries leanback-launcher
 * activities first and regular launcher activities second, so the leanback entry wins for a
 * package that has both. Disabled entries, entries with an empty package or class, and the
 * excluded package are dropped. The result is sorted by lower-cased label.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists launchable apps from LEANBACK_LAUNCHER and LAUNCHER activities.
 * When a package appears in both, its leanback entry is kept.
 */
final class LaunchableAppCatalog {
  private LaunchableAppCatalog() {}

  static List<AppEntry> list(PackageManager packageManager, String excludedPackage) {
    return merge(query(packageManager, Intent.CATEGORY_LEANBACK_LAUNCHER),
        query(packageManager, Intent.CATEGORY_LAUNCHER), excludedPackage);
  }

  private static List<AppEntry> query(PackageManager packageManager,
      String category) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(category);
    List<AppEntry> entries = new ArrayList<>();
    for (ResolveInfo resolved : packageManager.queryIntentActivities(launcher, 0)) {
      if (resolved.activityInfo == null
          || resolved.activityInfo.applicationInfo == null) {
        continue;
      }
      ApplicationInfo application = resolved.activityInfo.applicationInfo;
      // If the label loads as null, the package name is used; the entry constructor also replaces
      // a blank label.
      CharSequence label = resolved.loadLabel(packageManager);
      entries.add(new AppEntry(resolved.activityInfo.packageName,
          resolved.activityInfo.name,
          label != null ? label.toString() : resolved.activityInfo.packageName,
          application.enabled && resolved.activityInfo.enabled));
    }
    return entries;
  }

  static List<AppEntry> merge(List<AppEntry> leanback, List<AppEntry> launcher,
      String excludedPackage) {
    // The map is keyed by package, so only the first entry seen for each package survives.
    Map<String, AppEntry> unique = new LinkedHashMap<>();
    append(unique, leanback, excludedPackage);
    append(unique, launcher, excludedPackage);
    List<AppEntry> sorted = new ArrayList<>(unique.values());
    // `Collections.sort` is stable, so apps with equal labels keep their leanback-first insertion
    // order.
    Collections.sort(sorted, Comparator.comparing(
        entry -> entry.label.toLowerCase(Locale.ROOT)));
    return sorted;
  }

  private static void append(Map<String, AppEntry> unique, List<AppEntry> source,
      String excludedPackage) {
    if (source == null) {
      return;
    }
    for (AppEntry entry : source) {
      // A null `excludedPackage` never equals a package name, so in that case nothing is excluded.
      if (entry == null || !entry.enabled || entry.packageName.isEmpty()
          || entry.className.isEmpty()
          || entry.packageName.equals(excludedPackage)) {
        continue;
      }
      // `putIfAbsent` keeps the earlier entry; this is how leanback entries win over launcher
      // entries.
      unique.putIfAbsent(entry.packageName, entry);
    }
  }

  static final class AppEntry {
    final String packageName;
    final String className;
    final String label;
    final boolean enabled;

    AppEntry(String packageName, String className, String label,
        boolean enabled) {
      // Null names become empty strings, which `append` then rejects. A null or blank label falls
      // back to the package name, and other labels are trimmed.
      this.packageName = packageName == null ? "" : packageName;
      this.className = className == null ? "" : className;
      this.label = label == null || label.trim().isEmpty()
          ? this.packageName : label.trim();
      this.enabled = enabled;
    }

    ComponentName component() {
      return new ComponentName(packageName, className);
    }
  }
}
