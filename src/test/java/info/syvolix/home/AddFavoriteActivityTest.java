/*
 * Checks that AddFavoriteActivity saves a bookmark only when another app asks with a link that
 * would open in that same app. The @Before method registers the movies package with an intent
 * filter that accepts https VIEW links on movies.example. request builds the activity with a
 * title, a content id and a link, sets the calling package and runs setup. An accepted request
 * shows a dialog whose positive button saves the bookmark into HomeStore. A refused request
 * finishes with RESULT_CANCELED and shows no dialog.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFavoriteActivityTest {
    @Before public void movies() {
        StandIn.box();
        ComponentName movies = BoxApps.install(RuntimeEnvironment.getApplication(), "com.example.movies", "Movies");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // Only https links on this host resolve to the movies app, so the http and other-host
        // cases in the second test fail to match.
        links.addDataAuthority("movies.example", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(movies, links);
    }

    static ActivityController<AddFavoriteActivity> request(String caller, String link) {
        Intent request = new Intent("info.syvolix.home.action.ADD_FAVORITE")
                .putExtra(Intent.EXTRA_TITLE, "Mountain Road")
                .putExtra("info.syvolix.home.extra.CONTENT_ID", "film-42")
                .putExtra("info.syvolix.home.extra.CONTENT_URI", link);
        ActivityController<AddFavoriteActivity> controller = Robolectric.buildActivity(AddFavoriteActivity.class, request);
        // Set before setup so the calling package is already in place when the lifecycle methods
        // run; a null caller models a request Android reports with no package.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup();
    }

    @Test public void anotherAppAddsAFavouriteThatOpensInIt() {
        ActivityController<AddFavoriteActivity> controller = request("com.example.movies", "https://movies.example/film/42");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click finish before the result code and the store are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        ContentItem saved = new HomeStore(controller.get()).bookmarks().get(0);
        assertEquals("Mountain Road", saved.title);
        assertEquals("com.example.movies", saved.sourcePackage);
        assertEquals("https://movies.example/film/42", saved.intentUri);
    }

    @Test public void requestsThatWouldNotOpenInTheCallerAreRefusedUnseen() {
        // Each row gives the caller and then the link: http instead of https, a different host,
        // Home's own package, and no caller.
        String[][] refused = {{"com.example.movies", "http://movies.example/film/42"},
                {"com.example.movies", "https://elsewhere.example/film/42"},
                {"info.syvolix.home", "https://movies.example/film/42"}, {null, "https://movies.example/film/42"}};
        for (String[] request : refused) {
            // Reset for each case, so the null check below sees only dialogs opened by this
            // request.
            ShadowDialog.reset();
            AddFavoriteActivity screen = request(request[0], request[1]).get();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertNull(ShadowDialog.getLatestDialog());
        }
        // Checked once after the loop, so it covers all four refusals: none of them may leave a
        // bookmark behind.
        assertTrue(new HomeStore(RuntimeEnvironment.getApplication()).bookmarks().isEmpty());
    }
}
