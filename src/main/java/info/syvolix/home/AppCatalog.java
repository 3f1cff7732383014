/*
 * Builds the list of launchable apps. Leanback launcher activities are queried first, then
 * ordinary launcher ones. Activities that are not exported or belong to this app are dropped, and
 * so are ordinary entries from packages that already have a leanback activity. Entries are keyed
 * by flattened component so duplicates keep the first hit, then sorted by lower-cased label.
 */
package info.syvolix.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppCatalog {
    public static final class AppEntry {
        public final String component;
        public final String label;
        public final Drawable image;
        public final boolean nonTv;

        AppEntry(String component, String label, Drawable image, boolean nonTv) {
            this.component = component;
            this.label = label;
            this.image = image;
            this.nonTv = nonTv;
        }
    }

    static final String NON_TV_ROW = "non-tv-app-order";

    /**
     * True only for the two ids whose rows are built from this catalog.
     */
    static boolean isCatalogRow(String id) {
        return "all-app-order".equals(id) || NON_TV_ROW.equals(id);
    }

    /**
     * Joins component, label and non-TV flag for each entry in order, so a change to any of them
     * or to the order gives a different string.
     */
    static String signature(List<AppEntry> applications) {
        StringBuilder value = new StringBuilder();
        for (AppEntry entry : applications)
            value.append(entry.component).append('\n').append(entry.label).append('\n').append(entry.nonTv).append('\n');
        return value.toString();
    }

    public static List<AppEntry> load(Context context) {
        PackageManager manager = context.getPackageManager();
        LinkedHashMap<String, AppEntry> byComponent = new LinkedHashMap<>();
        Set<String> tvPackages = new HashSet<>();
        // Leanback comes first so tvPackages is complete before the plain-launcher pass checks it.
        String[] categories = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        for (String category : categories) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            List<ResolveInfo> matches = manager.queryIntentActivities(intent, 0);
            for (ResolveInfo match : matches) {
                // && binds tighter than ||, so the tvPackages test applies only in the
                // CATEGORY_LAUNCHER pass.
                if (!match.activityInfo.exported
                        || match.activityInfo.packageName.equals(context.getPackageName())
                        || category.equals(Intent.CATEGORY_LAUNCHER)
                        && tvPackages.contains(match.activityInfo.packageName))
                    continue;
                if (category.equals(Intent.CATEGORY_LEANBACK_LAUNCHER))
                    tvPackages.add(match.activityInfo.packageName);
                ComponentName name = new ComponentName(match.activityInfo.packageName, match.activityInfo.name);
                String component = name.flattenToString();
                if (byComponent.containsKey(component)) continue;
                // The supplier prefers the activity's banner and falls back to its icon.
                Drawable image = ImageCache.get(context).appIcon(match.activityInfo.packageName, component, () -> {
                    Drawable banner = match.activityInfo.loadBanner(manager);
                    return banner == null ? match.loadIcon(manager) : banner;
                });
                byComponent.put(component, new AppEntry(
                        component,
                        match.loadLabel(manager).toString(),
                        image,
                        Intent.CATEGORY_LAUNCHER.equals(category)));
            }
        }
        ArrayList<AppEntry> entries = new ArrayList<>(byComponent.values());
        // List.sort is stable, so entries with the same label keep their discovery order;
        // Locale.ROOT keeps the ordering independent of the device locale.
        entries.sort(Comparator.comparing(entry -> entry.label.toLowerCase(Locale.ROOT)));
        return entries;
    }
}
