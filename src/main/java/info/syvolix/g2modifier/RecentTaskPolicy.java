/*
 * Parses the text of a recent-tasks dump into at most 30 Task entries for user 0, one per package,
 * and supplies small checks on whether a package may be closed and whether the list is shown. The
 * dump is split at each "* Recent #n:" header, and each section is read through either the
 * taskId/mActivityComponent field pair or, when both are absent, the older TaskRecord/realActivity
 * pair. stoppedForUserZero scans a separate package dump for a stopped flag on a "User 0:" line,
 * and visible combines that result with an enabled switch.
 */
package info.syvolix.g2modifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RecentTaskPolicy {
    /**
     * Each pattern is multiline and anchored at a line start, so a field counts only when it
     * begins a line; USER and ID also need a whitespace character after the digits.
     */
    private static final Pattern USER = Pattern.compile("(?m)^\\s*userId=(\\d+)\\s");
    private static final Pattern ID = Pattern.compile("(?m)^\\s*taskId=(\\d+)\\s");
    private static final Pattern COMPONENT = Pattern.compile("(?m)^\\s*mActivityComponent=([A-Za-z][A-Za-z0-9_.$]*/[A-Za-z0-9_.$]+)\\s*$");
    /**
     * Not multiline, so this matches only at the very start of a section, which is the rest of the
     * header line left over after the split.
     */
    private static final Pattern LEGACY_ID = Pattern.compile("^\\s*TaskRecord\\{[0-9a-f]+ #(\\d+)\\s[^\\r\\n]*\\}");
    private static final Pattern LEGACY_COMPONENT = Pattern.compile("(?m)^\\s*realActivity=([A-Za-z][A-Za-z0-9_.$]*/[A-Za-z0-9_.$]+)\\s*$");

    /**
     * packageName is the text before the slash, so the component must contain one; parse only
     * builds tasks from components matched by patterns that require it.
     */
    static final class Task {
        final int id;
        final String component;
        final String packageName;
        final boolean hasActivities;

        Task(int id, String component, boolean hasActivities) {
            this.id = id;
            this.component = component;
            packageName = component.substring(0, component.indexOf('/'));
            this.hasActivities = hasActivities;
        }
    }

    static List<Task> parse(String output) {
        List<Task> tasks = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // Null input or input over 2,000,000 characters gives an empty list.
        if (output == null || output.length() > 2_000_000) return tasks;

        // Any text before the first header also becomes a section, and it is skipped unless it
        // carries its own userId=0, id and component lines.
        for (String section : output.split("(?m)^\\s*\\* Recent #\\d+:")) {
            Matcher user = USER.matcher(section);
            // Only the first userId line of a section is read, and it must be exactly "0", so "00"
            // or "10" skips the section.
            if (!user.find() || !user.group(1).equals("0")) continue;

            Matcher id = ID.matcher(section);
            Matcher component = COMPONENT.matcher(section);
            boolean hasId = id.find();
            boolean hasComponent = component.find();
            // The legacy patterns are tried only when both modern fields are missing; a section
            // with just one of the two is dropped.
            if (!hasId && !hasComponent) {
                // Older dumps describe tasks as TaskRecord entries
                id = LEGACY_ID.matcher(section);
                component = LEGACY_COMPONENT.matcher(section);
                if (!id.find() || !component.find()) continue;
            } else if (!hasId || !hasComponent) continue;

            // The type=home marker is looked for only on the section's first line, which is the
            // header line.
            int end = section.indexOf('\n');
            if ((end < 0 ? section : section.substring(0, end)).contains("type=home")) continue;
            String value = component.group(1);
            String packageName = value.substring(0, value.indexOf('/'));
            if (packageName.equals("info.syvolix.home") || packageName.equals("com.google.android.apps.tv.launcherx")
                    || packageName.equals("com.google.android.tvlauncher") || value.endsWith("FallbackHome")) {
                continue;
            }
            try {
                int taskId = Integer.parseInt(id.group(1));
                // A task has activities when any line begins with "Activities=[ActivityRecord{".
                boolean hasActivities = Pattern.compile("(?m)^\\s*Activities=\\[ActivityRecord\\{")
                        .matcher(section).find();
                // packages.add is false for a repeated package, so the first section for each
                // package wins. For example, com.a #12 followed by com.a #15 keeps only #12. A
                // task id of 0 is dropped, and digits too large for an int throw and are ignored.
                if (taskId > 0 && packages.add(packageName)) tasks.add(new Task(taskId, value, hasActivities));
            } catch (NumberFormatException ignored) {}
            // Parsing stops as soon as 30 tasks are collected.
            if (tasks.size() >= 30) break;
        }
        return tasks;
    }

    static boolean safePackage(String value) {
        // Needs at least two dot-separated parts with a letter first: "com.example" passes, while
        // "example" and "1com.x" fail.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    static boolean stoppedForUserZero(String output) {
        if (output == null || output.length() > 2_000_000) return false;
        // Every "User 0:" line is checked, and true is returned on the first one that has the
        // flag.
        Matcher header = Pattern.compile("(?m)^\\s*User 0:([^\\r\\n]*)$").matcher(output);
        while (header.find()) {
            // The token must stand alone between whitespace or line edges, so "notstopped=true"
            // and "stopped=trueish" do not count.
            if (Pattern.compile("(?:^|\\s)stopped=true(?:\\s|$)").matcher(header.group(1)).find()) return true;
        }
        return false;
    }

    static boolean canClose(String packageName, int uid, boolean persistent) {
        // A uid under 10000 is refused, as is any package that fails the name check or is
        // persistent; the list below is never closable.
        if (!safePackage(packageName) || uid < 10_000 || persistent) return false;
        // This is an exact, case-sensitive match against the whole package name.
        return !Arrays.asList("info.syvolix.home", "info.syvolix.g2svision", "info.syvolix.g2modifier",
                "info.syvolix.steshmodifier", "ua.tvsearch.app", "info.syvolix.tvsmbmanager",
                "com.android.tv.settings", "com.android.settings", "com.android.systemui", "com.realtek.slices",
                "com.google.android.apps.tv.launcherx", "com.google.android.tvlauncher").contains(packageName);
    }

    static boolean visible(boolean enabled, boolean userZeroStopped) {
        return enabled && !userZeroStopped;
    }
}
