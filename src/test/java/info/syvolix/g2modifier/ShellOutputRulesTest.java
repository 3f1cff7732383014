/*
 * Feeds hand-written shell output to UsbEjectPolicy and X11MigrationPolicy and checks both what
 * they accept and the exact IOException message of each refusal. blocks maps block numbers to
 * sysfs paths under one USB device and returns the ids of its partitions, or the disk's own id
 * when it has no partitions. states filters the volume list down to those ids. confirmed accepts
 * only unmounted volumes that have no mount line left.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Rules that read the box's shell output: USB eject topology and states, X11 script markers. */
public class ShellOutputRulesTest {
    /**
     * USB is the device's sysfs directory and SDA is its disk's block directory beneath it, so
     * partitions are SDA plus "/sda1" and so on.
     */
    private static final String USB = "/sys/devices/platform/usb/1-1";
    private static final String SDA = USB + "/1-1:1.0/host0/target0:0:0/0:0:0:0/block/sda";

    /**
     * Arguments come in key, value pairs, and the map keeps their insertion order.
     */
    private static Map<String, String> blocks(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Passes only when call throws an IOException with exactly this message. A normal return
     * reaches fail, whose AssertionError is not caught; any other exception type also propagates.
     */
    private static void refused(String message, Callable<?> call) throws Exception {
        try { call.call(); fail(message); } catch (IOException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void blockTopology() throws Exception {
        // Partitions 8:1 and 8:2 under SDA hide the whole disk 8:0, and 8:16 on port 1-2 is
        // outside USB and is ignored. Colons become commas, so "8:1" yields "8,1".
        assertEquals(new TreeSet<>(Set.of("8,1", "8,2")), UsbEjectPolicy.blocks(USB, blocks(
                "8:0", SDA, "8:1", SDA + "/sda1", "8:2", SDA + "/sda2",
                "8:16", "/sys/devices/platform/usb/1-2/1-2:1.0/host1/block/sdb")));
        assertEquals(Set.of("8,0"), UsbEjectPolicy.blocks(USB, blocks("8:0", SDA)));
        // Each case is refused with its own message: a device path of another shape, a partition
        // without its disk, no blocks at all, a second disk on a hub port under the same device, a
        // number without a colon, and a path deeper than a partition.
        refused("Unknown USB device path", () -> UsbEjectPolicy.blocks("/sys/devices/platform/usb/usb1", blocks("8:0", SDA)));
        refused("Missing USB disk", () -> UsbEjectPolicy.blocks(USB, blocks("8:1", SDA + "/sda1")));
        refused("Missing USB disk", () -> UsbEjectPolicy.blocks(USB, blocks()));
        refused("Ambiguous USB block topology", () -> UsbEjectPolicy.blocks(USB, blocks(
                "8:0", SDA, "8:16", USB + "/1-1.2/1-1.2:1.0/host1/block/sdb")));
        refused("Invalid block number", () -> UsbEjectPolicy.blocks(USB, blocks("8-0", SDA)));
        refused("Unknown block hierarchy", () -> UsbEjectPolicy.blocks(USB, blocks("8:0", SDA + "/sda1/holders/x")));
    }

    @Test public void volumeStatesAndConfirmation() throws Exception {
        Set<String> ids = Set.of("8,1");
        String list = "private mounted null\nemulated;0 mounted null\npublic:8,1 mounted_ro 1234-ABCD\npublic:8,33 mounted x";
        // Only public volumes whose ids are in the set are kept. The private, emulated and
        // public:8,33 lines are dropped, and each kept id maps to its state column, here
        // mounted_ro.
        assertEquals(Map.of("public:8,1", "mounted_ro"), UsbEjectPolicy.states(ids, list));
        // These are refused: an empty id set, an id missing from the list, a state such as
        // checking, a non-public prefix, and the same volume listed twice.
        refused("No block devices", () -> UsbEjectPolicy.states(Set.of(), list));
        refused("Incomplete volume inventory", () -> UsbEjectPolicy.states(Set.of("8,1", "8,2"), list));
        refused("Volume cannot be safely identified or ejected", () -> UsbEjectPolicy.states(ids, "public:8,1 checking"));
        refused("Volume cannot be safely identified or ejected", () -> UsbEjectPolicy.states(ids, "stub:8,1 mounted"));
        refused("Volume cannot be safely identified or ejected",
                () -> UsbEjectPolicy.states(ids, "public:8,1 unmounted\npublic:8,1 unmounted"));

        Map<String, String> off = Map.of("public:8,1", "unmounted");
        // info is a single mountinfo-style line for the root filesystem and has no vold mount in
        // it.
        String info = "22 1 179:2 / / ro - ext4 /dev/root ro\n";
        // Confirmation needs each volume to be unmounted and no mount line to reference it. An
        // added vold mount, an unparsable line or a mounted state each make it fail.
        assertTrue(UsbEjectPolicy.confirmed(off, info));
        assertFalse(UsbEjectPolicy.confirmed(off, info + "40 22 8:1 / /mnt/media_rw/X rw - vfat /dev/block/vold/public:8,1 rw"));
        assertFalse(UsbEjectPolicy.confirmed(off, info + "garbage"));
        assertFalse(UsbEjectPolicy.confirmed(Map.of("public:8,1", "mounted"), info));
    }

    @Test public void markersMatchWholeLines() {
        // A marker counts only when a whole line, once trimmed of spaces and the carriage return,
        // equals it; a line that merely contains the marker does not count.
        assertTrue(X11MigrationPolicy.hasMarker("step 1\r\n  TZ_X11_APPS_OK \r\n", "TZ_X11_APPS_OK"));
        assertFalse(X11MigrationPolicy.hasMarker("echo TZ_X11_APPS_OK failed", "TZ_X11_APPS_OK"));
    }
}
