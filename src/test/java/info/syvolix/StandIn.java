package info.syvolix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.LauncherDeviceRules;
import info.syvolix.home.MainActivity;
import info.syvolix.stubs.BoxAdbd;
import info.syvolix.stubs.BoxApps;
import info.syvolix.stubs.TvListings;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The stand-in box of the tests: Build values of a listed profile, G2_NEXT unless one is named. */
public final class StandIn {
    private StandIn() {}

    /**
     * Per listed profile: brand, model, device and product as LauncherDeviceRules reads them, the
     * SDK level it asks for ("" keeps the host's 35) and the fingerprint where one is required.
     */
    private static final String[][] PROFILES = {
        {"G2_NEXT", "RockTek", "RT-G2 Next", "SEID04RT", "HPH", "", ""},
        {"G2S", "RockTek", "RT-G2S", "SEID04RT", "HPH", "", ""},
        {"G2", "RockTek", "RT-G2", "SEI804RT", "YYJ", "34", ""},
        {"GB1", "RockTek", "TVDongle", "IMT_M801", "TSA", "", ""},
        {"GX1", "RockTek", "RT-GX1", "HPR312-RockTek", "RMQ", "", ""},
        {"X12", "NEXON", "NEXON X12", "HPR317-RockTek", "RMQ", "", ""},
        {"X11", "Google", "X11", "ross", "ross", "34", ""},
        {"TANIX_W2", "Google", "W2", "p281", "p281", "30",
            "Google/p281/p281:11/RD2A.211001.002/eng.server.20230316.173149:userdebug/test-keys"},
        {"X98_S500", "Droidlogic", "X98_S500", "oppen", "oppen", "30",
            "Droidlogic/oppen/oppen:11/RD2A.211001.002/eng.yxt-rd.20230413.211933:userdebug/test-keys"},
        {"TOX1", "TOX", "TOX1", "TOX1", "TOX1", "28",
            "Droidlogic/franklin/franklin:9/PPR1.180610.011/20201216:userdebug/release-keys"},
        {"TOX3", "TOX", "TOX3", "TOX3", "TOX3", "30",
            "Droidlogic/franklin/franklin:11/RD2A.211001.002/eng.ugoos.20241108.153414:userdebug/test-keys"},
        {"MECOOL_KM6", "MECOOL", "KM6", "KM6", "KM6", "29",
            "MECOOL/KM6/KM6:10/QTT2.200903.001/V4.20201026:user/release-keys"},
        {"UGOOS_X2_CUBE", "Model", "Model-X2", "X2CUBE", "X2CUBE", "28",
            "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"},
        {"UGOOS_AM6", "UGOOS", "UGOOS-AM6", "AM6", "AM6", "28",
            "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"},
        {"UGOOS_X3", "Model", "Model-X3", "X3", "X3", "28",
            "Ugoos/AM3/AM3:9/PPR1.180610.011/20221007:userdebug/release-keys"},
        {"UGOOS_SK1", "UGOOS", "SK1", "SK1", "SK1", "34", ""},
        {"AM9_PRO", "UGOOS", "AM9 PRO", "umx5jyks_arm64", "umx5jyks", "34",
            "Droidlogic/franklin/franklin:14/UD2A.240505.001.W1/eng.ugoos.20260903.151956:userdebug/test-keys"},
        {"HOMATICS_LITE", "Homatics", "Box R Lite 4K", "SEI700BHM", "YYZ", "34", ""},
        {"KICKPI_KP3", "KICKPI", "KP3", "SEI900BKP", "DPS", "34", ""},
        {"MIBOX9", "Xiaomi", "MIBOX4", "oneday", "oneday", "28", ""},
        {"MIBOX14", "Xiaomi", "MiTV-AFKR0", "jaws", "jaws", "34", ""},
        {"MIBOX_S3", "Xiaomi", "MiTV-AFMU0", "twilight", "twilight", "34", ""},
        {"MITV_STICK14", "Xiaomi", "MiTV-AYFR0", "soul", "soul", "34", ""},
        {"GD1", "Dcolor", "GD1 4K", "GD1", "YUL", "34", ""},
        {"GD2", "Dcolor", "Dcolor GD2", "GD2", "YHT", "34", ""},
    };

    /** The default box, G2_NEXT. */
    public static void box() {
        box("G2_NEXT");
    }

    /**
     * The Build values of `profile`; Robolectric puts the host's back after each test. DeviceGuard
     * hands PRODUCT in as device and DEVICE as product, so they are set that way. The Realtek boxes
     * (GX1, X12, GB1) also have Realtek's display slices.
     */
    public static void box(String profile) {
        // Uses the first row whose name equals profile. A null profile matches no row.
        for (String[] row : PROFILES) {
            if (!row[0].equals(profile)) continue;
            ShadowBuild.setBrand(row[1]);
            // Manufacturer always takes the brand's value.
            ShadowBuild.setManufacturer(row[1]);
            ShadowBuild.setModel(row[2]);
            ShadowBuild.setProduct(row[3]);
            ShadowBuild.setDevice(row[4]);
            // SDK_INT is a static final field, so it is set by reflection. An empty column leaves
            // it at 35.
            if (!row[5].isEmpty()) ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(row[5]));
            // An empty column keeps the default fingerprint.
            if (!row[6].isEmpty()) ShadowBuild.setFingerprint(row[6]);
            // Android grants the app the signature permission its manifest declares for AndroidX's
            // not-exported receivers (checked below SDK 33); Robolectric grants none by itself.
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions("info.syvolix.home.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
            // Only these three profiles get the display slices.
            if (List.of("GX1", "X12", "GB1").contains(profile)) BoxApps.realtekSlices(RuntimeEnvironment.getApplication());
            return;
        }
        // Reached only when no row matched.
        throw new IllegalArgumentException("Not a listed profile: " + profile);
    }

    /** Starts the servers' stand-in (stubs/, once per JVM) that the app reaches by its own URLs. */
    public static void servers() {
        try {
            // These relative paths resolve against the test JVM's working directory.
            info.syvolix.stubs.Servers.start(new File("stubs/data"), new File("target/stubs"));
        } catch (Exception failure) {
            // Callers need no throws clause, and any failure fails the test.
            throw new IllegalStateException("Server stand-in", failure);
        }
    }

    /**
     * The stand-in box's adbd on its profile's ADB port (LauncherDeviceRules.adbPort: 5555, 1325 on
     * X11), started once per JVM and kept running, with its command log and answers cleared (but
     * getevent, which keeps running with no key pressed); its settings tool reads and writes this
     * test's Settings.Secure, System and Global, as the app's process sees them. While another JVM on this machine holds the port for its own tests, this
     * waits for it (up to ten minutes).
     */
    public static BoxAdbd adbd() throws IOException, InterruptedException {
        // Deadline of 600_000 ms, which is ten minutes from now.
        long end = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                // The port follows DeviceGuard's profile, so set the box first, as home() does.
                BoxAdbd adbd = BoxAdbd.shared(LauncherDeviceRules.adbPort(DeviceGuard.profile()));
                // The server outlives a test, so the previous test's log and answers go.
                adbd.clear();
                // As on the box, getevent keeps running and prints nothing until a key is pressed.
                adbd.stream("getevent -ql", () -> "");
                ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
                // Each command is laid out as verb, namespace, key, value.
                adbd.settings(command -> {
                    String key = command[2], value = command[3];
                    // Any verb other than "get" writes first.
                    boolean write = !command[0].equals("get");
                    switch (command[1]) {
                        case "secure":
                            if (write) Settings.Secure.putString(resolver, key, value);
                            // After a write, the answer is the value as stored.
                            return Settings.Secure.getString(resolver, key);
                        case "system":
                            if (write) Settings.System.putString(resolver, key, value);
                            return Settings.System.getString(resolver, key);
                        // Any namespace other than secure or system goes to Global.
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
        // Depth-first, with the view itself checked before its children. An empty text matches the
        // first text view found.
        if (view instanceof TextView shown && shown.getText().toString().startsWith(text)) return view;
        // Children are searched in index order.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The box's other apps (STESH, Netflix, SmartTube and a movies app that open their cards, AI
     * VISION, the Settings app) and its TV provider.
     */
    public static void apps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Needed to read the TV provider registered below.
        shadowOf(app).grantPermissions("android.permission.READ_TV_LISTINGS");
        BoxApps.install(app, "ua.tvsearch.app", "STESH");
        BoxApps.install(app, "com.netflix.ninja", "Netflix");
        BoxApps.publisher(app, "org.smarttube.stable", "SmartTube");
        BoxApps.publisher(app, "com.example.movies", "Movies");
        BoxApps.vision(app);
        BoxApps.settings(app);
        // The provider answers for the "android.media.tv" authority from the listings in tv.json.
        ShadowContentResolver.registerProviderInternal("android.media.tv",
                new TvListings(Path.of("stubs/data/tv.json")));
    }

    /** What the box's pm and appops give the app for Setup's grant command: the stand-in adbd runs neither. */
    public static void grants() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Home started in English on the stand-in box, with the box's adbd running. */
    public static ActivityController<MainActivity> home() throws IOException, InterruptedException {
        // Set before the box and the activity, so every string resolves in English.
        Locale.setDefault(Locale.US);
        box();
        adbd();
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
