/*
 * Lets the user choose where received uploads go: either a folder name under Download or a
 * document tree from the system picker. show offers the current location plus two choices; the
 * first two rows both open edit, and the third runs system. edit validates the typed name through
 * CompanionFolderPolicy and stores it as "download-folder" while clearing any tree "folder".
 * system launches ACTION_OPEN_DOCUMENT_TREE and falls back to edit when no usable picker exists.
 */
package info.syvolix.g2modifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Dialogs for choosing where received files are saved. */
final class CompanionFolderPicker {
    static String current(Context context) {
        // A saved tree URI takes priority over the Download subfolder, matching how
        // CompanionFiles.receive picks its destination, and is shown simply as Documents.
        if (!CompanionIdentity.prefs(context).getString("folder", "").isEmpty()) return "Documents";
        String relative = CompanionIdentity.prefs(context).getString("download-folder",
                "SYVOLIX Companion");
        // Below Android 10 uploads land in the app-specific directory, so the displayed path reads
        // like Android/data/<package>/files/Download/Inbox.
        String root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Download/"
                : "Android/data/" + context.getPackageName() + "/files/Download/";
        return root + relative;
    }
    static void show(CompanionActivity activity) {
        String[] options = {current(activity),
            activity.tr("Інша папка в Download…", "Другая папка в Download…", "Another folder in Download…"),
            activity.tr("Системний вибір: USB / інша папка", "Системный выбор: USB / другая папка",
                    "System picker: USB / other folder")};
        new AlertDialog.Builder(activity)
                .setTitle(activity.tr("Папка отриманих файлів", "Папка полученных файлов", "Received files folder"))
                .setItems(options, (dialog, which) -> {
                    if (which == 0 || which == 1) edit(activity); else system(activity);
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    static void edit(CompanionActivity activity) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 16, 32, 16);
        TextView text = new TextView(activity);
        text.setText(activity.tr(
                "Назва папки у Download. Файли не встановлюються автоматично."
                        ,
                "Название папки в Download. Файлы не устанавливаются автоматически.",
                "Folder name inside Download. Files are never installed automatically.")
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "\nAndroid 9: Android/data/" + activity.getPackageName() + "/files/Download/" : ""));
        root.addView(text); EditText input = new EditText(activity); input.setSingleLine(true);
        input.setText(CompanionIdentity.prefs(activity).getString("download-folder", "SYVOLIX Companion"));
        root.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.tr("Місце збереження", "Место сохранения", "Save location"))
                .setView(root).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        // The OK handler is attached after the dialog is shown so it replaces the default dismiss.
        // An invalid name keeps the dialog open with an error on the field.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                String relative = CompanionFolderPolicy.path(input.getText().toString());
                CompanionIdentity.prefs(activity).edit().remove("folder")
                        .putString("download-folder", relative.substring("Download/".length())).commit();
                Toast.makeText(activity, current(activity), Toast.LENGTH_LONG).show(); dialog.dismiss();
            } catch (IllegalArgumentException exception) {
                input.setError(activity.tr("Лише назва папки, без / або ..",
                        "Только название папки, без / или ..", "Use a folder name without / or .."));
            }
        }));
        dialog.show();
    }

    static void system(CompanionActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent, 0);
        // A missing picker, or one whose activity class name contains "stub", is treated as
        // unusable, and the user is sent to the Download folder editor instead.
        if (resolved == null || resolved.activityInfo.name.toLowerCase(Locale.ROOT).contains("stub")) {
            Toast.makeText(activity, activity.tr("На цій прошивці доступний вбудований вибір Download",
                    "На этой прошивке доступен встроенный выбор Download", "This firmware supports the built-in Download selector"), Toast.LENGTH_LONG).show();
            edit(activity); return;
        }
        // The chosen tree comes back in the activity's onActivityResult under request code 71. A
        // launch failure also falls back to edit.
        try { activity.startActivityForResult(intent, 71); }
        catch (RuntimeException exception) { edit(activity); }
    }
}
