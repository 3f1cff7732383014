/*
 * Exposes a ContentProvider that answers only through call(). Each call must pass the
 * trusted-device check and come from the adb shell UID. The method names cover license status and
 * activation, update replacement, desktop setup, writing and reading the stock-home rollback
 * snapshot, and a begin/status nonce handshake. License and replacement work run under the
 * provider's own identity. Rollback data lives in the "home-control" preferences and the handshake
 * in "handover". Every cursor-based CRUD operation throws.
 */
package info.syvolix.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;

import info.syvolix.g2modifier.DesktopSetup;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.HomeRollbackPolicy;
import info.syvolix.g2modifier.HomeUpdateRecovery;
import info.syvolix.g2modifier.RuntimeLicense;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class HandoverProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The device check runs before the UID check, so an unsupported device reports that reason
        // even to the shell.
        if (!DeviceGuard.isTrusted(getContext())) {
            throw new SecurityException("Unsupported device");
        }
        if (Binder.getCallingUid() != Process.SHELL_UID) {
            throw new SecurityException("ADB shell only");
        }
        if ("runtime-status".equals(method) || "runtime-activate".equals(method)) {
            // Clearing the identity makes license code run as this app rather than as the shell
            // caller. The finally block restores it on every path.
            long caller = Binder.clearCallingIdentity();
            try {
                RuntimeLicense license = RuntimeLicense.get(getContext());
                if ("runtime-activate".equals(method)) {
                    // arg must be Base64 (no wrap) of a JSON object holding a "mac" string and a
                    // "receipt" object. The length cap is checked before decoding.
                    if (arg == null || arg.length() > 24_000) throw new IllegalArgumentException("activation");
                    JSONObject activation = new JSONObject(new String(Base64.decode(arg, Base64.NO_WRAP),
                            StandardCharsets.UTF_8));
                    license.activate(activation.getString("mac"), activation.getJSONObject("receipt").toString());
                }
                Bundle result = new Bundle();
                result.putString("state", license.status());
                result.putString("entitlement", license.entitlementStatus());
                result.putInt("transition", 1);
                return result;
            } catch (Exception unavailable) {
                throw new IllegalStateException("Runtime activation unavailable: " + unavailable.getClass().getSimpleName());
            } finally {
                Binder.restoreCallingIdentity(caller);
            }
        }
        if ("prepare-replacement".equals(method)) {
            // A null arg becomes 0. A non-numeric arg makes Long.parseLong throw
            // NumberFormatException out of call.
            long expected = Long.parseLong(arg == null ? "0" : arg);
            long identity = Binder.clearCallingIdentity();
            try {
                HomeUpdateRecovery.prepareReplacement(getContext(), expected);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            Bundle result = new Bundle();
            result.putBoolean("prepared", true);
            return result;
        }
        if ("desktop-setup".equals(method)) return DesktopSetup.start(getContext());
        if ("desktop-status".equals(method)) return DesktopSetup.status(getContext());
        if ("restore-remotes".equals(method)) {
            DesktopSetup.restoreRemotes(getContext());
            return Bundle.EMPTY;
        }
        if ("read-rollback".equals(method)) {
            // Missing values read back as an empty home and -2 for both states.
            SharedPreferences store = getContext().getSharedPreferences("home-control", Context.MODE_PRIVATE);
            Bundle result = new Bundle();
            result.putString("home", store.getString("stock-home", ""));
            result.putInt("state", store.getInt("stock-state", -2));
            result.putInt("recovery", store.getInt("recovery-state", -2));
            result.putInt("replacementRecovery", 1);
            return result;
        }
        SharedPreferences store = getContext().getSharedPreferences("handover", Context.MODE_PRIVATE);
        if ("prepare-rollback".equals(method)) {
            // With null extras, "" and -2 are passed into the HomeRollbackPolicy and factory-home
            // checks. The snapshot is saved only if both checks accept it.
            String stockHome = extras == null ? "" : extras.getString("home", "");
            int state = extras == null ? -2
                    : HomeRollbackPolicy.stateValue(extras.get("state"));
            int recovery = extras == null ? -2
                    : HomeRollbackPolicy.stateValue(extras.get("recovery"));
            if (!HomeRollbackPolicy.valid(DeviceGuard.profile(), stockHome, state, recovery)
                    || !DeviceGuard.factoryHomeAvailable(getContext(), stockHome)) {
                throw new IllegalArgumentException("rollback snapshot");
            }
            // commit writes synchronously, so a following read-rollback sees the new snapshot.
            getContext().getSharedPreferences("home-control", Context.MODE_PRIVATE).edit()
                    .putString("stock-home", stockHome)
                    .putInt("stock-state", state)
                    .putInt("recovery-state", recovery)
                    .commit();
            return Bundle.EMPTY;
        }
        if ("begin".equals(method)) {
            // The nonce must be exactly 32 lowercase hex chars, since matches tests the whole
            // string.
            if (arg == null || !arg.matches("[a-f0-9]{32}")) {
                throw new IllegalArgumentException("nonce");
            }
            // Each begin overwrites the previous nonce, resets confirmed to false and sets expiry
            // to 60 s from now.
            store.edit().putString("nonce", arg).putBoolean("confirmed", false)
                    .putBoolean("autoKeep", extras != null && extras.getBoolean("autoKeep", false))
                    .putLong("expires", System.currentTimeMillis() + 60_000L)
                    .commit();
        } else if (!"status".equals(method)) throw new IllegalArgumentException("method");

        Bundle result = new Bundle();
        result.putString("nonce", store.getString("nonce", ""));
        // confirmed is reported as true only while the stored flag is set and the expiry time has
        // not passed. The nonce is "" if begin was never called.
        result.putBoolean("confirmed", store.getBoolean("confirmed", false)
                && System.currentTimeMillis() < store.getLong("expires", 0L));
        return result;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
