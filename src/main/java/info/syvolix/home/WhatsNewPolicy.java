/*
 * Allows the dialog only on an existing installation whose positive version exceeds the seen one.
 */
package info.syvolix.home;

final class WhatsNewPolicy {
  static boolean shouldShow(long version, long seen, boolean existingInstallation) {
    return existingInstallation && version > 0 && version > seen;
  }
}
