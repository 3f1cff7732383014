/*
 * Builds the list of items this device can offer for migration and streams one chosen item to a
 * peer. inventory() lists installed catalog apps whose APK can be copied as a single file, plus
 * each saved document grant that can still be described, and counts what it had to leave out.
 * sendItem() takes a descriptor from that list, rechecks the source, and writes a size header, the
 * raw bytes and a sha256 trailer to the stream.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import info.syvolix.companion.MigrationFormat;
import info.syvolix.companion.Protocol;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MigrationServer {
	/**
	 * Returns null for this app itself, for system or updated system apps, for split APKs and for
	 * files that are unreadable, empty or larger than MigrationFormat.MAX_ITEM, so only a single
	 * self-contained base APK is offered.
	 */
	private static File portableApk(Context context, String packageName, ResolveInfo resolved) {
		if (resolved == null || packageName.equals(context.getPackageName())) return null;
		ApplicationInfo application = resolved.activityInfo.applicationInfo;
		if ((application.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ||
			(application.splitSourceDirs != null && application.splitSourceDirs.length > 0)) return null;
		File file = new File(application.sourceDir);
		return file.isFile() && file.canRead() && file.length() > 0 && file.length() <= MigrationFormat.MAX_ITEM ? file : null;
	}
	static JSONObject inventory(Context context) throws Exception {
		JSONArray items = new JSONArray();
		int skipped = 0;
		PackageManager packages = context.getPackageManager();
		for (Map.Entry<String, ResolveInfo> entry : CompanionApps.catalog(context).entrySet()) {
			File apk = portableApk(context, entry.getKey(), entry.getValue());
			// At most 96 apps are listed; later ones and non-portable ones only raise the skipped
			// count. Exports are added after this loop and do not count toward that cap.
			if (apk == null || items.length() >= 96) {
				skipped++;
				continue;
			}
			items.put(new JSONObject()
				.put("kind", "apk")
				.put("id", entry.getKey())
				.put("name", entry.getKey() + ".apk")
				.put("label", CompanionAppsPolicy.label(entry.getValue().loadLabel(packages).toString()))
				.put("size", apk.length()));
		}
		// Each grant stores a document Uri string under its item id; a grant that can no longer be
		// described throws, and that item is counted as skipped.
		for (Map.Entry<String, ?> entry : MigrationExports.grants(context).getAll().entrySet()) {
			try {
				JSONObject metadata = MigrationExports.describe(context, Uri.parse((String) entry.getValue()));
				items.put(metadata.put("kind", "export").put("id", entry.getKey()).put("label", metadata.getString("name")));
			} catch (Exception ignored) {
				skipped++;
			}
		}
		return new JSONObject().put("ok", true).put("schema", 1).put("items", items).put("skipped", skipped);
	}

	/**
	 * Resolves the item again instead of trusting the descriptor, and rejects it if its size
	 * differs from the one listed in the inventory. Writes a JSON header with the size, then
	 * exactly that many bytes, then a JSON trailer with the digest that MigrationFormat.copy
	 * returns.
	 */
	static void sendItem(Context context, JSONObject descriptor, DataOutputStream output) throws Exception {
		String id = descriptor.getString("id");
		String kind = descriptor.getString("kind");
		long size;
		InputStream input;
		if (kind.equals("apk")) {
			File apk = portableApk(context, id, CompanionApps.catalog(context).get(id));
			if (apk == null) throw new IOException("App unavailable for export");
			size = apk.length();
			input = new FileInputStream(apk);
		} else if (kind.equals("export")) {
			String uri = MigrationExports.grants(context).getString(id, null);
			if (uri == null) throw new IOException("Document access unavailable");
			Uri document = Uri.parse(uri);
			size = MigrationExports.describe(context, document).getLong("size");
			input = context.getContentResolver().openInputStream(document);
		} else throw new IOException("Unknown backup item");
		// openInputStream can return null, so this is checked before the stream is used.
		if (input == null) throw new IOException("Cannot read backup item");
		try (InputStream source = input) {
			// This check sits inside the try-with-resources block, so the stream that was already
			// opened is still closed when the source has changed.
			if (descriptor.getLong("size") != size) throw new IOException("Backup source changed");
			MigrationFormat.addSize(0, size);
			Protocol.write(output, new JSONObject().put("ok", true).put("size", size).toString());
			String digest = MigrationFormat.copy(source, output, size);
			// The copy stops after size bytes; any extra byte means the source grew while it was
			// being read, and no trailer is sent.
			if (source.read() != -1) throw new IOException("Backup source changed");
			Protocol.write(output, new JSONObject().put("ok", true).put("sha256", digest).toString());
		}
	}

}
