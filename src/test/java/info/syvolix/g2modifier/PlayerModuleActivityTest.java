/*
 * Tests the player module screen and the catalog parser. The first test runs under the shadows
 * listed in Config and clicks the install control. It polls the main looper until the status shows
 * the failure string, then reads the throwable logged under the module's tag. The second test
 * feeds ModuleCatalog.parse one catalog entry with two different URLs and expects only the first
 * host to be accepted.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import info.syvolix.ApkShadows;
import info.syvolix.SigningCertificates;
import info.syvolix.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {ApkShadows.DataSource.class, ApkShadows.Signers.class, SigningCertificates.class})
public class PlayerModuleActivityTest {
    /**
     * Install downloads the APK that the catalog names; its size, SHA-256, package and version
     * match, and its signer is not the pinned one.
     */
    @Test public void playerInstallStopsAtTheSignerCheck() throws Exception {
        StandIn.box();
        StandIn.servers();
        // Allowing package installs lets the flow pass that permission and reach the download and
        // verification steps.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        PlayerModuleActivity screen = Robolectric.buildActivity(PlayerModuleActivity.class).setup().get();
        screen.findViewById(R.id.ctl_player_action).performClick();
        TextView status = screen.findViewById(R.id.ctl_player_status);
        String failed = screen.getString(R.string.ctl_player_failed);
        // Polls for up to 30 s, sleeping 20 ms and draining the main looper on each pass, because
        // the failure status is posted back to the main looper from work the test has to wait for.
        long end = System.currentTimeMillis() + 30_000;
        while (!failed.contentEquals(status.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, status.getText().toString());
        // The first log entry under this tag carries the exception that ended the install.
        Throwable failure = ShadowLog.getLogsForTag("TZ-PLAYER-MODULE").get(0).throwable;
        assertEquals("Downloaded APK signer is not trusted", failure.getMessage());
    }

    @Test public void catalogRefusesModulesOffTheUpdateHost() {
        // A single module entry with its URL left as %s. The two hashes are 64 characters each,
        // built by repeating A and B.
        String module = "{\"schema\":1,\"modules\":[{\"id\":\"player\",\"title\":\"Player\",\"packageName\":\"info.syvolix.player\","
                + "\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"%s\",\"sha256\":\"" + "A".repeat(64) + "\",\"signerSha256\":\""
                + "B".repeat(64) + "\",\"size\":1,\"changelog\":{\"uk\":\"-\",\"en\":\"-\",\"ru\":\"-\"}}]}";
        assertEquals(1, ModuleCatalog.parse(String.format(module, "https://updates.example/modules/player.apk")).size());
        // The same entry, with a URL on another host, must make parse throw
        // IllegalArgumentException instead of returning modules.
        assertThrows(IllegalArgumentException.class, () -> ModuleCatalog.parse(String.format(module, "https://syvolix.info/modules/player.apk")));
    }
}
