/*
 * Ejects every storage volume of one USB device. run (in the app) checks the device path and that
 * ADB key files exist, then starts this class's main through app_process in the local ADB shell.
 * It reports success only if the output contains the marker line. main (in the shell) resolves the
 * device node to its sysfs path, finds its block ids and unmounts each mounted volume with "sm".
 * It then polls up to five times for confirmation. Between steps UsbNode.check re-reads the device
 * identity and block set, and any change aborts with exit status 1.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

public final class UsbStorageEject {
    /**
     * Printed by main only after confirmation, and searched for by run.
     */
    private static final String SUCCESS = "TZ_USB_ALL_VOLUMES_UNMOUNTED";
    /**
     * A usbfs node of bus and device number, for example "/dev/bus/usb/001/004".
     */
    private static final Pattern ADDRESS =
            Pattern.compile("/dev/bus/usb/([0-9]{1,3})/([0-9]{1,3})");

    private UsbStorageEject() {}

    public static boolean run(Context context, String devicePath, BooleanSupplier stopped) {
        if (!ADDRESS.matcher(devicePath).matches()) return false;
        File files = context.getFilesDir();
        // Either the imported PEM file or both halves of the key pair must exist.
        if (!new File(files, "rtg2_adb_import.pem").isFile()
                && (!new File(files, "rtg2_adb.key").isFile()
                    || !new File(files, "rtg2_adb.pub").isFile())) return false;

        // The APK path is single-quoted, and each embedded quote becomes '\'' so the shell keeps
        // it literal. devicePath needs no quoting because ADDRESS allows only digits and slashes.
        String command = "CLASSPATH='"
                + context.getApplicationInfo().sourceDir.replace("'", "'\\''")
                + "' app_process /system/bin " + UsbStorageEject.class.getName()
                + " " + devicePath;
        LocalAdbShell.Result result = LocalAdbShell.run(context, command, stopped);
        if (!result.ok()) {
            Log.w("TZHomeUsb", "Eject was not confirmed, local shell status "
                    + result.code);
            return false;
        }
        // The marker must be a whole line after trimming.
        for (String line : result.output.split("\n")) {
            if (SUCCESS.equals(line.trim())) return true;
        }
        return false;
    }

    /**
     * Entry point started through app_process in the local shell. Prints the success
     * marker once every volume is unmounted, otherwise exits with status 1.
     */
    public static void main(String[] arguments) {
        try {
            // Uid 2000 is the Android shell user and 0 is root, so main runs only in the local
            // shell.
            if ((android.os.Process.myUid() != 2000 && android.os.Process.myUid() != 0)
                    || arguments.length != 1
                    || !ADDRESS.matcher(arguments[0]).matches()) throw new IOException("Local shell required");
            UsbNode node = new UsbNode(arguments[0]);
            Set<String> blocks = node.blocks();
            // Unmount every volume still mounted, rechecking the device identity first.
            for (String volumeId : readStates(blocks).keySet()) {
                node.check(blocks);
                if (!"unmounted".equals(readStates(blocks).get(volumeId))) {
                    runStorageManager("unmount", volumeId);
                }
            }
            // Five attempts with 200 ms between them give about one second for the states and the
            // mount table to settle.
            for (int attempt = 0; attempt < 5; attempt++) {
                node.check(blocks);
                if (UsbEjectPolicy.confirmed(readStates(blocks),
                        read(new File("/proc/self/mountinfo")))) {
                    // Checked once more so the marker is printed only while the same device is
                    // still attached.
                    node.check(blocks);
                    System.out.println(SUCCESS);
                    return;
                }
                Thread.sleep(200);
            }
        } catch (Exception error) {
            Log.w("TZHomeUsb", "Android could not confirm ejection", error);
        }
        // Reached after any exception or when all attempts fail.
        System.exit(1);
    }

    private static Map<String, String> readStates(Set<String> blocks) throws Exception {
        return UsbEjectPolicy.states(blocks, runStorageManager("list-volumes", "all"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
    }

    private static String runStorageManager(String command, String argument) throws Exception {
        Process process = new ProcessBuilder("/system/bin/sm", command, argument)
                .redirectErrorStream(true).start();
        try {
            // A timeout of 8 seconds or a non-zero exit throws. The finally block destroys the
            // process on every path.
            if (!process.waitFor(8, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("Storage manager did not complete");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] bytes = new byte[1024];
                // stderr is merged into this stream, so any error text is part of the returned
                // output.
                for (int count; (count = input.read(bytes)) != -1;) output.write(bytes, 0, count);
            }
            return output.toString("UTF-8");
        } finally {
            process.destroy();
        }
    }

    /**
     * A snapshot of a USB device node's identity, compared again before each action.
     */
    private static final class UsbNode {
        final String address;
        final StructStat initial;
        final String sysPath;

        UsbNode(String address) throws Exception {
            this.address = address;
            initial = Os.stat(address);
            if (!OsConstants.S_ISCHR(initial.st_mode)) throw new IOException("Expected a USB character device");
            // Decodes the Linux dev_t split fields: the major from bits 8 to 19 plus the high
            // part, and the minor from bits 0 to 7 plus the high part. For example, st_rdev 0xBD04
            // gives major 0xBD (189) and minor 4.
            long major = ((initial.st_rdev >>> 8) & 0xfffL) | ((initial.st_rdev >>> 32) & 0xfffff000L);
            long minor = (initial.st_rdev & 0xffL) | ((initial.st_rdev >>> 12) & 0xffffff00L);
            if (major != 189) throw new IOException("Unexpected USB device number");
            // For example, /sys/dev/char/189:4 links to the device's directory under /sys/devices.
            sysPath = target(new File("/sys/dev/char", major + ":" + minor));
        }

        Set<String> blocks() throws Exception {
            // Each entry is named "major:minor" and links to the block's sysfs directory.
            File[] symlinks = new File("/sys/dev/block").listFiles();
            if (symlinks == null) throw new IOException("Cannot enumerate kernel block devices");
            Map<String, String> targets = new TreeMap<>();
            for (File block : symlinks) targets.put(block.getName(), target(block));
            return UsbEjectPolicy.blocks(sysPath, targets);
        }

        void check(Set<String> expectedBlocks) throws Exception {
            // A fresh stat and sysfs lookup. A replugged or replaced device differs in rdev,
            // inode, sysfs path or blocks.
            UsbNode current = new UsbNode(address);
            if (current.initial.st_rdev != initial.st_rdev
                    || current.initial.st_ino != initial.st_ino
                    || current.initial.st_dev != initial.st_dev
                    || !current.sysPath.equals(sysPath)
                    || !current.blocks().equals(expectedBlocks)) {
                throw new IOException("USB device changed");
            }
        }

        private static String target(File link) throws Exception {
            String relative = Os.readlink(link.getPath());
            // A relative target such as "../../devices/..." is resolved against /sys/dev/char or
            // /sys/dev/block and normalised to an absolute path.
            String absolute = link.getParentFile().toPath().resolve(relative)
                    .normalize().toString();
            if (!absolute.startsWith("/sys/devices/")) throw new IOException("Unknown sysfs link");
            return absolute;
        }
    }
}
