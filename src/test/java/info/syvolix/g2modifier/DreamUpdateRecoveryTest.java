package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import info.syvolix.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DreamUpdateRecoveryTest {
    private static final ComponentName PLAYER = new ComponentName("tv.example.player", "tv.example.player.Main");

    @Test public void bootStartsTheChosenAutostartAppOnce() throws Exception {
        StandIn.box();
        StandIn.adbd();
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        AutostartActivity chooser = Robolectric.buildActivity(AutostartActivity.class).setup().get();
        AdditionalRemotesActivityTest.click(chooser.getWindow().getDecorView(), "Player TV\n" + PLAYER.getPackageName());
        app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();

        ServiceController<InfoOverlayService> service = null;
        int launches = 0;
        // The same boot's broadcast twice: the control service launches the app 30 s after the first only.
        for (int boot = 1; boot <= 2; boot++) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(app).getNextStartedService();
            while (start != null && !InfoOverlayService.class.getName().equals(start.getComponent().getClassName()))
                start = shadowOf(app).getNextStartedService();
            assertEquals(InfoOverlayService.ACTION_BOOT_COMPLETED, start.getAction());
            service = service == null ? Robolectric.buildService(InfoOverlayService.class, start).create() : service.withIntent(start);
            service.startCommand(0, boot);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                if (PLAYER.equals(started.getComponent())) launches++;
        }
        service.destroy();
        assertEquals(1, launches);
    }

    @Test public void tanixBootPutsHomeBackInFrontOfTheStockLauncher() {
        StandIn.box("TANIX_W2");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("home-control", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        RemoteKeysService remote = Robolectric.setupService(RemoteKeysService.class);
        remote.onServiceConnected();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the boot the firmware brings its own launcher to the front.
        AccessibilityEvent stock = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        stock.setPackageName("com.oranth.tvlauncher");
        stock.setClassName("com.oranth.tvlauncher.MainActivity");
        stock.setEventTime(SystemClock.uptimeMillis());
        remote.onAccessibilityEvent(stock);
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        remote.onDestroy();
    }

    private static void install(Application app) {
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(PLAYER);
        activity.nonLocalizedLabel = "Player TV";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PLAYER, launcher);
    }
}
