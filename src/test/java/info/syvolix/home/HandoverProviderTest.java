/*
 * Calls the handover content provider through the ContentResolver, the same way the adb shell
 * does, with the binder calling uid set to SHELL_UID before each test. The tests cover the desktop
 * setup run and its polled status, the runtime status and a refused activation, and saving the
 * expected version before an update. They also cover storing and reading a rollback snapshot, and
 * the begin/status handshake. refused checks that a call throws exactly the given RuntimeException
 * class.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;

import info.syvolix.StandIn;
import info.syvolix.g2modifier.InfoOverlayService;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The PC installer's `content call --uri content://info.syvolix.home.handover --method …` from the adb shell. */
@RunWith(RobolectricTestRunner.class)
public class HandoverProviderTest {
    static final Uri HANDOVER = Uri.parse("content://info.syvolix.home.handover");
    Application app;
    /**
     * Handle on the adb daemon prepared by StandIn, used to check which shell commands it
     * received.
     */
    BoxAdbd adbd;

    @Before public void shell() throws Exception {
        StandIn.box();
        adbd = StandIn.adbd();
        app = RuntimeEnvironment.getApplication();
        // The provider looks at the binder calling uid; a `content call` from the adb shell
        // carries SHELL_UID.
        ShadowBinder.setCallingUid(Process.SHELL_UID);
    }

    Bundle call(String method, String arg, Bundle extras) {
        return app.getContentResolver().call(HANDOVER, method, arg, extras);
    }

    @Test public void desktopSetupActivatesControlOverLocalAdb() throws Exception {
        StandIn.grants();
        // The box's settings and the components the installer puts on it first: the remote's defaults open them.
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        BoxApps.vision(app);
        BoxApps.settings(app);
        // desktop-setup returns at once with the state running; the rest of the run is followed
        // through desktop-status.
        assertEquals("running", call("desktop-setup", null, null).getString("state"));
        Bundle status = call("desktop-status", null, null);
        // Polls every 50 ms for up to 20 seconds while the state stays running. If the run ends in
        // another state, the assertion below uses detail as its failure message.
        for (long end = System.currentTimeMillis() + 20_000; "running".equals(status.getString("state")) && System.currentTimeMillis() < end; Thread.sleep(50))
            status = call("desktop-status", null, null);
        assertEquals(status.getString("detail"), "starting", status.getString("state"));
        assertTrue(status.getBoolean("activated"));
        // The setup must have sent an `id` command to the adb daemon.
        assertTrue(adbd.commands().contains("id"));
        // getNextStartedService returns the earliest started service not yet taken from the queue,
        // so InfoOverlayService must be the first one started.
        assertEquals(InfoOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The stand-in box keeps its own remotes' state: nothing to give back on this profile.
        assertTrue(call("restore-remotes", null, null).isEmpty());
        assertTrue(call("desktop-status", null, null).getBoolean("activated"));
    }

    @Test public void runtimeStatusAndARefusedActivation() {
        Bundle status = call("runtime-status", null, null);
        assertEquals(1, status.getInt("transition"));
        assertEquals("allowed", status.getString("state"));
        String activation = Base64.encodeToString("{\"mac\":\"02:11:22:33:44:55\",\"receipt\":{\"payload\":\"x\",\"signature\":\"y\"}}"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The payload is well-formed JSON encoded as Base64 without line breaks, yet
        // runtime-activate still throws IllegalStateException.
        refused(IllegalStateException.class, "runtime-activate", activation, null);
    }

    @Test public void prepareReplacementSavesTheStateBeforeTheUpdate() {
        // An argument of 0 is rejected as invalid, while 2 is accepted and stored as expected in
        // home-update-recovery.
        refused(IllegalArgumentException.class, "prepare-replacement", "0", null);
        assertTrue(call("prepare-replacement", "2", null).getBoolean("prepared"));
        assertEquals(2, app.getSharedPreferences("home-update-recovery", Context.MODE_PRIVATE).getLong("expected", 0));
    }

    @Test public void rollbackSnapshotIsPreparedThenRead() {
        Bundle snapshot = new Bundle();
        snapshot.putString("home", "com.google.android.tvlauncher/.MainActivity");
        snapshot.putInt("state", 1);
        snapshot.putInt("recovery", 2);
        // The snapshot with recovery 2 is rejected, and read-rollback then reports state -2. With
        // recovery 0, the same snapshot is accepted and read back field by field.
        refused(IllegalArgumentException.class, "prepare-rollback", null, snapshot);
        assertEquals(-2, call("read-rollback", null, null).getInt("state"));
        snapshot.putInt("recovery", 0);
        call("prepare-rollback", null, snapshot);
        Bundle read = call("read-rollback", null, null);
        assertEquals("com.google.android.tvlauncher/.MainActivity", read.getString("home"));
        assertEquals(1, read.getInt("state"));
        assertEquals(0, read.getInt("recovery"));
    }

    @Test public void beginOpensTheConfirmationWindowAndOnlyTheShellMayCall() {
        String nonce = "0123456789abcdef0123456789abcdef";
        // The upper-case form of a valid nonce is rejected, so the accepted format is
        // case-sensitive; an unknown method name is also rejected as an argument.
        refused(IllegalArgumentException.class, "begin", nonce.toUpperCase(), null);
        refused(IllegalArgumentException.class, "unknown", null, null);
        assertEquals(nonce, call("begin", nonce, null).getString("nonce"));
        Bundle status = call("status", null, null);
        assertEquals(nonce, status.getString("nonce"));
        assertFalse(status.getBoolean("confirmed"));
        // An ordinary app uid such as 10 123 is refused with SecurityException, even for the
        // status method.
        ShadowBinder.setCallingUid(10_123);
        refused(SecurityException.class, "status", null, null);
    }

    void refused(Class<? extends RuntimeException> type, String method, String arg, Bundle extras) {
        try {
            call(method, arg, extras);
            fail(method + " " + arg + " was accepted");
        } catch (RuntimeException refused) {
            // fail throws AssertionError, which this catch does not take, so an accepted call
            // still fails the test. Comparing exact classes means a subclass of the expected type
            // also fails.
            assertEquals(type, refused.getClass());
        }
    }
}
