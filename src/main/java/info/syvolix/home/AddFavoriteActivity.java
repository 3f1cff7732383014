/*
 * Lets another app ask, through an intent, to add one of its items as a bookmark after the user
 * confirms in a dialog. The request is parsed together with the calling package. The activity
 * finishes cancelled unless the item parses, DeviceGuard.isTrusted passes, and the item's link
 * resolves to an exported activity of that same package that this app may start. canOpen runs
 * again on confirm, because the target app can change while the dialog is open.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import info.syvolix.g2modifier.DeviceGuard;

public final class AddFavoriteActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set first so that every early finish or dismissal reports cancellation.
        setResult(RESULT_CANCELED);
        ContentItem item = requestedItem();
        if (item == null || !DeviceGuard.isTrusted(this) || !canOpen(item)) { finish(); return; }
        HomeLanguage.apply(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.add_favorite)
                .setMessage(getString(R.string.confirm_external_favorite, item.title, item.sourcePackage))
                .setPositiveButton(R.string.add_favorite, (ignored, button) -> {
                    if (canOpen(item)) {
                        HomeStore store = new HomeStore(this);
                        store.saveBookmark(item, store.list("row-order"));
                        setResult(RESULT_OK);
                    }
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (ignored, button) -> finish())
                .setOnCancelListener(ignored -> finish()).show();
        // Touches are dropped while another window covers the dialog, so confirming needs an
        // unobscured tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
        // Focus starts on cancel, so an immediate key press dismisses instead of adding.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }
    private ContentItem requestedItem() {
        Intent intent = getIntent();
        if (!FavoriteRequest.ACTION.equals(intent.getAction())) return null;
        try {
            // getCallingPackage is null unless the activity was started for a result. Any
            // RuntimeException from parsing is treated as a bad request and yields null.
            return FavoriteRequest.parse(getCallingPackage(), intent.getStringExtra(Intent.EXTRA_TITLE),
                    intent.getStringExtra(FavoriteRequest.ID),
                    intent.getStringExtra(FavoriteRequest.LINK));
        } catch (RuntimeException ignored) { return null; }
    }
    private boolean canOpen(ContentItem item) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(item.intentUri)).setPackage(item.sourcePackage);
        ResolveInfo resolved = getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        // The target must resolve inside item.sourcePackage itself, be exported, and either need
        // no permission or one this app holds; a null resolution or null activityInfo fails.
        return resolved != null && resolved.activityInfo != null && resolved.activityInfo.exported
                && item.sourcePackage.equals(resolved.activityInfo.packageName)
                && (resolved.activityInfo.permission == null
                || checkSelfPermission(resolved.activityInfo.permission) == PackageManager.PERMISSION_GRANTED);
    }
}
