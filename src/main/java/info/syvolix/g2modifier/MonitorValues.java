/*
 * Pulls the first unsigned decimal number out of a monitor text and converts network rates to KB.
 * For example, "1.5 MB/s" gives 1.5 × 1024 = 1536, while "-3" gives 3 because the sign is not
 * matched. A null or number-free text gives NaN.
 */
package info.syvolix.g2modifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MonitorValues {
	static double number(String value) {
		try { Matcher match = Pattern.compile("[0-9]+(?:\\.[0-9]+)?").matcher(value);
			return match.find() ? Double.parseDouble(match.group()) : Double.NaN;
		} catch (Exception error) { return Double.NaN; }
	}
	static double networkKb(String value) {
		double amount = number(value);
		// The unit check is done separately from number(), so a null value returns NaN from
		// number() instead of throwing here.
		return value != null && value.contains("MB/s") ? amount * 1024 : amount;
	}
}
