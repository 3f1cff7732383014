package info.syvolix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

/**
 * Stand-in apps of the box (other programs, not this app's): a package, version 1.0 (code 1), with
 * exported activities that answer the intent filters given to them. A plain app's
 * `<package>.MainActivity` is launchable (TV and phone launcher categories), so that the app rows and
 * catalogs have something to list; an app that publishes channels or Watch Next also answers its
 * cards' VIEW intents; AI VISION also has its movie panel; the box's Settings app answers the
 * settings pages that this app starts and shows a slice; a Realtek box has its display slices.
 * Nothing runs inside them.
 */
public final class BoxApps {
    private BoxApps() {}

    /** The settings pages that this app starts; those of one package carry a `package:` URI. */
    private static final String[] PAGES = {Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MEMORY_CARD_SETTINGS,
            Settings.ACTION_INTERNAL_STORAGE_SETTINGS, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
            Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS};
    private static final String[] PACKAGE_PAGES = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM};

    public static ComponentName install(Context context, String packageName, String label) {
        return install(context, packageName, label, "MainActivity", launcher());
    }

    /** An app that publishes channels or Watch Next: launchable, and the VIEW intents of its cards open in it. */
    public static ComponentName publisher(Context context, String packageName, String label) {
        return install(context, packageName, label, "MainActivity", launcher(), filter(null, Intent.ACTION_VIEW));
    }

    /** AI VISION: launchable, and its `MoviePanelEntryActivity` opens and toggles the movie side panel. */
    public static ComponentName vision(Context context) {
        String vision = "info.syvolix.g2svision";
        ComponentName main = install(context, vision, "AI VISION", "MainActivity", launcher());
        activity(context, vision, "MoviePanelEntryActivity",
                filter(null, vision + ".OPEN_PANEL", vision + ".TOGGLE_PANEL"));
        return main;
    }

    /**
     * The box's Settings app, not in the launcher: `SettingsActivity` answers each settings page and
     * `slice.SliceActivity` shows the slice in its `slice_uri` extra (started by name, as a VIEW).
     */
    public static ComponentName settings(Context context) {
        String settings = "com.android.tv.settings";
        ComponentName main = install(context, settings, "Settings", "SettingsActivity",
                filter(null, PAGES), filter("package", PACKAGE_PAGES));
        activity(context, settings, "slice.SliceActivity", filter(null, Intent.ACTION_VIEW));
        return main;
    }

    /** A Realtek box's display slices (GX1, X12, GB1), which the Settings app's SliceActivity shows. */
    public static void realtekSlices(Context context) {
        ProviderInfo slices = new ProviderInfo();
        slices.authority = "com.realtek.slices.sliceprovider";
        slices.packageName = "com.realtek.slices";
        slices.name = "com.realtek.slices.SliceProvider";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(slices);
    }

    /** Installs packageName with one exported activity, `<packageName>.<activityName>`, that answers filters. */
    private static ComponentName install(Context context, String packageName, String label, String activityName,
            IntentFilter... filters) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        application.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.setLongVersionCode(1);
        info.applicationInfo = application;
        shadowOf(context.getPackageManager()).installPackage(info);
        return activity(context, packageName, activityName, filters);
    }

    /** Adds the exported activity `<packageName>.<activityName>` to an installed packageName, answering filters. */
    private static ComponentName activity(Context context, String packageName, String activityName,
            IntentFilter... filters) {
        var packages = shadowOf(context.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + "." + activityName);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = component.getClassName();
        activity.exported = true;
        activity.enabled = true;
        packages.addOrUpdateActivity(activity);
        for (IntentFilter filter : filters) packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        return filter;
    }

    /** The actions, in the DEFAULT category that a started intent needs, with data of scheme if given. */
    private static IntentFilter filter(String scheme, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        return filter;
    }
}
