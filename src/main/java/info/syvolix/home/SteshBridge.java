/*
 * Starts another package's MainActivity explicitly with one of three actions: a voice start, a
 * keyboard search for an empty query, or ACTION_SEARCH carrying the query. If that activity cannot
 * be found, SetupActivity opens instead.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import info.syvolix.g2modifier.SetupActivity;

/** Starts Stesh through its exported launcher or a supported search intent. */
final class SteshBridge {
    static void open(Activity activity, boolean voice, String query) {
        try {
            // query is read only when voice is false, so callers must pass a non-null query for
            // text searches.
            Intent intent = new Intent(voice
                    ? "ua.tvsearch.app.action.START_STEFANIA"
                    : (query.isEmpty()
                            ? "ua.tvsearch.app.WIDGET_SEARCH"
                            : Intent.ACTION_SEARCH))
                    .setClassName("ua.tvsearch.app", "ua.tvsearch.app.MainActivity");
            if (voice) {
                intent.putExtra("ua.tvsearch.app.extra.START_STEFANIA", true);
            } else if (!query.isEmpty()) {
                intent.putExtra(SearchManager.QUERY, query);
            } else {
                intent.putExtra("ua.tvsearch.app.OPEN_KEYBOARD", true);
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            // Stesh is not installed; open setup instead.
            activity.startActivity(new Intent(activity, SetupActivity.class));
        }
    }
}
