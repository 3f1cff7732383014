/*
 * Shows a one-time dialog of highlights for the installed release, and a pickable list of past
 * releases, both read from JSON assets in the language HomeLanguage reports. The constructor
 * builds message only when the highlights asset matches the installed version code and name;
 * otherwise message stays null and nothing is shown. start arms a delayed check on the owner's
 * handler, check waits until the launcher looks idle and WhatsNewPolicy approves, and show records
 * the version as seen so the dialog does not come back.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class WhatsNew {
  /**
   * Stored once because removeCallbacks only cancels the exact Runnable instance that was posted,
   * and each evaluation of a method reference creates a new one.
   */
  final Runnable check = this::check;
  final MainActivity owner;
  /**
   * When false, the constructor marks the current version as seen, so a fresh install never gets
   * the dialog.
   */
  final boolean existing;
  final SharedPreferences prefs;
  long version;
  String name;
  String message;
  AlertDialog dialog;
  boolean resumed;

  WhatsNew(MainActivity owner, boolean existing) {
    this.owner = owner;
    this.existing = existing;
    prefs = owner.getSharedPreferences("home-release-notes", Context.MODE_PRIVATE);
    try (InputStream source = owner.getAssets().open("release-highlights.json")) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] bytes = new byte[4096];
      for (int count; (count = source.read(bytes)) != -1; )
        buffer.write(bytes, 0, count);
      JSONObject highlights = new JSONObject(buffer.toString("UTF-8"));
      PackageInfo installed =
          owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0);
      version = installed.getLongVersionCode();
      name = installed.versionName;
      // Highlights written for another build are rejected; the exception falls to the catch below.
      if (highlights.getLong("versionCode") != version
          || !highlights.getString("versionName").equals(name))
        throw new IllegalStateException("Release highlights version mismatch");
      JSONArray items = highlights.getJSONObject("languages")
          .getJSONArray(HomeLanguage.language(owner));
      StringBuilder text = new StringBuilder();
      for (int index = 0; index < items.length(); index++) {
        if (index > 0) text.append("\n\n");
        text.append("•").append(' ').append(items.getString(index));
      }
      message = text.toString();
      if (!existing) remember();
    } catch (Exception error) {
      // Also reached for a missing asset, malformed JSON or no entry for the current language.
      message = null;
      Log.w("TZHome", "Release highlights unavailable", error);
    }
  }

  /**
   * Picking a version opens its highlights in a second dialog; if the history cannot be read,
   * falls back to the current release's dialog.
   */
  void history() {
    try (InputStream source = owner.getAssets().open("release-history.json")) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] bytes = new byte[4096];
      for (int count; (count = source.read(bytes)) != -1; )
        buffer.write(bytes, 0, count);
      JSONArray releases = new JSONObject(buffer.toString("UTF-8")).getJSONArray("releases");
      String[] versions = new String[releases.length()];
      String[] messages = new String[releases.length()];
      for (int index = 0; index < versions.length; index++) {
        JSONObject release = releases.getJSONObject(index);
        versions[index] = release.getString("versionName");
        JSONArray items = release.getJSONObject("languages")
            .getJSONArray(HomeLanguage.language(owner));
        StringBuilder text = new StringBuilder();
        for (int highlight = 0; highlight < items.length(); highlight++) {
          if (highlight > 0) text.append("\n\n");
          text.append("•").append(' ').append(items.getString(highlight));
        }
        messages[index] = text.toString();
      }
      new StableDialog(owner)
          .icons(16)
          .setTitle(R.string.release_history)
          .setItems(versions, (dialog, which) -> new StableDialog(owner)
              .setTitle(owner.getString(R.string.whats_new) + " · " + versions[which])
              .setMessage(messages[which])
              .setPositiveButton(android.R.string.ok, null)
              .setNeutralButton(R.string.release_history, null)
              .show())
          .show();
    } catch (Exception error) {
      Log.w("TZHome", "Release history unavailable", error);
      show();
    }
  }

  void remember() {
    // Math.max keeps seen from going backwards, e.g. seen 12 with version 10 stays 12; commit
    // writes synchronously so the next check already sees it.
    prefs.edit().putLong("seen", Math.max(version, prefs.getLong("seen", 0))).commit();
  }

  /**
   * Removing first keeps repeated calls from queuing two checks; the first one runs after 1.5 s.
   */
  void start() {
    resumed = true;
    owner.handler.removeCallbacks(check);
    owner.handler.postDelayed(check, 1500);
  }

  void stop() {
    resumed = false;
    owner.handler.removeCallbacks(check);
  }

  /**
   * Polls: each deferral below reposts this check after 1 s, and the loop ends only when the
   * dialog shows, stop cancels it, or one of the first two early returns is taken.
   */
  void check() {
    if (!resumed || owner.isFinishing() || owner.isDestroyed() || message == null) return;
    if (!WhatsNewPolicy.shouldShow(version, prefs.getLong("seen", 0), existing)) return;
    SharedPreferences handover = owner.getSharedPreferences("handover", Context.MODE_PRIVATE);
    // A handover counts as pending when a nonce is stored, not yet confirmed, and its expiry lies
    // in the future.
    boolean handoverActive = !handover.getString("nonce", "").isEmpty()
        && !handover.getBoolean("confirmed", false)
        && handover.getLong("expires", 0) > System.currentTimeMillis();
    // Retry later while the launcher is still busy or a handover is pending.
    if (owner.apps.isEmpty() || owner.rows.getChildCount() == 0 || handoverActive
        || owner.hasDialogs() || !owner.hasWindowFocus() || owner.editingApps()) {
      owner.handler.postDelayed(check, 1000);
      return;
    }
    show();
  }

  void show() {
    if (message == null || owner.isFinishing() || owner.isDestroyed()) return;
    // Avoids stacking a second copy, e.g. when history falls back here while the dialog is already
    // open.
    if (dialog != null && dialog.isShowing()) return;
    dialog = new StableDialog(owner)
        .setTitle(owner.getString(R.string.whats_new) + " · " + name)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show();
    remember();
  }
}
