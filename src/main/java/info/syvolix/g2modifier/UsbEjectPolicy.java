/*
 * Pure parsing rules behind the USB eject helper, with no I/O of their own. blocks maps the sysfs
 * path of a USB device to the block ids ("major,minor") below it. states checks those ids against
 * "sm list-volumes" output and returns each volume's state. confirmed decides from those states
 * and /proc mountinfo that nothing is still mounted. Every method throws or returns false on any
 * unexpected or ambiguous input rather than guessing.
 */
package info.syvolix.g2modifier;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Pure USB storage topology and state rules. Partitions are mapped to their parent
 * disk; a disk with partitions contributes only its partitions.
 */
final class UsbEjectPolicy {
    /**
     * blockTargets maps a "major:minor" name to its resolved sysfs target. Only targets below an
     * interface of sysPath are used, and any malformed or duplicated entry aborts with an
     * IOException.
     */
    static Set<String> blocks(String sysPath, Map<String, String> blockTargets)
            throws IOException {
        // The last path segment is the USB node name, for example "1-1.4".
        String node = sysPath.substring(sysPath.lastIndexOf('/') + 1);
        if (!sysPath.startsWith("/sys/devices/") || !node.matches("[0-9]+-[0-9]+(?:\\.[0-9]+)*")) {
            throw new IOException("Unknown USB device path");
        }
        Map<String, String> directDisks = new TreeMap<>();
        Set<String> disks = new HashSet<>();
        Set<String> blockIds = new TreeSet<>();
        Set<String> claimedTargets = new HashSet<>();
        for (Map.Entry<String, String> block : blockTargets.entrySet()) {
            String target = block.getValue();
            // Blocks that belong to other devices are skipped.
            if (!target.startsWith(sysPath + "/")) continue;
            String below = target.substring(sysPath.length() + 1);
            // For example, "1-1:1.0/host0/.../block/sda" has "block" second-to-last and is a whole
            // disk. "1-1:1.0/.../block/sda/sda1" has it third-to-last and is a partition whose
            // parent disk path drops the last segment.
            String[] parts = below.split("/");
            // Accept only blocks below an interface of this USB device.
            if (!parts[0].startsWith(node + ":") || parts.length < 3
                    || !claimedTargets.add(target)) {
                throw new IOException("Ambiguous USB block topology");
            }
            if (!block.getKey().matches("[0-9]+:[0-9]+")) {
                throw new IOException("Invalid block number");
            }
            // "8:1" becomes "8,1", the form used in volume ids such as "public:8,1".
            String id = block.getKey().replace(':', ',');
            if ("block".equals(parts[parts.length - 2])) {
                directDisks.put(target, id);
            } else if ("block".equals(parts[parts.length - 3])) {
                disks.add(target.substring(0, target.lastIndexOf('/')));
                blockIds.add(id);
            } else {
                throw new IOException("Unknown block hierarchy");
            }
        }
        // At least one whole disk is required, and every partition's parent must be one of the
        // whole disks found.
        if (directDisks.isEmpty() || !directDisks.keySet().containsAll(disks)) {
            throw new IOException("Missing USB disk");
        }
        // A disk with partitions has already contributed its partition ids, so only a disk without
        // partitions adds its own id.
        for (Map.Entry<String, String> disk : directDisks.entrySet()) {
            if (!disks.contains(disk.getKey())) blockIds.add(disk.getValue());
        }
        return blockIds;
    }

    /**
     * Each listVolumes line begins with a volume id and a state. Lines whose id suffix is not in
     * blocks are skipped, including lines with no colon.
     */
    static Map<String, String> states(Set<String> blocks, String listVolumes)
            throws IOException {
        if (blocks.isEmpty()) throw new IOException("No block devices");
        Map<String, String> out = new TreeMap<>();
        for (String line : listVolumes.split("\n")) {
            String[] f = line.trim().split("\\s+");
            int colon = f[0].indexOf(':');
            if (colon < 0 || !blocks.contains(f[0].substring(colon + 1))) continue;
            // A matching line must be a "public:" volume in one of the three known states and must
            // appear once; a second "put" for the same id returns the old value and aborts.
            if (f.length < 2 || !f[0].startsWith("public:")
                    || (!f[1].equals("mounted") && !f[1].equals("mounted_ro")
                        && !f[1].equals("unmounted"))
                    || out.put(f[0], f[1]) != null) {
                throw new IOException("Volume cannot be safely identified or ejected");
            }
        }
        // Every block must have a volume. For example, blocks {8,1, 8,2} with only "public:8,1"
        // listed fail here.
        if (out.size() != blocks.size()) throw new IOException("Incomplete volume inventory");
        return out;
    }

    /**
     * Returns true only if every volume is "unmounted" and no mountinfo line has one of their
     * device numbers. The third mountinfo field is "major:minor", for example "8:1" checked as
     * "public:8,1".
     */
    static boolean confirmed(Map<String, String> volumes, String mountInfo) {
        if (volumes.isEmpty() || !volumes.values().stream().allMatch("unmounted"::equals)) {
            return false;
        }
        // An empty mount table gives no evidence, so it is not taken as confirmation.
        if (mountInfo.trim().isEmpty()) return false;
        for (String line : mountInfo.split("\n")) {
            String[] f = line.split(" ", 4);
            // A malformed line makes the result false rather than being skipped.
            if (f.length < 4 || !f[2].matches("[0-9]+:[0-9]+")
                    || volumes.containsKey("public:" + f[2].replace(':', ','))) return false;
        }
        return true;
    }
}
