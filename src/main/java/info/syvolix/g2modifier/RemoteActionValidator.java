/*
 * Turns an action string into an Intent to start. Fixed "syvolix:" shortcut strings map straight
 * to this app's screens or to the search app. Any other string is parsed as an intent: URI and
 * must pass a chain of checks before it is pinned to an explicit component with only the new-task
 * flag. A rejection throws IllegalArgumentException with a short reason;
 * RemoteBindingStore.initializeInstallerDefaults lets that exception propagate to refuse a
 * default.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

public final class RemoteActionValidator {
    public static Intent parse(Context context, String uri) throws Exception {
        // The shortcuts are compared before the null check, so a null string falls through to the
        // size check below.
        if ("syvolix:player".equals(uri)) return PlayerModuleActivity.destination(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:all-apps".equals(uri)) return new Intent(Intent.ACTION_MAIN)
                .setClassName(context.getPackageName(), "info.syvolix.home.MainActivity")
                .putExtra("info.syvolix.home.OPEN_APPS", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ("syvolix:stesh-app".equals(uri)) {
            Intent app = context.getPackageManager().getLeanbackLaunchIntentForPackage("ua.tvsearch.app");
            if (app == null) app = context.getPackageManager().getLaunchIntentForPackage("ua.tvsearch.app");
            if (app == null) throw new IllegalArgumentException("STESH is not installed");
            // The launch intent is serialized and fed back through parse, so it passes the same
            // generic checks as an entered URI and ends up with only FLAG_ACTIVITY_NEW_TASK.
            return parse(context, app.toUri(Intent.URI_INTENT_SCHEME));
        }
        // Also validated through parse; SINGLE_TOP and CLEAR_TOP are added after the generic path
        // has set NEW_TASK.
        if ("syvolix:stesh-search".equals(uri)) return parse(context, new Intent("ua.tvsearch.app.action.START_VOICE")
                .setClassName("ua.tvsearch.app", "ua.tvsearch.app.MainActivity")
                .putExtra("ua.tvsearch.app.extra.START_VOICE", true)
                .toUri(Intent.URI_INTENT_SCHEME)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if ("syvolix:info-overlay".equals(uri)) return new Intent(context, OverlayToggleActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:remote-buttons".equals(uri)) return new Intent(context, RemoteButtonsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:power-menu".equals(uri)) return new Intent(context, PowerMenuActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:quick-settings".equals(uri)) return new Intent(context, QuickSettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:recent-apps".equals(uri)) return new Intent(context, RecentAppsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("syvolix:native-ai".equals(uri)) {
            // nativePicture runs while the string is being parsed, so its effect happens even if
            // the caller never starts the returned intent.
            RemotePanelActions.nativePicture(context);
            return new Intent(context, NativePictureActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Strings longer than 8192 characters are rejected before parsing.
        if (uri == null || uri.isEmpty() || uri.length() > 8192) {
            throw new IllegalArgumentException("Empty/oversized intent");
        }
        // URI_ALLOW_UNSAFE lets parseUri accept the string; the checks that follow decide what is
        // accepted.
        Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME | Intent.URI_ALLOW_UNSAFE);
        // Any selector, any clip data, or any of the four URI-grant flags rejects the intent.
        if (intent.getSelector() != null || intent.getClipData() != null
                || (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION))
                != 0) throw new IllegalArgumentException("Intent grants/selector forbidden");
        Uri data = intent.getData();
        // An intent with no data, or data without a scheme, passes. Otherwise only https, http,
        // content and android.resource are accepted, so "file" is rejected.
        String scheme = data == null ? "" : data.getScheme();
        if (scheme != null && !scheme.isEmpty()) {
            if (!scheme.equals("https") && !scheme.equals("http") && !scheme.equals("content")
                    && !scheme.equals("android.resource")) {
                throw new IllegalArgumentException("Unsupported URI scheme");
            }
        }
        Bundle extras = intent.getExtras();
        // Each extra must be a String, Boolean or Number; arrays, Parcelables, nested Bundles and
        // null values all fail the instanceof tests.
        if (extras != null) for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Number)) {
                throw new IllegalArgumentException("Only primitive extras");
            }
        }
        // The intent must resolve with MATCH_DEFAULT_ONLY to an exported activity.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.activityInfo == null || !resolved.activityInfo.exported) {
            throw new IllegalArgumentException("No exported activity handles intent");
        }
        ActivityInfo activity = resolved.activityInfo;
        // If the target activity declares a permission, this app itself must hold it.
        if (activity.permission != null && context.checkSelfPermission(activity.permission)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalArgumentException("Activity requires permission");
        }
        // The component is fixed to the resolved activity. setFlags replaces every flag that came
        // from the URI with NEW_TASK alone.
        intent.setComponent(new ComponentName(activity.packageName, activity.name));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
