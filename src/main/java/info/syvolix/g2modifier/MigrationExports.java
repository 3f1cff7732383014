/*
 * Lets the user pick export files with the system document picker and keeps persistable read
 * grants for them. The granted URIs are stored in a private preferences file under random UUID
 * keys. select() starts the picker with request code PICK; result() must be given the activity's
 * result and tells whether it handled it. Each URI is checked with describe() before its grant is
 * taken. clear() releases every stored grant and empties the list.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import info.syvolix.companion.MigrationFormat;
import info.syvolix.companion.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class MigrationExports {
    /**
     * Request code that result() uses to recognise the picker's answer.
     */
    static final int PICK = 72;

    /**
     * Values are URI strings; the keys are random and only make entries distinct.
     */
    static SharedPreferences grants(Context context) { return context.getSharedPreferences("companion-migration-exports", Context.MODE_PRIVATE); }

    static void select(CompanionActivity activity) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.tr(
                    "Прошивка не має вибору файлів. Файли експорту можна передати з телефона окремо.",
                    "В прошивке нет выбора файлов. Файлы экспорта можно передать с телефона отдельно.",
                    "No file picker on this firmware. Send exported settings from the phone separately."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for other request codes so the caller can handle them; a cancelled or empty
     * pick still counts as handled.
     */
    static boolean result(CompanionActivity activity, int request, int result, Intent data) {
        if (request != PICK) return false;
        if (result != Activity.RESULT_OK || data == null) return true;
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData; a single pick may only fill getData().
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        SharedPreferences prefs = grants(activity);
        int added = 0;
        for (Uri uri : uris) {
            // Skips non-content URIs, URIs already stored, and all files once 32 are stored.
            // apply() updates the in-memory map at once, so files added earlier in this batch
            // count too.
            if (uri == null || !"content".equals(uri.getScheme()) || prefs.getAll().size() >= 32
                    || prefs.getAll().containsValue(uri.toString())) continue;
            try {
                // Throws for an unreadable or unmeasurable file, so no permission is taken for it
                // and it is not stored.
                describe(activity, uri);
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String id = UUID.randomUUID().toString();
                prefs.edit().putString(id, uri.toString()).apply();
                added++;
            } catch (Exception ignored) {
                // Поставщик выбрал недоступный снимок или не принял постоянное разрешение.
            }
        }
        // Counts only files actually stored; skipped and failed ones are left out.
        Toast.makeText(activity, activity.tr("Додано файлів: ",
                "Добавлено файлов: ", "Added files: ") + added, Toast.LENGTH_LONG).show();
        return true;
    }

    static JSONObject describe(Context context, Uri uri) throws Exception {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            // Requires a first row with a non-null size, otherwise the file cannot be measured.
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(1)) throw new IOException("Cannot measure export");
            long size = cursor.getLong(1);
            // The file's size goes through MigrationFormat.addSize from zero; the sum is discarded
            // and only a thrown exception matters.
            MigrationFormat.addSize(0L, size);
            // The display name is passed through Protocol.fileName before it is returned.
            return new JSONObject().put("name", Protocol.fileName(cursor.getString(0))).put("size", size);
        }
    }

    static void clear(CompanionActivity activity) {
        SharedPreferences prefs = grants(activity);
        // Each grant is released separately; a refused release does not stop the loop or the
        // clearing after it.
        for (Object value : prefs.getAll().values()) try {
            activity.getContentResolver().releasePersistableUriPermission(
                    Uri.parse((String) value), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Системный поставщик мог уже отозвать выданный снимок.
        }
        prefs.edit().clear().apply();
        Toast.makeText(activity, activity.tr("Список очищено", "Список очищен", "List cleared"),
                Toast.LENGTH_SHORT).show();
    }
}
