/*
 * Starts activities for content items on the home screen. open turns a stored intent URI into a
 * new intent limited to the item's source package. It copies only the action, data, type,
 * component and simple-typed extras, then resolves the intent and launches an exported activity of
 * that package. source starts the package's TV or standard launcher entry. Both return false
 * instead of throwing when nothing can be started.
 */
package info.syvolix.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class LaunchRouter {
	private final Context context;

	public LaunchRouter(Context context) {
		this.context = context;
	}

	public boolean open(ContentItem item) {
		try {
			// A malformed URI throws here and ends in the catch, so open returns false.
			Intent stored = Intent.parseUri(item.intentUri, Intent.URI_INTENT_SCHEME);
			String scheme = stored.getData() == null ? null : stored.getData().getScheme();
			// Data with a file, javascript or nested intent scheme is refused outright, whatever
			// package it targets.
			if (scheme != null && (scheme.equals("file") || scheme.equals("javascript") || scheme.equals("intent"))) return false;
			// A stored package or explicit component that points anywhere except the item's source
			// package is rejected rather than rewritten.
			if (stored.getPackage() != null && !item.sourcePackage.equals(stored.getPackage())) return false;
			if (stored.getComponent() != null && !item.sourcePackage.equals(stored.getComponent().getPackageName())) return false;

			// A new intent is built rather than launching the parsed one. Flags, selector, clip
			// data and extras of types other than String, int, long and boolean are dropped. A
			// missing action falls back to ACTION_VIEW.
			Intent intent = new Intent(stored.getAction() == null ? Intent.ACTION_VIEW : stored.getAction());
			intent.setDataAndType(stored.getData(), stored.getType());
			intent.setPackage(item.sourcePackage);
			if (stored.getComponent() != null) intent.setComponent(stored.getComponent());
			if (stored.getExtras() != null) {
				for (String key : stored.getExtras().keySet()) {
					Object value = stored.getExtras().get(key);
					if (value instanceof String) intent.putExtra(key, (String) value);
					else if (value instanceof Integer) intent.putExtra(key, (int) value);
					else if (value instanceof Long) intent.putExtra(key, (long) value);
					else if (value instanceof Boolean) intent.putExtra(key, (boolean) value);
				}
			}
			// The intent is resolved after setPackage, and the result is checked again: it must
			// exist, be exported and belong to the source package. It is then pinned as the
			// explicit component.
			ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolved == null || !resolved.activityInfo.exported || !resolved.activityInfo.packageName.equals(item.sourcePackage)) return false;
			intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
			// setFlags replaces every other flag with NEW_TASK alone, which startActivity needs
			// when the context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	public boolean source(ContentItem item) {
		// The leanback launcher entry is preferred and the standard launcher intent is the
		// fallback. A package with neither returns false.
		Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(item.sourcePackage);
		if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(item.sourcePackage);
		if (intent == null) return false;
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}
}
