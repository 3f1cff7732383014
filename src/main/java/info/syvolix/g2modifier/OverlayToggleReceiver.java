/*
 * Forwards a TOGGLE_OVERLAY broadcast to InfoOverlayService as a foreground service start, on
 * trusted devices only.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class OverlayToggleReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		if (!DeviceGuard.isTrusted(context)) return;
		// Any other action, or a null intent, is ignored.
		if (intent != null && "info.syvolix.home.action.TOGGLE_OVERLAY".equals(intent.getAction()))
			context.startForegroundService(new Intent(context, InfoOverlayService.class)
				.setAction("info.syvolix.home.action.TOGGLE_OVERLAY"));
	}
}
