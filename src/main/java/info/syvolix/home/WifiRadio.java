/*
 * Converts Wi-Fi readings into display values: RSSI to a 0 to 60 bar position, frequency in MHz to
 * a channel number, and a validity test for RSSI.
 */
package info.syvolix.home;

final class WifiRadio {
  private WifiRadio() {}

  static int scale(int rssi) {
    // For example, -70 gives 30, -30 caps at 60, and -110 floors at 0.
    return Math.max(0, Math.min(60, rssi + 100));
  }

  /**
   * For example, 2437 gives (2437 - 2407) / 5 = 6 and 58320 gives 1; a frequency off its band's
   * grid or outside every band gives -1.
   */
  static int channel(int frequency) {
    if (frequency == 2484) return 14;
    if (frequency == 5935) return 2;
    if (frequency >= 2412 && frequency <= 2472) return grid(frequency, 2407, 5);
    if (frequency >= 4910 && frequency <= 4980) return grid(frequency, 4000, 5);
    if (frequency >= 5005 && frequency <= 5895) return grid(frequency, 5000, 5);
    if (frequency >= 5955 && frequency <= 7115) return grid(frequency, 5950, 5);
    if (frequency >= 58320 && frequency <= 69120) return grid(frequency, 56160, 2160);
    return -1;
  }

  private static int grid(int frequency, int base, int step) {
    int difference = frequency - base;
    return difference % step == 0 ? difference / step : -1;
  }

  static boolean hasSignal(int rssi) {
    return rssi > -127 && rssi < 0;
  }
}
