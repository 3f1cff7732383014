/*
 * Builds the package-to-activity map by resolving each catalog entry's component with a MAIN
 * intent and keeping only entries that resolve to an activity; the linked map keeps the catalog's
 * order.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/** The launchable apps the companion sees, keyed by package, in LaunchableAppCatalog's order. */
final class CompanionApps {
    private CompanionApps() {}

    static Map<String, ResolveInfo> catalog(Context context) {
        PackageManager packages = context.getPackageManager();
        Map<String, ResolveInfo> result = new LinkedHashMap<>();
        for (LaunchableAppCatalog.AppEntry entry : LaunchableAppCatalog.list(packages, null)) {
            ResolveInfo resolved = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                    .setComponent(entry.component()), 0);
            // A package listed twice keeps its first position but takes the later resolution.
            if (resolved != null && resolved.activityInfo != null) result.put(entry.packageName, resolved);
        }
        return result;
    }
}
