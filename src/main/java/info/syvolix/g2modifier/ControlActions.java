/*
 * Action-name constants built on one shared prefix, so each resulting name begins with
 * info.syvolix.home.
 */
package info.syvolix.g2modifier;

final class ControlActions {
    static final String PREFIX = "info.syvolix.home.";
    static final String POWER_MENU = PREFIX + "POWER_MENU";
    static final String SCREENSHOT = PREFIX + "TAKE_SCREENSHOT";
    static final String GLOBAL_POWER = PREFIX + "GLOBAL_POWER_DIALOG";
}
