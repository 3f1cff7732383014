/*
 * Validates, reads and builds shell commands for the HDMI-CEC power_control_mode setting, and
 * accepts only four exact mode strings. parse pulls a mode out of the READ command's output,
 * command builds the matching set command, and canRestore permits writing back a saved original
 * only while the current value still equals the one this app wrote.
 */
package info.syvolix.g2modifier;

final class SleepCecPolicy {
    static final String READ = "cmd hdmi_control cec_setting get power_control_mode";

    private SleepCecPolicy() {
    }

    static boolean valid(String mode) {
        return "none".equals(mode) || "broadcast".equals(mode) || "to_tv".equals(mode)
                || "to_tv_and_audio_system".equals(mode);
    }

    static String parse(String output) {
        if (output == null) {
            return "";
        }
        for (String line : output.split("\\r?\\n")) {
            String candidate = line.trim();
            if (valid(candidate)) {
                return candidate;
            }
            // Matches lines such as "power_control_mode (string) = to_tv" and validates the text
            // after '=' again. Any other lowercase word is skipped, and later lines are still
            // tried.
            if (candidate.matches("power_control_mode(?: \\(string\\))?\\s*=\\s*[a-z_]+")) {
                String value = candidate.substring(candidate.indexOf('=') + 1).trim();
                if (valid(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    static String command(String mode) {
        if (!valid(mode)) {
            throw new IllegalArgumentException("Unsupported CEC mode");
        }
        return "cmd hdmi_control cec_setting set power_control_mode " + mode;
    }

    static boolean canRestore(String original, String owned, String current) {
        return valid(original) && valid(owned) && owned.equals(current);
    }
}
