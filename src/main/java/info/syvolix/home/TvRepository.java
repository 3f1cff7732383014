/*
 * Builds a TvSnapshot from the Android TV provider: preview channels, the preview programs grouped
 * under them, and watch-next programs. Without the listings permission load returns an empty
 * snapshot with permission false. Otherwise it reads channels, reads programs through read and
 * attaches each one to its channel when the packages match. It then sorts each row, adds a
 * shortcut item to qualifying empty channels, drops rows that are still empty and sorts the
 * result. Provider failures set the error flag instead of throwing, so the snapshot may be
 * partial.
 */
package info.syvolix.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TvRepository {
	public static final String PERMISSION = "android.permission.READ_TV_LISTINGS";
	private final Context context;

	public TvRepository(Context context) {
		// Holding the application context keeps the repository from retaining an activity.
		this.context = context.getApplicationContext();
	}

	public TvSnapshot load() {
		TvSnapshot snapshot = new TvSnapshot();
		snapshot.permission = context.checkSelfPermission(PERMISSION)
                            == PackageManager.PERMISSION_GRANTED;
		if (!snapshot.permission)
			return snapshot;

		// LinkedHashMap keyed by channel _ID keeps provider order. The 500 cap counts only stored
		// preview channels, not skipped ones.
		Map<Long, ChannelRow> rows = new LinkedHashMap<>();
		try (Cursor channels = context.getContentResolver().query(
				Channels.CONTENT_URI, null, null, null, null)) {
			if (channels != null)
				while (channels.moveToNext() && rows.size() < 500) {
					if (!Channels.TYPE_PREVIEW.equals(text(channels,
                        Channels.COLUMN_TYPE)))
						continue;
					ChannelRow row = new ChannelRow();
					long id = number(channels, Channels._ID);
					row.pkg = text(channels, Channels.COLUMN_PACKAGE_NAME);
					row.title = text(channels, Channels.COLUMN_DISPLAY_NAME);
					// Becomes the row's sort key. Sorting is by string, so "a:10" comes before
					// "a:9".
					row.key = row.pkg + ':' + id;
					row.id = id;
					row.link = text(channels,
							Channels.COLUMN_APP_LINK_INTENT_URI);
					rows.put(id, row);
				}
		} catch (RuntimeException e) {
			// Rows read before the failure are kept.
			snapshot.error = true;
		}

		for (ContentItem item : read(PreviewPrograms.CONTENT_URI, snapshot)) {
			ChannelRow row = rows.get(item.channelId);
			// A program whose package differs from its channel's package is dropped, even when the
			// channel id matches.
			if (row != null && row.pkg.equals(item.sourcePackage))
				row.items.add(item);
		}
		for (ChannelRow row : rows.values()) {
			// Highest weight first, ties by ascending id. Weights 5, 9, 5 with ids 3, 1, 2 sort as
			// id 1, id 2, id 3.
			row.items.sort(Comparator.comparingInt(
                    (ContentItem item) -> item.weight).reversed()
					.thenComparingLong(
							item -> item.id));
			// Channels accepted by isSmartTubeChannel get a single shortcut item when they have no
			// programs; other empty channels are dropped below.
			if (row.items.isEmpty() && isSmartTubeChannel(row))
				row.items.add(channelShortcut(row,
                        context.getString(R.string.smarttube_open_channel)));
			if (!row.items.isEmpty())
				snapshot.rows.add(row);
		}
		snapshot.watchNext.addAll(read(WatchNextPrograms.CONTENT_URI, snapshot));
		snapshot.rows.sort(Comparator.comparing(row -> row.key));
		// Most recent engagement first, ties broken by item key.
		snapshot.watchNext.sort(
				Comparator.comparingLong((ContentItem item) -> item.engagement).reversed()
						.thenComparing(ContentItem::key));
		Log.i("TZHome", "TV rows=" + snapshot.rows.size() + " watchNext="
		      + snapshot.watchNext.size() + " error=" + snapshot.error);
		return snapshot;
	}

	/**
	 * True only for the three listed packages, and only with a positive id and a non-blank title
	 * and link.
	 */
	static boolean isSmartTubeChannel(ChannelRow row) {
		return ("org.smarttube.stable".equals(row.pkg) ||
		        "org.smarttube.beta".equals(row.pkg) ||
		        "com.teamsmart.videomanager.tv".equals(row.pkg)) &&
		       row.id > 0 && row.title != null && !row.title.trim().isEmpty() &&
		       row.link != null && !row.link.trim().isEmpty();
	}

	/**
	 * Weight, id and engagement stay at their defaults of zero. The poster points at the
	 * provider's logo URI for the channel.
	 */
	static ContentItem channelShortcut(ChannelRow row, String caption) {
		ContentItem item = new ContentItem();
		item.channelId = row.id;
		item.providerId = "channel:" + row.id;
		item.sourcePackage = row.pkg;
		item.title = caption;
		item.posterUri = "content://android.media.tv/channel/" + row.id + "/logo";
		item.intentUri = row.link;
		return item;
	}

	/**
	 * Preview keys carry the channel id, so the same program in two channels is kept twice.
	 * Watch-next keys do not, so such duplicates collapse to one.
	 */
	static String listingKey(ContentItem item, boolean preview) {
		return preview ? item.channelId + ":" + item.key() : item.key();
	}

	private List<ContentItem> read(Uri source, TvSnapshot snapshot) {
		boolean preview = PreviewPrograms.CONTENT_URI.equals(source);
		List<ContentItem> result = new ArrayList<>();
		Set<String> identities = new HashSet<>();
		try (Cursor cursor = context.getContentResolver().query(source, null, null, null,
				null)) {
			if (cursor != null)
				while (cursor.moveToNext() && result.size() < 2000) {
					ContentItem item = new ContentItem();
					// Columns missing from the queried table read as empty or zero through text
					// and number.
					item.sourcePackage = text(cursor, PreviewPrograms.COLUMN_PACKAGE_NAME);
					item.providerId = text(cursor, PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
					item.title = text(cursor, PreviewPrograms.COLUMN_TITLE);
					item.intentUri = text(cursor, PreviewPrograms.COLUMN_INTENT_URI);
					item.posterUri = text(cursor, PreviewPrograms.COLUMN_POSTER_ART_URI);
					item.previewUri = text(cursor, PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI);
					item.id = number(cursor, PreviewPrograms._ID);
					item.channelId = number(cursor, PreviewPrograms.COLUMN_CHANNEL_ID);
					item.weight = (int) number(cursor, PreviewPrograms.COLUMN_WEIGHT);
					item.engagement = number(cursor, WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS);
					item.durationMs = number(cursor, WatchNextPrograms.COLUMN_DURATION_MILLIS);
					item.positionMs = number(cursor, WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS);
					// Items without a package or title are skipped. For a repeated listing key the
					// first item wins.
					if (item.sourcePackage.isEmpty() || item.title.isEmpty() ||
					    !identities.add(listingKey(item, preview)))
						continue;
					result.add(item);
				}
		} catch (RuntimeException e) {
			snapshot.error = true;
		}
		return result;
	}

	private static String text(Cursor cursor, String name) {
		int index = cursor.getColumnIndex(name);
		// Missing or NULL columns become "", so callers can call equals and isEmpty without null
		// checks.
		return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
	}

	private static long number(Cursor cursor, String name) {
		int index = cursor.getColumnIndex(name);
		// Missing or NULL columns read as 0.
		return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
	}

	public static class TvSnapshot {
		public boolean permission, error;
		public final List<ChannelRow> rows = new ArrayList<>();
		public final List<ContentItem> watchNext = new ArrayList<>();
		String renderSignature = "";
		/**
		 * Identity map keys lists by reference, so two equal but distinct lists get separate
		 * entries.
		 */
		final Map<List<ContentItem>, String> renderKeys = new IdentityHashMap<>();
	}

	public static class ChannelRow {
		public String title, key, pkg;
		public final List<ContentItem> items = new ArrayList<>();
		long id;
		String link;
	}
}
