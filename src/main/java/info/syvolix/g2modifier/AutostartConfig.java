/*
 * Stores the autostart choice in a private preferences file as an enabled flag plus a package and
 * class name, and turns those values back into an AutostartPolicy.Selection.
 */
package info.syvolix.g2modifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

final class AutostartConfig {
    private AutostartConfig() {}

    private static final String KEY_ENABLED = "autostart_enabled";
    private static final String KEY_PACKAGE = "autostart_package";
    private static final String KEY_COMPONENT = "autostart_component";

    static AutostartPolicy.Selection load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("stesh_modifier",
                Context.MODE_PRIVATE);
        // Missing keys read as false and empty strings, which decode maps to a disabled selection.
        return decode(prefs.getBoolean(KEY_ENABLED, false), prefs.getString(KEY_PACKAGE, ""),
                prefs.getString(KEY_COMPONENT, ""));
    }

    static void save(Context context, ComponentName component) {
        // A null component is treated as turning autostart off.
        if (component == null) {
            disable(context);
            return;
        }
        context.getSharedPreferences("stesh_modifier", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_PACKAGE, component.getPackageName())
                .putString(KEY_COMPONENT, component.getClassName())
                .apply();
    }

    static void disable(Context context) {
        context.getSharedPreferences("stesh_modifier", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_PACKAGE)
                .remove(KEY_COMPONENT)
                .apply();
    }

    static AutostartPolicy.Selection decode(boolean enabled, String packageName, String className) {
        // The flag being off, or a null or whitespace-only package or class, gives disabled; e.g.
        // enabled with package "  " is disabled. Valid names are trimmed before they go into the
        // selection.
        if (!enabled || packageName == null || packageName.trim().isEmpty()
                || className == null || className.trim().isEmpty()) {
            return AutostartPolicy.Selection.disabled();
        }
        return AutostartPolicy.Selection.enabled(packageName.trim(), className.trim());
    }
}
