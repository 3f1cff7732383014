/*
 * Maps a DPAD key to the next index in a row-major grid of count items. It stays on the same index
 * at edges and returns -1 for other keys or invalid input.
 */
package info.syvolix.home;

import android.view.KeyEvent;

/** Pure DPAD index policy for the settings grid; returns -1 for keys it does not handle. */
final class SettingsGridPolicy {
    static int target(int position, int keyCode, int count, int columns) {
        if (columns < 1 || position < 0 || position >= count) return -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return position % columns > 0 ? position - 1 : position;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return position % columns < columns - 1 && position + 1 < count
                        ? position + 1 : position;
            case KeyEvent.KEYCODE_DPAD_UP:
                return position >= columns ? position - columns : position;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down moves only if a next row exists and clamps into a short last row. Example:
                // count 10, columns 4: position 6 goes to min(10, 9), which is 9, and position 9
                // stays put.
                return (position / columns + 1) * columns < count
                        ? Math.min(position + columns, count - 1) : position;
            default:
                return -1;
        }
    }
}
