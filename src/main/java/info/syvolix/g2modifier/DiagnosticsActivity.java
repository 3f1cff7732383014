/*
 * Builds a diagnostics screen in code, gathers a JSON report on a background thread, shows it for
 * review, and lets the user export it to another app or send it to support. Each such action needs
 * a confirmation dialog that first states whether a factory MAC is included. Collection, export
 * and sending run one at a time on a single worker thread. Their results are posted back to the
 * main thread, which alone reads and writes the report and busy fields. Every failure goes through
 * one path that clears busy and keeps the report.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Diagnostics and support report screen; a report leaves the box only after the user confirms. */
public final class DiagnosticsActivity extends Activity {
    /**
     * A single thread runs collect, export and send tasks one after another in the order they were
     * queued, so two of them never run at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries worker results back to the UI thread, because views and the report and busy fields
     * are only touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView details;
    /**
     * Latest successfully collected report. It stays null until the first refresh completes, and
     * both confirm dialogs do nothing while it is null.
     */
    private JSONObject report;
    /**
     * Set while a worker task is pending and cleared only by its posted result or by failed().
     * While it is set, clicks on buttons made by button() are ignored.
     */
    private boolean busy;

    /**
     * Picks a translation from the language of the first locale: "uk" gives uk, "ru" gives ru, and
     * any other language, for example "de", falls back to en.
     */
    private String l(String en, String uk, String ru) {
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        return language.equals("uk") ? uk : language.equals("ru") ? ru : en;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the stored language before onCreate, so l() later reads the overridden locale.
        // The default "" is not in the list, which leaves the system locale unchanged.
        String language = base.getSharedPreferences(
                "home-language", MODE_PRIVATE).getString("language", "");
        if (Arrays.asList("en", "uk", "ru").contains(language)) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle saved) {
        // The theme has to be set before super.onCreate to apply to this window.
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(saved);
        // When DeviceGuard.isTrusted returns false, the activity closes before any view is built
        // and before any report is collected.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ScrollView page=new ScrollView(this); page.setBackgroundColor(ColorScheme.panel(this));
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28),dp(28),dp(28),dp(28)); page.addView(root); setContentView(page);
        root.addView(text(l("Diagnostics and reports","Діагностика та звіти","Диагностика и отчёты"),26));
        root.addView(text(l("The report includes the Home version, box model, permissions, services, technical events and, when verified, the factory MAC address used for licensing. You can review it below. Support keeps reports you send for 14 days.",
                "Звіт містить версію Home, модель боксу, дозволи, служби, технічні події та, якщо його вдалося підтвердити, заводський MAC для ліцензії. Перегляньте звіт нижче. Підтримка зберігає надіслані звіти 14 днів.",
                "Отчёт содержит версию Home, модель бокса, разрешения, службы, технические события и, если его удалось подтвердить, заводской MAC для лицензии. Просмотрите отчёт ниже. Поддержка хранит отправленные отчёты 14 дней."),16));
        // This one view shows progress, results and error messages in turn.
        status=text("",18); root.addView(status);
        button(root,l("Refresh checks","Оновити перевірку","Повторить проверку"),this::refresh);
        button(root,l("Export report","Експортувати звіт","Экспортировать отчёт"),this::confirmExport);
        button(root,l("Send report to support","Надіслати звіт підтримці","Отправить отчёт поддержке"),this::confirmSend);
        // If no app handles the view intent, the chat address is written into status so the user
        // can still reach it.
        button(root,l("Support chat","Чат підтримки","Чат поддержки"),()->{
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplesupport")));
            } catch(Exception ignored) { status.setText("https://t.me/examplesupport"); }});
        // Selectable so the user can copy parts of the report JSON.
        details=text("",15); details.setTextIsSelectable(true);
        root.addView(details);
        // refresh() is called last because it writes to status, which must already exist.
        button(root,l("Back","Назад","Назад"),this::finish); refresh();
    }
    /**
     * Converts dp to pixels. For example, at density 1.5, dp(28) gives round(42.0) = 42.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
    private TextView text(String message, int sp) {
        TextView view=new TextView(this); view.setText(message); view.setTextSize(sp);
        view.setTextColor(-1181697); view.setPadding(0,dp(8),0,dp(8)); return view;
    }
    private void button(LinearLayout parent,String label,Runnable action) {
        Button button=new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(-1181697); MenuDialog.paint(button,false);
        // The button is repainted on every focus change so the focused one looks different from
        // the others.
        button.setOnFocusChangeListener((view,focused)->MenuDialog.paint(button,focused));
        // All actions go through this busy check, so a second click cannot queue a task while
        // another is pending.
        button.setOnClickListener(view->{if(!busy)action.run();});
        // -1 is MATCH_PARENT, giving full-width buttons 48dp tall.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(48));
        params.bottomMargin=dp(6); parent.addView(button,params);
    }
    private void refresh() {
        // busy is set on the main thread before queuing, so clicks are blocked at once.
        busy=true; status.setText(l("Checking…","Перевірка…","Проверка…"));
        worker.execute(() -> {
            // Any exception from collect reaches failed(). On success, report and busy are only
            // changed in the posted runnable.
            try { JSONObject collected=HomeDiagnostics.collect(this); main.post(() -> {
                // The posted runnable may run after the activity is destroyed, so it stops early
                // to avoid touching dead views.
                if(isDestroyed())return; report=collected;busy=false;
                status.setText(l("Report ready. Review below before sending.","Звіт готовий. Перегляньте нижче перед надсиланням.","Отчёт готов. Просмотрите ниже перед отправкой."));
                // Indents the JSON by 2 spaces. If formatting fails, the previous details text
                // stays.
                try{details.setText(collected.toString(2));}catch(Exception ignored){}});
            } catch(Exception exception){failed();}});
    }
    private void export() {
        // Takes a snapshot of report so a later refresh cannot change what this export writes.
        JSONObject current=report; if(current==null)return; busy=true;
        worker.execute(()->{try{File file=HomeDiagnostics.export(this,current);main.post(()->{
            if(isDestroyed())return;busy=false;try{
                // The authority must match a FileProvider declared for this package. Any failure
                // here or in the chooser shows the "no app" message.
                Uri uri=FileProvider.getUriForFile(this,getPackageName()+".control.files",file);
                Intent share=new Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Also puts the URI in ClipData, which the read-grant flag applies to when the
                // chooser passes it on.
                share.setClipData(ClipData.newRawUri("Home report", uri));
                startActivity(Intent.createChooser(share,
                        l("Export report","Експортувати звіт","Экспортировать отчёт")));
            }catch(Exception missing){status.setText(l("No app can export this report. Use Send report.",
                    "Немає застосунку для експорту. Скористайтеся надсиланням звіту.",
                    "Нет приложения для экспорта. Используйте отправку отчёта."));}});
        }catch(Exception exception){failed();}});
    }

    /** Explicit MAC disclosure shown before any export or upload action. */
    private String macDisclosure() {
        // Reads state.licensing_mac. A missing key yields the same "unavailable" as the literal
        // value, so both show the unavailable text.
        String mac = report.optJSONObject("state").optString("licensing_mac", "unavailable");
        return mac.equals("unavailable")
                ? l("Factory MAC unavailable.", "Заводський MAC недоступний.",
                "Заводской MAC недоступен.")
                : l("Factory MAC included in this report: ", "Заводський MAC у цьому звіті: ",
                "Заводской MAC в этом отчёте: ") + mac;
    }

    /**
     * Does nothing before the first report. Only the positive button starts export().
     */
    private void confirmExport() {
        if (report == null) return;
        new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle(l("Export this report?", "Експортувати цей звіт?",
                        "Экспортировать этот отчёт?"))
                .setMessage(macDisclosure() + "\n\n" + l("Choose an app to receive a copy of the report.",
                        "Виберіть застосунок, який отримає копію звіту.",
                        "Выберите приложение, которое получит копию отчёта."))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(l("Choose app", "Вибрати застосунок", "Выбрать приложение"),
                        (dialog, which) -> export()).show();
    }

    /**
     * Like confirmExport, but the positive button starts send().
     */
    private void confirmSend() {
        if (report == null) return;
        new AlertDialog.Builder(this, ColorScheme.dialogTheme(this))
                .setTitle(l("Send this report?", "Надіслати цей звіт?", "Отправить этот отчёт?"))
                .setMessage(macDisclosure() + "\n\n"
                        + l("EXAMPLECO support will receive this report. After sending, share the report number in the support chat.",
                        "Цей звіт отримає підтримка EXAMPLECO. Після надсилання передайте номер звіту в чаті підтримки.",
                        "Этот отчёт получит поддержка EXAMPLECO. После отправки передайте номер отчёта в чате поддержки."))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(l("Send", "Надіслати", "Отправить"),
                        (dialog, which) -> send()).show();
    }
    private void send() {
        // Dialog buttons do not pass through the busy guard in button(), so send checks busy
        // itself before taking its snapshot.
        if(busy)return; busy=true; JSONObject current=report;
        status.setText(l("Sending…","Надсилання…","Отправка…"));
        // HomeDiagnostics.send returns a report number, which is shown with the chat address so
        // the user can quote it.
        worker.execute(()->{try{String number=HomeDiagnostics.send(current);main.post(()->{
            if(isDestroyed())return;busy=false;status.setText(l("Report received: ",
                    "Звіт отримано: ","Отчёт получен: ")+number+"\nhttps://t.me/examplesupport");});
        }catch(Exception exception){failed();}});
    }
    /**
     * Can be called from the worker thread, so all UI work is posted to main. The report field is
     * left untouched, which keeps the review and retry possible.
     */
    private void failed() {
        main.post(()->{if(isDestroyed())return;busy=false;
            status.setText(l("Could not complete. Check internet or local Home control, then retry. The report remains on this box.",
                    "Не вдалося завершити. Перевірте інтернет або локальне керування Home та повторіть. Звіт залишається на боксі.",
                    "Не удалось завершить. Проверьте интернет или локальное управление Home и повторите. Отчёт остаётся на боксе."));});
    }
    /**
     * Pending posts are removed and the worker is interrupted, so no result arrives after
     * destruction.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }
}
