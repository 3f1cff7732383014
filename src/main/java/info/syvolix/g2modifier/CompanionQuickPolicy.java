/*
 * Checks a quick action and its integer argument before anything runs. volume takes 0 to 100, and
 * timer takes one of five minute counts. Every other action must pass zero and be one of the
 * listed names. For example, ("timer", 45) and ("saver", 1) both throw IllegalArgumentException.
 */
package info.syvolix.g2modifier;

final class CompanionQuickPolicy {
    static void validate(String action, int value) {
        if ("volume".equals(action)) {
            if (value < 0 || value > 100) throw new IllegalArgumentException("Volume must be 0..100");
            return;
        }
        if ("timer".equals(action)) {
            if (value != 15 && value != 30 && value != 60 && value != 90 && value != 120)
                throw new IllegalArgumentException("Unsupported timer duration");
            return;
        }
        if (value != 0) throw new IllegalArgumentException("Unexpected value");
        switch (action) {
            case "saver": case "voice": case "recent": case "sound": case "network":
            case "bluetooth": case "settings": case "apps": case "info": case "vision": case "diagnostics":
            case "timer_cancel": case "stesh":
                return;
            default: throw new IllegalArgumentException("Unknown quick action");
        }
    }
}
