package info.syvolix.g2modifier;

import android.app.Activity;
import android.os.Bundle;

/** Restores the stock Home screen for trusted devices, then finishes. */
public final class RollbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The restore runs off the main thread; the activity finishes right away without waiting
        // for it.
        if (DeviceGuard.isTrusted(this)) new Thread(() -> StockHome.restore(this)).start();
        finishAndRemoveTask();
    }
}
