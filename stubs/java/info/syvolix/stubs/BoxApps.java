package info.syvolix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

/**
 * Stand-in apps of the box (other programs, not this app's): a package with one exported activity
 * that answers the intent filters given to it. A plain app's `<package>.MainActivity` is launchable
 * (TV and phone launcher categories), so that the app rows and catalogs have something to list; an
 * app that publishes channels or Watch Next also answers its cards' VIEW intents; the box's Settings
 * app answers the settings pages that this app starts. Nothing runs inside them.
 */
public final class BoxApps {
    private BoxApps() {}

    /** The settings pages that this app starts; those of one package carry a `package:` URI. */
    private static final String[] PAGES = {Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MEMORY_CARD_SETTINGS,
            Settings.ACTION_INTERNAL_STORAGE_SETTINGS, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
            Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS};
    private static final String[] PACKAGE_PAGES = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM};

    public static ComponentName install(Context context, String packageName, String label) {
        return install(context, packageName, label, "MainActivity", launcher());
    }

    /** An app that publishes channels or Watch Next: launchable, and the VIEW intents of its cards open in it. */
    public static ComponentName publisher(Context context, String packageName, String label) {
        return install(context, packageName, label, "MainActivity", launcher(), filter(null, Intent.ACTION_VIEW));
    }

    /** The box's Settings app, not in the launcher: `SettingsActivity` answers each settings page. */
    public static ComponentName settings(Context context) {
        return install(context, "com.android.tv.settings", "Settings", "SettingsActivity",
                filter(null, PAGES), filter("package", PACKAGE_PAGES));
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
        info.applicationInfo = application;
        var packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + "." + activityName);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = main.getClassName();
        activity.applicationInfo = application;
        activity.exported = true;
        activity.enabled = true;
        packages.addOrUpdateActivity(activity);
        for (IntentFilter filter : filters) packages.addIntentFilterForActivity(main, filter);
        return main;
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
