/*
 * A receiver that ignores broadcasts; X11KeyboardBridge's layout descriptor names this class.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class X11Layouts extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
