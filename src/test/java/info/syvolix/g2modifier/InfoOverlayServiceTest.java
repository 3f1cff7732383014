package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoOverlayServiceTest {
    @Test public void redColourKeyOverLocalAdbOpensThePowerMenu() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        adbd.stream("getevent -ql", () -> "/dev/input/event2: EV_KEY       KEY_RED              DOWN\n"
                + "/dev/input/event2: EV_KEY       KEY_RED              UP\n");
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        Intent menu = null;
        for (long end = System.currentTimeMillis() + 20_000; menu == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; menu == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (PowerMenuActivity.class.getName().equals(started.getComponent().getClassName())) menu = started;
        }
        assertEquals(PowerMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The stream stays up, which DesktopSetup and the licence check read as the watcher being live.
        assertTrue(LocalAdbKeyWatcher.connected);
        service.destroy();
    }

    @Test public void ugoosServiceMakesHomeTheHomeAgainAfterItsCrash() throws Exception {
        StandIn.box("AM9_PRO");
        BoxAdbd adbd = StandIn.adbd();
        Application app = RuntimeEnvironment.getApplication();
        // The PC installer's rollback snapshot: Home stands in for the box's own launcher.
        app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                .putString("stock-home", "com.uapplication.launcher/.LauncherActivity")
                .putInt("stock-state", 1).putInt("recovery-state", 0).commit();
        // Home crashed, and the firmware fell back to its own launcher as HOME.
        ComponentName stock = new ComponentName("com.uapplication.launcher", "com.uapplication.launcher.LauncherActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(stock);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.setPriority(1);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(stock, home);
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecentAppsActivityTest.until(() -> adbd.commands().contains(
                "cmd package set-home-activity --user 0 info.syvolix.home/info.syvolix.home.MainActivity"));
        service.destroy();
    }

    @Test public void xiaomiMicrophoneKeyStartsSteshVoice() throws Exception {
        StandIn.box("MIBOX14");
        BoxAdbd adbd = StandIn.adbd();
        Application app = RuntimeEnvironment.getApplication();
        // STESH, the box's assistant, and its voice search.
        IntentFilter search = new IntentFilter("ua.tvsearch.app.action.START_VOICE");
        search.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(BoxApps.install(app, "ua.tvsearch.app", "STESH"), search);
        Settings.Secure.putString(app.getContentResolver(), "assistant", "ua.tvsearch.app/.MainActivity");
        adbd.answer("pidof com.google.android.tv.remote.service", 0, "4321\n");
        // The remote service's log while the microphone key is held: a request logged as the watcher reads it.
        adbd.stream("logcat -v epoch -T 1 -s AtvRemote.BleRemoteDevice:I '*:S'", () -> {
            long now = System.currentTimeMillis();
            return String.format(Locale.ROOT, "%d.%03d  4321  4388 I AtvRemote.BleRemoteDevice: Assistant has been requested."
                    + " Requested 1 times since last audio stream.\n", now / 1000, now % 1000);
        });
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        try {
            RecentAppsActivityTest.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent voice = shadowOf(app).getNextStartedActivity();
            assertEquals("ua.tvsearch.app.action.START_VOICE", voice.getAction());
            assertTrue(voice.getBooleanExtra("ua.tvsearch.app.extra.START_VOICE", false));
        } finally {
            service.destroy();
        }
    }
}
