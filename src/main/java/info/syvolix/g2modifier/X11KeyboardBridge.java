/*
 * Runs as a standalone command, started through app_process, that switches one remote control's
 * keyboard layout to the app's X11 layout and later puts the previous layout back. main checks the
 * caller and the device, reaches the hidden input manager service by reflection, picks a device
 * identifier, then runs apply or restore and prints the success marker the caller looks for. Both
 * operations share a small properties journal, which apply writes before changing anything and
 * restore deletes only after everything has been read back, so an interrupted run can be repeated.
 */
package info.syvolix.g2modifier;

import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.system.Os;
import android.view.InputDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class X11KeyboardBridge {
    /**
     * Global setting that apply forces to false; restore puts back the journaled value or deletes
     * it.
     */
    private static final String FLAG = "settings_new_keyboard_ui";
    /**
     * Descriptor of the layout to install; restore also removes it and checks that it is no longer
     * current.
     */
    private static final String LAYOUT =
            "info.syvolix.home/info.syvolix.g2modifier.X11Layouts/x11";
    /**
     * Journal of the state before apply; restore only has work to do when this file exists.
     */
    private static final File STATE =
            new File("/data/local/tmp/syvolix-home-x11-layout.properties");

    /**
     * Reflection handles filled in by main; current, set and restore need all four to be set
     * first.
     */
    private static Class<?> api;
    private static Class<?> identifierClass;
    private static Object service;
    private static Object identifier;

    public static void main(String[] args) {
        try {
            // Refuses unless running as the shell (uid 2000) or root user, with exactly one
            // argument, on a device with the X11 profile and the matching hardware name.
            if (android.os.Process.myUid() != 2000 && android.os.Process.myUid() != 0 ||
                    args.length != 1 ||
                    !"X11".equals(LauncherDeviceRules.profile(Build.BRAND,
                            Build.MODEL, Build.PRODUCT, Build.DEVICE,
                            Build.VERSION.SDK_INT)) ||
                    !"rtd1325".equals(Build.HARDWARE)) {
                throw new SecurityException("X11 shell only");
            }
            Looper.prepareMainLooper();
            // The input service binder comes from the hidden ServiceManager and is wrapped with
            // the AIDL stub, since neither class is in the public SDK.
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, "input");
            api = Class.forName("android.hardware.input.IInputManager");
            identifierClass = Class.forName("android.hardware.input.InputDeviceIdentifier");
            service = Class.forName("android.hardware.input.IInputManager$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            // Fallback identifier built from the vendor and product IDs with an empty descriptor,
            // used when no matching device is attached.
            identifier = identifierClass.getConstructor(String.class, int.class, int.class)
                    .newInstance("", 7514, 49281);
            // A connected device matching both IDs and the exact name replaces the fallback; if
            // several match, the last one scanned wins.
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                if (device != null && device.getVendorId() == 7514 &&
                        device.getProductId() == 49281 &&
                        device.getName().equals("BX23 Remote Keyboard")) {
                    identifier = InputDevice.class.getMethod("getIdentifier")
                            .invoke(device);
                }
            }
            // Only a completed apply or restore reaches the marker line; X11RemoteSetup treats a
            // missing marker as failure.
            if ("apply".equals(args[0])) apply();
            else if ("restore".equals(args[0])) restore();
            else throw new IllegalArgumentException("Unknown operation");
            System.out.println("TZ_X11_LAYOUT_OK");
        } catch (Throwable failure) {
            // Reflective calls wrap the real error, so the cause is printed before exiting with
            // status 1.
            if (failure instanceof InvocationTargetException) {
                failure = failure.getCause();
            }
            System.err.println(failure);
            System.exit(1);
        }
    }

    private static String current() throws Exception {
        return (String) api.getMethod("getCurrentKeyboardLayoutForInputDevice",
                identifierClass).invoke(service, identifier);
    }

    private static void set(String descriptor) throws Exception {
        api.getMethod("setCurrentKeyboardLayoutForInputDevice",
                identifierClass, String.class).invoke(service, identifier, descriptor);
    }

    /**
     * Runs the settings tool and returns its trimmed, combined stdout and stderr. The process gets
     * four seconds before it is killed, its output is read after it exits, and a nonzero exit or
     * any text containing Exception becomes an IOException carrying that text.
     */
    private static String settings(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("/system/bin/settings");
        Collections.addAll(command, arguments);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(4, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Keyboard settings timeout");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
        String text = output.toString("UTF-8").trim();
        if (process.exitValue() != 0 || text.contains("Exception")) {
            throw new IOException(text);
        }
        return text;
    }

    private static String flag() throws Exception {
        String value = settings("get", "global", FLAG);
        // The tool prints the word null for an unset key, which is mapped to Java null so it
        // differs from a stored value.
        return "null".equals(value) ? null : value;
    }

    /**
     * Every write is read back: putting false must read false, and a delete must read back as
     * null, or this throws.
     */
    private static void flag(String value) throws Exception {
        if (value == null) settings("delete", "global", FLAG);
        else settings("put", "global", FLAG, value);
        if (!Objects.equals(flag(), value)) {
            throw new IllegalStateException("Keyboard setting readback failed");
        }
    }

    /**
     * Returns an empty set when no journal exists; a file over 16384 bytes or one without version
     * 1 raises an IOException.
     */
    private static Properties read() throws Exception {
        Properties value = new Properties();
        if (!STATE.exists()) return value;
        if (STATE.length() > 16384) throw new IOException("Invalid keyboard journal");
        try (InputStream input = new FileInputStream(STATE)) {
            value.load(input);
        }
        if (!"1".equals(value.getProperty("version"))) {
            throw new IOException("Unknown keyboard journal");
        }
        return value;
    }

    /**
     * Writes a sibling .new file with owner read-write permission, syncs it and renames it over
     * the journal, so readers see either the old or the complete new contents.
     */
    private static void save(Properties value) throws Exception {
        File replacement = new File(STATE.getPath() + ".new");
        try (FileOutputStream output = new FileOutputStream(replacement)) {
            Os.chmod(replacement.getPath(), 0600);
            value.store(output, "SYVOLIX X11 reversible keyboard layout");
            output.getFD().sync();
        }
        Os.rename(replacement.getPath(), STATE.getPath());
    }

    /**
     * An existing journal from an earlier, possibly interrupted apply is kept, so the true
     * original values are never overwritten with X11 values. The flag is saved and forced false,
     * then the current layout is saved, each step persisted at once, and the layout is set and
     * read back last.
     */
    private static void apply() throws Exception {
        Properties state = read();
        if (state.isEmpty()) {
            state.setProperty("version", "1");
            String originalFlag = flag();
            // flag-null separates a missing setting from one holding an empty string, which the
            // flag entry alone cannot do.
            state.setProperty("flag-null", Boolean.toString(originalFlag == null));
            state.setProperty("flag", originalFlag == null ? "" : originalFlag);
            save(state);
        }
        flag("false");
        // Checked on its own so that a run which stopped after saving the flag still captures the
        // layout on the next apply.
        if (!state.containsKey("current")) {
            String descriptor = current();
            state.setProperty("current", descriptor == null ? "" : descriptor);
            save(state);
        }
        set(LAYOUT);
        if (!LAYOUT.equals(current())) {
            throw new IllegalStateException("X11 keyboard layout readback failed");
        }
    }

    /**
     * Does nothing without a journal. The X11 layout is removed and the saved one reinstated and
     * verified, then the original flag is put back, and the journal is deleted last so that any
     * failure leaves it for a retry.
     */
    private static void restore() throws Exception {
        if (!STATE.exists()) return;
        Properties state = read();
        flag("false");
        api.getMethod("removeKeyboardLayoutForInputDevice",
                identifierClass, String.class).invoke(service, identifier, LAYOUT);
        // An empty saved layout means there was none, so nothing is set back after the X11 layout
        // is removed.
        String original = state.getProperty("current", "");
        if (!original.isEmpty()) set(original);
        // Fails if the X11 layout is still current, or if a saved original was set but does not
        // read back.
        if (LAYOUT.equals(current()) || !original.isEmpty() && !original.equals(current())) {
            throw new IllegalStateException("X11 keyboard restoration failed");
        }
        // A missing flag-null entry parses as false, so the saved flag string is put back.
        flag(Boolean.parseBoolean(state.getProperty("flag-null")) ?
                null : state.getProperty("flag"));
        if (!STATE.delete()) throw new IOException("Cannot finish keyboard restoration journal");
    }
}
