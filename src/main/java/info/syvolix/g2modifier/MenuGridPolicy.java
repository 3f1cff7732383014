/*
 * Maps a D-pad key to the target index in a row-major grid, returns the same index at edges, and
 * returns -1 for other keys or invalid input.
 */
package info.syvolix.g2modifier;

import android.view.KeyEvent;

/** Pure D-pad movement policy for menu grids. */
public final class MenuGridPolicy {
    public static int target(int index, int key, int count, int columns) {
        if (columns < 1 || index < 0 || index >= count) return -1;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return index % columns > 0 ? index - 1 : index;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return index % columns < columns - 1 && index + 1 < count ? index + 1 : index;
            case KeyEvent.KEYCODE_DPAD_UP:
                return index >= columns ? index - columns : index;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // 10 items in 4 columns: Down from 6 gives min(10, 9) = 9, and from 9 it stays,
                // since 12 is not below 10.
                return (index / columns + 1) * columns < count
                        ? Math.min(index + columns, count - 1) : index;
            default:
                return -1;
        }
    }
}
