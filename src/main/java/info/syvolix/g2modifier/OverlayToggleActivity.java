/*
 * An invisible activity that asks InfoOverlayService, as a foreground service, to toggle the
 * overlay, then closes its task with no transition. Each launch toggles once, including launches
 * delivered to an already running instance through onNewIntent.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class OverlayToggleActivity extends Activity {
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		if (!DeviceGuard.isTrusted(this)) { finish(); return; }
		toggleAndFinish();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored so that getIntent() reflects the latest launch.
		setIntent(intent);
		toggleAndFinish();
	}

	private void toggleAndFinish() {
		try {
			startForegroundService(new Intent(this, InfoOverlayService.class)
				.setAction("info.syvolix.home.action.TOGGLE_OVERLAY"));
		} catch (Exception error) {
			Log.e("TZ-RTG2-OVERLAY", "Remote toggle failed", error);
		} finally {
			// This runs in finally, so the activity leaves even when starting the service throws,
			// and the failure is only logged.
			finishAndRemoveTask();
			overridePendingTransition(0, 0);
		}
	}
}
