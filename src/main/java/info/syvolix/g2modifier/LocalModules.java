/*
 * Shows apps the user has pinned, kept in a private preferences file as package-to-label pairs,
 * above an Add button. The Add button opens a picker of launchable apps. The picker leaves out
 * reserved packages: this app, a fixed list, and every catalog release. It also leaves out apps
 * already saved. Each saved package becomes a card with a title, a package and version line, and
 * Open, optional Store and Remove buttons. Every add or remove writes the preferences first and
 * then rebuilds the whole container, passing a focus hint so D-pad focus lands on the new card or
 * back on Add.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** User-owned shortcuts to launchable apps that are not part of the updater catalog. */
final class LocalModules {
    /**
     * Each key is a package name and its value is the label saved when it was added; the card
     * title falls back to that label once the app no longer resolves as launchable.
     */
    private static final String PREFS = "home-local-module-shortcuts";

    private LocalModules() {}

    static void render(Activity activity, LinearLayout content) {
        render(activity, content, null);
    }

    /**
     * The focus hint has three cases: null leaves focus alone, an empty string focuses the Add
     * button, and a package name focuses that package's card.
     */
    private static void render(Activity activity, LinearLayout content, String focusPackage) {
        content.removeAllViews();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Computed once per render and captured by the Add listener, so catalog changes reach the
        // picker only after the next render.
        Set<String> reserved = reservedPackages(activity.getPackageName(), ModuleCatalog.load(activity));
        Button add = button(activity, R.string.ctl_local_module_add);
        add.setOnClickListener(v -> pick(activity, content, reserved, prefs));
        content.addView(add);

        // String.valueOf is used on the values below, so a saved value of any type still yields a
        // label string.
        Map<String, ?> saved = prefs.getAll();
        List<String> packages = new ArrayList<>(saved.keySet());
        // Saved packages that are now reserved are hidden here but stay in the preferences.
        packages.removeAll(reserved);
        if (!packages.isEmpty()) {
            // Built only when there is something to show, so an empty list skips the package
            // manager query.
            Map<String, LaunchableAppCatalog.AppEntry> launchable = new HashMap<>();
            for (LaunchableAppCatalog.AppEntry entry : launchableApps(activity)) {
                launchable.put(entry.packageName, entry);
            }
            // Sorts case-insensitively by the current launchable label, else the saved label, then
            // by package name on ties; labels "alpha" and "Alpha" are ordered by their package
            // names.
            packages.sort(Comparator.comparing(
                    (String p) -> launchable.containsKey(p) ? launchable.get(p).label : String.valueOf(saved.get(p)),
                    String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Comparator.naturalOrder()));
            for (String packageName : packages) {
                addCard(activity, content, prefs, packageName, String.valueOf(saved.get(packageName)),
                        launchable.get(packageName), packageName.equals(focusPackage));
            }
        }
        // Objects.equals tolerates the null hint of the first render, and only the empty-string
        // hint from removal moves focus to Add.
        if (Objects.equals(focusPackage, "")) add.requestFocus();
    }

    /**
     * The set collapses duplicates, so a catalog entry that repeats a fixed package or the home
     * package adds nothing.
     */
    static Set<String> reservedPackages(String home, List<ModuleCatalog.Entry> catalog) {
        Set<String> reserved = new HashSet<>(Arrays.asList(
                home,
                "info.syvolix.home",
                "info.syvolix.g2modifier",
                "ua.tvsearch.app",
                "info.syvolix.g2svision",
                "info.syvolix.player"));
        for (var row : catalog) reserved.add(row.release.packageName);
        return reserved;
    }

    private static List<LaunchableAppCatalog.AppEntry> launchableApps(Activity activity) {
        return LaunchableAppCatalog.list(activity.getPackageManager(), activity.getPackageName());
    }

    /**
     * Keeps the order of the launchable list and drops any package found in either set.
     */
    static List<LaunchableAppCatalog.AppEntry> choices(
            List<LaunchableAppCatalog.AppEntry> launchable, Set<String> reserved, Set<String> alreadyAdded) {
        List<LaunchableAppCatalog.AppEntry> result = new ArrayList<>();
        for (LaunchableAppCatalog.AppEntry app : launchable) {
            if (!reserved.contains(app.packageName) && !alreadyAdded.contains(app.packageName))
                result.add(app);
        }
        return result;
    }

    private static void pick(Activity activity, LinearLayout content, Set<String> reserved,
                             SharedPreferences prefs) {
        // The already-added set is read at click time, so an app removed since the last render
        // shows up again.
        List<LaunchableAppCatalog.AppEntry> choices = choices(
                launchableApps(activity), reserved, prefs.getAll().keySet());
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, ColorScheme.dialogTheme(activity))
                .setTitle(R.string.ctl_local_module_pick)
                .setNegativeButton(android.R.string.cancel, null);
        // With nothing to offer, the dialog shows only a message and the Cancel button.
        if (choices.isEmpty()) dialog.setMessage(R.string.ctl_local_module_empty);
        else {
            String[] labels = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                LaunchableAppCatalog.AppEntry app = choices.get(i);
                // Label and package go on separate lines so two apps with the same label can be
                // told apart.
                labels[i] = app.label + "\n" + app.packageName;
            }
            dialog.setItems(labels, (d, which) -> {
                LaunchableAppCatalog.AppEntry app = choices.get(which);
                // apply updates the in-memory preferences at once, so the render below already
                // sees the new key.
                prefs.edit().putString(app.packageName, app.label).apply();
                render(activity, content, app.packageName);
            });
        }
        dialog.show();
    }

    /**
     * A null app means the package is not launchable now; the card is still drawn with the saved
     * label and a disabled Open button.
     */
    private static void addCard(Activity activity, LinearLayout content,
                                SharedPreferences prefs, String packageName, String savedLabel,
                                LaunchableAppCatalog.AppEntry app, boolean preserveFocus) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(activity.getColor(R.color.ctl_panel));
        int pad = MenuDialog.dp(activity, 10);
        box.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(-1, -2);
        card.topMargin = pad;
        content.addView(box, card);

        TextView title = new TextView(activity);
        title.setText(app != null ? app.label : savedLabel);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(activity.getColor(R.color.ctl_text_primary));
        title.setTextSize(20);
        box.addView(title);

        String version = UpdateClient.installedVersionName(activity, packageName);
        TextView subtitle = new TextView(activity);
        String versionText = app == null
                ? activity.getString(R.string.ctl_local_module_unavailable)
                : version.isEmpty() ? "" : activity.getString(R.string.ctl_local_module_version, version);
        // The line reads either the package alone or the package, a middle dot and the version or
        // unavailable text.
        subtitle.setText(versionText.isEmpty() ? packageName : packageName + " · " + versionText);
        subtitle.setTextSize(15);
        subtitle.setTextColor(activity.getColor(R.color.ctl_text_secondary));
        box.addView(subtitle);

        LinearLayout row = new LinearLayout(activity);
        box.addView(row);
        Button open = button(activity, R.string.ctl_local_module_open);
        open.setEnabled(app != null);
        // Starts the exact saved component as a main entry in its own task, with the task-reset
        // flag applied when needed.
        if (app != null) open.setOnClickListener(v -> launch(activity,
                new Intent(Intent.ACTION_MAIN).setComponent(app.component())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)));
        row.addView(open);
        // The Store button appears only when some activity can handle a store intent for this
        // package.
        Intent store = storeIntent(activity.getPackageManager(), packageName);
        if (store != null) {
            Button button = button(activity, R.string.ctl_local_module_store);
            button.setOnClickListener(v -> launch(activity, store));
            row.addView(button);
        }
        Button remove = button(activity, R.string.ctl_local_module_remove);
        remove.setOnClickListener(v -> {
            prefs.edit().remove(packageName).apply();
            // The removed card no longer exists, so the empty-string hint sends focus back to the
            // Add button.
            render(activity, content, "");
        });
        row.addView(remove);
        // A disabled Open button cannot usefully take focus, so Remove gets it instead.
        if (preserveFocus) (open.isEnabled() ? open : remove).requestFocus();
    }

    /**
     * Prefers the app that installed the package, if it handles the market details URI, then any
     * handler of that URI, else null. The IllegalArgumentException, thrown for a package that is
     * not installed, drops to the generic check.
     */
    private static Intent storeIntent(PackageManager packages, String packageName) {
        Intent generic = new Intent(Intent.ACTION_VIEW,
                new Uri.Builder().scheme("market").authority("details")
                        .appendQueryParameter("id", packageName).build());
        try {
            String installer = packages.getInstallerPackageName(packageName);
            if (installer != null) {
                Intent specific = new Intent(generic).setPackage(installer);
                if (specific.resolveActivity(packages) != null) return specific;
            }
        } catch (IllegalArgumentException ignored) {}
        return generic.resolveActivity(packages) == null ? null : generic;
    }

    /**
     * A missing handler or a refused launch becomes a toast instead of an uncaught exception.
     */
    private static void launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.ctl_local_module_launch_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the shared flat style and repaints the background and focus ring each time focus
     * changes.
     */
    private static Button button(Activity activity, int text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(activity.getColor(R.color.ctl_text_primary));
        button.setFocusable(true);
        MenuDialog.paint(button, false);
        button.setOnFocusChangeListener(MenuDialog::paint);
        return button;
    }
}
