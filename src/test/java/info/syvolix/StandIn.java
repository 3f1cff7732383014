package info.syvolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.home.MainActivity;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;
import info.syvolix.stubs.TvListings;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

/** The stand-in box of the tests: Build values of the listed G2_NEXT profile. */
public final class StandIn {
    private StandIn() {}

    /** DeviceGuard hands PRODUCT in as device and DEVICE as product, so they are set that way. */
    public static void box() {
        ShadowBuild.setBrand("RockTek");
        ShadowBuild.setModel("RT-G2 Next");
        ShadowBuild.setProduct("SEID04RT");
        ShadowBuild.setDevice("HPH");
    }

    /** Starts the servers' stand-in (stubs/, once per JVM) that the app reaches by its own URLs. */
    public static void servers() {
        try {
            info.syvolix.stubs.Servers.start(new File("stubs/data"), new File("target/stubs"));
        } catch (Exception failure) {
            throw new IllegalStateException("Server stand-in", failure);
        }
    }

    /**
     * The stand-in box's adbd on its ADB port (5555 for G2_NEXT), started once per JVM and kept
     * running, with its command log and answers cleared; its settings tool reads and writes this
     * test's Settings.Secure, System and Global, as the app's process sees them. While another JVM
     * on this machine holds the port for its own tests, this waits for it (up to ten minutes).
     */
    public static BoxAdbd adbd() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                BoxAdbd adbd = BoxAdbd.shared(5555);
                adbd.clear();
                ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
                adbd.settings(command -> {
                    String key = command[2], value = command[3];
                    boolean write = !command[0].equals("get");
                    switch (command[1]) {
                        case "secure":
                            if (write) Settings.Secure.putString(resolver, key, value);
                            return Settings.Secure.getString(resolver, key);
                        case "system":
                            if (write) Settings.System.putString(resolver, key, value);
                            return Settings.System.getString(resolver, key);
                        default:
                            if (write) Settings.Global.putString(resolver, key, value);
                            return Settings.Global.getString(resolver, key);
                    }
                });
                return adbd;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(250);
            }
        }
    }

    /** The first text view under view whose text starts with text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView shown && shown.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The box's other apps that Home shows (STESH, Netflix, SmartTube, a movies app) and its TV provider. */
    public static void apps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_TV_LISTINGS");
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        BoxApps.install(app, "com.netflix.ninja", "Netflix");
        BoxApps.publisher(app, "org.smarttube.stable", "SmartTube");
        BoxApps.publisher(app, "com.example.movies", "Movies");
        BoxApps.install(app, "info.syvolix.g2svision", "AI VISION");
        BoxApps.settings(app);
        ShadowContentResolver.registerProviderInternal("android.media.tv",
                new TvListings(Path.of("stubs/data/tv.json")));
    }

    /** Home started in English on the stand-in box, with the box's adbd running. */
    public static ActivityController<MainActivity> home() throws IOException, InterruptedException {
        Locale.setDefault(Locale.US);
        box();
        adbd();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
