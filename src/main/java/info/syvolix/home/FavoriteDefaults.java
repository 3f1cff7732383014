package info.syvolix.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FavoriteDefaults {
    private FavoriteDefaults() {
    }

    /** Returns the saved favourites, or when none are saved, the first available component of each default package. */
    static List<String> initial(List<String> saved, List<String> available) {
        // A non-empty saved list always wins and is returned as a new copy.
        if (!saved.isEmpty()) return new ArrayList<>(saved);
        List<String> result = new ArrayList<>();
        for (String packageName : Arrays.asList("ua.tvsearch.app", "info.syvolix.g2svision")) {
            for (String component : available) {
                // Components are matched by package name followed by a slash, so a package that
                // only shares the prefix does not match. At most one component is kept per
                // package, in list order.
                if (component.startsWith(packageName + "/")) {
                    result.add(component);
                    break;
                }
            }
        }
        return result;
    }
}
