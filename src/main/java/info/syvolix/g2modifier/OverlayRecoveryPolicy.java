/*
 * Decides whether the overlay permission should be restored after an update. Restoring requires
 * that it was allowed before and that the app-op dump now shows SYSTEM_ALERT_WINDOW in mode
 * "default".
 */
package info.syvolix.g2modifier;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OverlayRecoveryPolicy {
	static boolean shouldRestore(boolean previouslyAllowed, String appOpDump) {
		return previouslyAllowed && "default".equals(mode(appOpDump));
	}

	static boolean previouslyAllowed(boolean hasSnapshot, boolean snapshotAllowed,
		boolean controlActivated, String enabledServices, boolean vision) {
		// Without an activated control, nothing is assumed allowed, even when a snapshot exists.
		if (!controlActivated) return false;
		// A saved pre-update decision is authoritative.
		if (hasSnapshot) return snapshotAllowed;
		// With no snapshot, the earlier decision is inferred from whether the matching key service
		// (the vision or the home one) appears in the colon-separated enabled services list.
		String service = vision
			? "info.syvolix.g2svision/info.syvolix.g2svision.MoviePanelKeysService"
			: "info.syvolix.home/info.syvolix.g2modifier.RemoteKeysService";
		return Arrays.asList(UpdateRecoveryPolicy.capture(enabledServices, true).split(":"))
			.contains(service);
	}

	static String mode(String appOpDump) {
		// The op name must stand at the start or after whitespace, and the mode must end at ';',
		// whitespace or the end of the text. A null dump or no match yields "", which
		// shouldRestore treats as not restorable.
		Matcher match = Pattern.compile("(?:^|\\s)SYSTEM_ALERT_WINDOW:\\s*"
			+ "(allow|default|deny|ignore|foreground)(?=;|\\s|$)")
			.matcher(appOpDump == null ? "" : appOpDump);
		return match.find() ? match.group(1) : "";
	}
}
