package info.syvolix.g2modifier;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OverlayRecoveryPolicy {
	/**
	 * Only the "default" app-op mode triggers a restore; explicit allow or deny choices are left
	 * as set.
	 */
	static boolean shouldRestore(boolean ourOverlayVisible, String appNeedsRestoring) {
		return ourOverlayVisible && "default".equals(mode(appNeedsRestoring));
	}

	static boolean previouslyAllowed(boolean hasSnapshot, boolean snapshotAllowed,
		boolean capabilityKnown, String dumpsysLayer, boolean vision) {
		// With unknown capability, nothing is assumed allowed, even when a snapshot exists.
		if (!capabilityKnown) return false;
		// A saved pre-update decision is authoritative.
		if (hasSnapshot) return snapshotAllowed;
		String service = vision
			? "info.syvolix.g2svision/info.syvolix.g2svision.MoviePanelKeysService"
			: "info.syvolix.home/info.syvolix.g2modifier.RemoteKeysService";
		return Arrays.asList(UpdateRecoveryPolicy.capture(dumpsysLayer, true).split(":"))
			.contains(service);
	}

	static String mode(String appOpDump) {
		// The lookahead keeps a mode from matching as a prefix of a longer word.
		Matcher match = Pattern.compile("(?:^|\\s)SYSTEM_ALERT_WINDOW:\\s*"
			+ "(allow|default|deny|ignore|foreground)(?=;|\\s|$)")
			.matcher(appOpDump == null ? "" : appOpDump);
		return match.find() ? match.group(1) : "";
	}
}
