package info.syvolix.g2modifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved assignments of the additional Bluetooth/USB remotes: one JSON record per remote,
 * {name, enabled, ur02, buttons:[{key, scan, label, single, double, hold}]}, keyed by the input
 * device descriptor, plus the 30 s learning window that RemoteKeysService's controller reads.
 */
public final class AdditionalRemoteStore {
    /**
     * Every record is stored under "remote:<descriptor>". The learning keys share this file, which
     * is why saved() filters by this prefix.
     */
    private static final String RECORD = "remote:";
    private static final String[] GESTURES = {"single", "double", "hold"};
    private final SharedPreferences prefs;

    public AdditionalRemoteStore(Context context) {
        prefs = context.getSharedPreferences("home-additional-remotes", Context.MODE_PRIVATE);
    }

    /**
     * A remote is an external device with keys that is not the profile's own remote; the native
     * remote keeps its bindings in RemoteBindingStore.
     */
    static boolean candidate(InputDevice device) {
        return device != null && !device.isVirtual() && device.isExternal()
                && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && !RemoteProfile.nativeDevice(RemotePanelActions.profile(), device.getVendorId(), device.getProductId());
    }

    static String id(InputDevice device) { return device.getDescriptor(); }

    /**
     * For example, key 183 with scan 398 gives "183:398". Buttons reported as KEYCODE_UNKNOWN (0)
     * are told apart by the scan code alone.
     */
    static String token(int key, int scan) { return key + ":" + scan; }

    /** A button with any gesture assigned is taken over; one with none keeps its original action. */
    static boolean mapped(JSONObject button) {
        // An empty string counts as unassigned. capture() writes "" for all three gestures, so a
        // freshly learned button is not mapped.
        for (String gesture : GESTURES) if (!button.optString(gesture).isEmpty()) return true;
        return false;
    }

    static JSONObject find(JSONObject record, String token) {
        JSONArray buttons = record == null ? null : record.optJSONArray("buttons");
        if (buttons != null) for (int index = 0; index < buttons.length(); index++) {
            JSONObject button = buttons.optJSONObject(index);
            // A missing key or scan reads as 0, so a button lacking both matches "0:0".
            if (button != null && token(button.optInt("key"), button.optInt("scan")).equals(token)) return button;
        }
        return null;
    }

    /** D-pad, OK, Home, Back, power, volume and microphone keys always keep their own behaviour. */
    static boolean reserved(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: case KeyEvent.KEYCODE_HOME: case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_POWER: case KeyEvent.KEYCODE_SLEEP: case KeyEvent.KEYCODE_WAKEUP:
            case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN: case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE: case KeyEvent.KEYCODE_VOICE_ASSIST: case KeyEvent.KEYCODE_ASSIST:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return false;
        }
    }

    public Collection<String> saved() {
        Collection<String> ids = new TreeSet<>();
        // TreeSet gives the ids sorted and without duplicates.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(RECORD)) ids.add(key.substring(RECORD.length()));
        return ids;
    }

    public JSONObject read(String id) {
        String value = prefs.getString(RECORD + id, null);
        // An unparsable record reads as absent, just like a missing one, and existing() then
        // throws "Unknown remote".
        try { return value == null ? null : new JSONObject(value); }
        catch (JSONException broken) { return null; }
    }

    /** Keeps a saved record's name current; a new record is only written when persist is set. */
    public void ensure(InputDevice device, boolean persist) {
        JSONObject record = read(id(device));
        if (record == null && !persist) return;
        try {
            if (record == null) record = new JSONObject().put("enabled", true).put("buttons", new JSONArray());
            else if (device.getName().equals(record.optString("name"))) return;
            // Letters are upper-cased and non-alphanumerics removed before matching, so "Remote
            // ur-02" becomes "REMOTEUR02" and counts as UR02.
            record.put("name", device.getName()).put("ur02", device.getName().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").contains("UR02"));
            write(id(device), record);
        } catch (JSONException ignored) {}
    }

    public void cancel() { prefs.edit().remove("learning").remove("learning-until").apply(); }

    public void learn(String id) {
        // Throws for an unsaved remote, so learning only ever starts for a saved one.
        existing(id);
        prefs.edit().putString("learning", id).putLong("learning-until", SystemClock.elapsedRealtime() + 30_000).commit();
    }

    /** The remote whose next button is captured, or "" once the 30 s window has passed. */
    String learning() {
        // With no stored deadline the limit is 0, so the result is "".
        return SystemClock.elapsedRealtime() < prefs.getLong("learning-until", 0) ? prefs.getString("learning", "") : "";
    }

    /** Adds the button (unassigned) unless it is already listed, and ends learning. */
    void capture(String id, int key, int scan) throws JSONException {
        JSONObject record = existing(id);
        // A button that is already listed is neither duplicated nor reset, and its actions stay.
        if (find(record, token(key, scan)) == null) record.getJSONArray("buttons").put(new JSONObject()
                .put("key", key).put("scan", scan).put("label", label(key, scan))
                .put("single", "").put("double", "").put("hold", ""));
        write(id, record);
        // Learning is cleared only after the record is written. A failed write throws and leaves
        // learning on.
        prefs.edit().remove("learning").remove("learning-until").commit();
    }

    public void enabled(String id, boolean enabled) throws JSONException {
        write(id, existing(id).put("enabled", enabled));
    }

    public void original(String id, String token) throws JSONException {
        JSONObject record = existing(id);
        JSONObject button = button(record, token);
        // With all three gestures empty, mapped() is false and the key keeps its original action,
        // while the button stays listed.
        for (String gesture : GESTURES) button.put(gesture, "");
        write(id, record);
    }

    public void action(String id, String token, String gesture, String action) throws JSONException {
        // Only the three gesture names are accepted. An empty action unassigns that gesture.
        if (!Arrays.asList(GESTURES).contains(gesture)) throw new IllegalArgumentException("Unknown gesture " + gesture);
        JSONObject record = existing(id);
        button(record, token).put(gesture, action);
        write(id, record);
    }

    public void rename(String id, String token, String label) throws JSONException {
        JSONObject record = existing(id);
        button(record, token).put("label", label);
        write(id, record);
    }

    private JSONObject existing(String id) {
        JSONObject record = read(id);
        if (record == null) throw new IllegalStateException("Unknown remote");
        return record;
    }

    private static JSONObject button(JSONObject record, String token) {
        JSONObject button = find(record, token);
        if (button == null) throw new IllegalStateException("Unknown button");
        return button;
    }

    private void write(String id, JSONObject record) {
        // commit rather than apply, so a failed save surfaces as an exception instead of being
        // lost.
        if (!prefs.edit().putString(RECORD + id, record.toString()).commit())
            throw new IllegalStateException("Cannot save remote");
    }

    /** Colour and menu keys get the names AdditionalRemotesActivity translates; others their key name. */
    private static String label(int key, int scan) {
        switch (key) {
            case KeyEvent.KEYCODE_PROG_RED: return "red";
            case KeyEvent.KEYCODE_PROG_GREEN: return "green";
            case KeyEvent.KEYCODE_PROG_YELLOW: return "yellow";
            case KeyEvent.KEYCODE_PROG_BLUE: return "blue";
            case KeyEvent.KEYCODE_MENU: return "menu";
            // For example "scan 57", because the key code alone does not name the button.
            case KeyEvent.KEYCODE_UNKNOWN: return "scan " + scan;
            default: return KeyEvent.keyCodeToString(key).replace("KEYCODE_", "");
        }
    }
}
