/*
 * Saves the accessibility settings before this app's own update and reapplies them once the new
 * version is installed. The saved settings are the enabled service list and the on/off switch,
 * plus whatever `OverlayUpdateRecovery` records. `capture` (for a newer release of this package)
 * and `prepareReplacement` both write one record through `captureState`. `prepareReplacement` also
 * stores the current `lastUpdateTime`, so `ready` judges the record with `replacementReady`
 * instead of `ready`. `restoreIfNeeded` runs either directly or from the broadcast that follows
 * replacement of this package. It reapplies the snapshot once the policy reports ready, and it
 * drops records that have gone stale. All entry points that touch the record are synchronized on
 * the class.
 */
package info.syvolix.g2modifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

/** Saves the accessibility service state before a self-update and restores it afterwards. */
public final class HomeUpdateRecovery extends BroadcastReceiver {
  /**
   * The record holds the keys `before`, `expected`, `savedAt`, `enabled`, and optionally
   * `replacementBeforeTime`, alongside the overlay keys.
   */
  static final String PREFS = "home-update-recovery";

  static synchronized void capture(Context context,
      UpdateManifest.AppRelease release) {
    // Only a release of this app's own package with a strictly higher version code is captured;
    // equal or older versions leave the existing record untouched.
    if (!context.getPackageName().equals(release.packageName)) {
      return;
    }
    long before = UpdateClient.installedVersionCode(
        context, context.getPackageName());
    if (release.versionCode <= before) {
      return;
    }
    captureState(context, before, release.versionCode, 0L);
  }

  /** Saves the snapshot before Home itself is replaced. */
  public static synchronized void prepareReplacement(Context context,
      long expected) {
    long before = UpdateClient.installedVersionCode(
        context, context.getPackageName());
    // Throws when the installed version is unknown (0 or less) or newer than the expected one;
    // reinstalling the same version is allowed.
    if (expected < before || before <= 0L) {
      throw new IllegalArgumentException("Replacement version");
    }
    captureState(context, before, expected, updatedAt(context));
  }

  /**
   * The package's last install time is recorded before replacement, so the policy can later tell
   * whether the package has actually been reinstalled.
   */
  private static long updatedAt(Context context) {
    try {
      return context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The presence of `replacementBeforeTime` selects the replacement policy; both policies receive
   * the arming time and the current clock.
   */
  static boolean ready(Context context, SharedPreferences state) {
    long before = state.getLong("before", 0L);
    long expected = state.getLong("expected", 0L);
    long current = UpdateClient.installedVersionCode(
        context, context.getPackageName());
    long armedAt = state.getLong("savedAt", 0L);
    long now = System.currentTimeMillis();
    return state.contains("replacementBeforeTime")
        ? UpdateRecoveryPolicy.replacementReady(before, expected, current,
            state.getLong("replacementBeforeTime", 0L), updatedAt(context),
            armedAt, now)
        : UpdateRecoveryPolicy.ready(before, expected, current, armedAt, now);
  }

  private static void captureState(Context context, long before,
      long expected, long replacementBeforeTime) {
    String services = Settings.Secure.getString(context.getContentResolver(),
        "enabled_accessibility_services");
    boolean wasEnabled = Settings.Secure.getInt(context.getContentResolver(),
        "accessibility_enabled", 0) == 1;
    // `clear()` discards any earlier snapshot, so keys from a previous update cannot mix with this
    // one.
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0)
        .edit().clear();
    OverlayUpdateRecovery.capture(context, editor);
    if (replacementBeforeTime > 0L) {
      editor.putLong("replacementBeforeTime", replacementBeforeTime);
    }
    // `commit` writes synchronously, and a failure throws, so the caller learns that no snapshot
    // exists.
    if (!editor.putLong("before", before).putLong("expected", expected)
        .putLong("savedAt", System.currentTimeMillis())
        .putString("enabled",
            UpdateRecoveryPolicy.capture(services, wasEnabled)).commit()) {
      throw new IllegalStateException(
          "Unable to save remote state before update");
    }
  }

  public static synchronized void restoreIfNeeded(Context context) {
    restoreIfNeeded(context, true);
  }

  static synchronized void restoreIfNeeded(Context context,
      boolean restoreOverlay) {
    if (!DeviceGuard.isTrusted(context)) {
      return;
    }
    SharedPreferences recovery = context.getSharedPreferences(PREFS, 0);
    // Without `expected` nothing was captured, so there is nothing to restore.
    if (!recovery.contains("expected")) {
      return;
    }
    long before = recovery.getLong("before", 0L);
    long expected = recovery.getLong("expected", 0L);
    long armedAt = recovery.getLong("savedAt", 0L);
    long now = System.currentTimeMillis();
    long current = UpdateClient.installedVersionCode(
        context, context.getPackageName());
    if (!ready(context, recovery)) {
      // When the record is not ready, it is dropped if the version has changed from `before`, if
      // the clock is earlier than `savedAt`, or if more than an hour (3,600,000 ms) has passed.
      // Otherwise it is kept for a later call, for example while an update armed 10 minutes ago is
      // still pending.
      if (current != before || now < armedAt
          || now - armedAt > 3_600_000L) {
        recovery.edit().clear().commit();
      }
      return;
    }
    try {
      String snapshot = recovery.getString("enabled", "");
      // An empty snapshot skips the service restore, but the overlay step below still runs.
      if (!snapshot.isEmpty()) {
        String currentServices = Settings.Secure.getString(
            context.getContentResolver(), "enabled_accessibility_services");
        String target = UpdateRecoveryPolicy.merge(currentServices, snapshot,
            RemotePanelActions.ownsNativeBlue(context));
        // Settings are written only when the merged list differs from the current one or
        // accessibility is switched off.
        if (!target.equals(currentServices)
            || Settings.Secure.getInt(context.getContentResolver(),
                "accessibility_enabled", 0) != 1) {
          if (!Settings.Secure.putString(context.getContentResolver(),
                  "enabled_accessibility_services", target)
              || !Settings.Secure.putInt(context.getContentResolver(),
                  "accessibility_enabled", 1)) {
            throw new IllegalStateException("Remote state write failed");
          }
          Log.i("TZ-HOME-UPDATE",
              "Restored previously enabled remote services after self-update");
        }
      }
      if (restoreOverlay) {
        OverlayUpdateRecovery.restore(context, expected, armedAt);
      }
    } catch (RuntimeException e) {
      Log.w("TZ-HOME-UPDATE",
          "Remote state recovery needs existing secure-settings permission", e);
    }
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      // After a package-replaced broadcast only the accessibility services are restored; the
      // overlay is left for a direct `restoreIfNeeded` call.
      restoreIfNeeded(context, false);
    }
  }
}
