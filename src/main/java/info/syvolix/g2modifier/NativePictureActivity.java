/*
 * A transient activity that, on a trusted device, launches the intent from
 * RemotePanelActions.nativePicture, shows any launch error in a long toast, and always finishes
 * right away.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public final class NativePictureActivity extends Activity {
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		if (!DeviceGuard.isTrusted(this)) { finish(); return; }
		try { startActivity(RemotePanelActions.nativePicture(this)); }
		catch (Exception error) { Toast.makeText(this, "SYVOLIX: " + error.getMessage(),
			Toast.LENGTH_LONG).show(); }
		finish();
	}
}
