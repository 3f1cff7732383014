package info.syvolix.g2modifier;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles the keys of additional remotes for RemoteKeysService: while the screen learns a remote
 * it captures the next button and reports it back; otherwise it runs the button's single, double
 * or hold action. event() gives &gt;0 consumed, &lt;0 the system keeps the key, 0 not such a remote.
 */
final class AdditionalRemoteController {
    private final Context context;
    private final AdditionalRemoteStore store;
    private final RemoteGesturePolicy gestures = new RemoteGesturePolicy();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Keys just captured; their repeats and release are swallowed so learning never also fires. */
    private final Set<String> captured = new HashSet<>();
    /**
     * Runs on the main looper once the earliest gesture deadline has passed, dispatches whatever
     * became due, then re-arms for the next deadline.
     */
    private final Runnable timer = () -> {
        dispatch(gestures.tick(SystemClock.uptimeMillis()));
        schedule();
    };

    AdditionalRemoteController(Context context) {
        this.context = context;
        store = new AdditionalRemoteStore(context);
    }

    /**
     * Drops pending gestures, swallowed keys and the timer together, so nothing started before the
     * call can still fire.
     */
    void clear() { gestures.clear(); captured.clear(); handler.removeCallbacks(timer); }

    int event(KeyEvent event) {
        InputDevice device = event.getDevice();
        if (!AdditionalRemoteStore.candidate(device)) return 0;
        String id = AdditionalRemoteStore.id(device);
        JSONObject record = store.read(id);
        // A device with no saved record is left to the other handlers.
        if (record == null) return 0;
        String token = AdditionalRemoteStore.token(event.getKeyCode(), event.getScanCode());
        // The gesture key is "<device>\n<button>": dispatch splits it back into both.
        String key = id + "\n" + token;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Checked first, so the repeats and release of a captured press are swallowed even after
        // learning has ended.
        if (captured.contains(key)) {
            if (!down) captured.remove(key);
            return 1;
        }
        // Reserved keys are never learned or mapped, not even while learning.
        if (AdditionalRemoteStore.reserved(event.getKeyCode())) return -1;
        // Only a fresh press captures, so a key already held when learning began is not taken.
        if (down && event.getRepeatCount() == 0 && id.equals(store.learning())) {
            // A failed capture still consumes the key, and learning stays on, since it is only
            // cleared after a successful write.
            try { store.capture(id, event.getKeyCode(), event.getScanCode()); }
            catch (Exception error) { Log.w("TZRemote", "capture failed", error); return 1; }
            // Pending gestures of every remote are dropped, so none fires after the capture.
            clear();
            captured.add(key);
            context.sendBroadcast(new Intent("info.syvolix.home.EXTRA_REMOTE_CAPTURED").setPackage(context.getPackageName())
                    .putExtra("device", id).putExtra("button", token));
            return 1;
        }
        JSONObject button = AdditionalRemoteStore.find(record, token);
        if (!record.optBoolean("enabled", true) || button == null || !AdditionalRemoteStore.mapped(button)) return -1;
        // Without a double-press action a release fires single at once instead of waiting 300 ms.
        dispatch(gestures.event(key, key, down, event.getRepeatCount(), event.isCanceled(),
                event.getEventTime(), !button.optString("double").isEmpty()));
        schedule();
        return 1;
    }

    private void schedule() {
        handler.removeCallbacks(timer);
        long deadline = gestures.nextDeadline();
        // Long.MAX_VALUE means nothing is pending. Deadlines use the uptimeMillis clock of key
        // event times, which postAtTime also uses.
        if (deadline != Long.MAX_VALUE) handler.postAtTime(timer, deadline);
    }

    private void dispatch(List<RemoteGesturePolicy.Trigger> triggers) {
        for (RemoteGesturePolicy.Trigger trigger : triggers) {
            String[] key = trigger.slot.split("\n", 2);
            // A record deleted since the press reads as null; find then gives null and the trigger
            // is skipped.
            JSONObject record = store.read(key[0]);
            JSONObject button = AdditionalRemoteStore.find(record, key[1]);
            // The record is read again, so an assignment changed or disabled since the press wins.
            String target = button == null || !record.optBoolean("enabled", true) ? "" : button.optString(trigger.gesture);
            if (target.isEmpty()) continue;
            try {
                RemotePanelActions.launch(context, target);
                Log.i("TZRemote", "additional " + key[1] + " " + trigger.gesture);
            } catch (Exception e) {
                Toast.makeText(context, "SYVOLIX: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.w("TZRemote", "launch failed", e);
            }
        }
    }
}
