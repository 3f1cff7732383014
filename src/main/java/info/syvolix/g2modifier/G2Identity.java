/*
 * Accepts a device only when manufacturer and model match ignoring case, board and hardware match
 * exactly, and the API level is at least 34.
 */
package info.syvolix.g2modifier;

final class G2Identity {
    static boolean accepts(String manufacturer, String model, String board, String hardware, int api) {
        return "RockTek".equalsIgnoreCase(manufacturer)
                && "SEID04RT".equals(board)
                && "HPH".equals(hardware)
                && api >= 34
                && ("RT-G2 Next".equalsIgnoreCase(model) || "RT-G2S".equalsIgnoreCase(model) || "RT-G2 S".equalsIgnoreCase(model));
    }
}
