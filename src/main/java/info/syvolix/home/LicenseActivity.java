/*
 * Builds a code-only activation screen whose status line is refreshed once a second from
 * RuntimeLicense, and lets the user submit an order phone or code, force a recheck, open system
 * settings, or restore the stock home screen. The poll runnable runs on the main-thread handler
 * from onResume until onPause or onDestroy removes it. It leaves for MainActivity as soon as the
 * license reports allowed, unless the launching intent carries the "manage" extra. The forced
 * refresh and restoreStock run on background threads; their results reach the UI only through a
 * later poll tick or a post back to ui.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.syvolix.g2modifier.RuntimeLicense;

/**
 * Activation and recovery screen. Polls RuntimeLicense for the entitlement status
 * and returns to MainActivity once Home is allowed, unless opened with "manage".
 */
public final class LicenseActivity extends Activity {
    /**
     * Main-looper handler shared by the poll loop and the restore callback; onDestroy clears
     * everything queued on it so no posted work runs against a destroyed activity.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreate and dereferenced by poll; lifecycle order (onCreate before onResume
     * posts poll) ensures it is set before the first tick.
     */
    private TextView status;
    /**
     * Self-rescheduling tick: each run either navigates away and stops, because it returns before
     * reposting, or updates the status text and posts itself again.
     */
    private final Runnable poll = new Runnable() { public void run() {
        RuntimeLicense lic = RuntimeLicense.get(LicenseActivity.this);
        // The "manage" extra keeps the screen open even when allowed so the user can still manage
        // the license; without it an allowed license sends the user straight to MainActivity, and
        // finish plus return ends the loop.
        if (lic.allowed() && !getIntent().getBooleanExtra("manage", false)) {
            startActivity(new Intent(LicenseActivity.this, MainActivity.class));
            finish(); return;
        }
        // Each known status maps to one message; every status beginning with "code_" shares the
        // code message, and any unmatched value falls through to the final "not received yet"
        // text, e.g. "code_invalid" gives the code message while an unrecognised "pending" gives
        // the fallback.
        String r = lic.entitlementStatus();
        status.setText("checking".equals(r) || "initializing".equals(r)
            ? text("Перевірка…", "Checking…", "Проверка…")
            : "confirmed".equals(r)
            ? text("Покупку підтверджено. Home доступний.", "Purchase confirmed. Home is available.", "Покупка подтверждена. Home доступен.")
            : "temporary".equals(r)
            ? text("Home доступний. Підтвердження покупки ще не перенесено.", "Home is available. Purchase confirmation has not migrated yet.", "Home доступен. Подтверждение покупки ещё не перенесено.")
            : "phone_required".equals(r) || "purchase_required".equals(r) || "activation_required".equals(r)
            ? text("Home доступний. Для відновлення покупки введіть телефон замовлення або чинний код. Повторно платити не потрібно.", "Home is available. Recover your purchase using the order phone or valid code. Do not pay again.", "Home доступен. Для восстановления покупки введите телефон заказа или действующий код. Повторно платить не нужно.")
            : r.startsWith("code_")
            ? text("Код не підтверджено або потрібне відновлення прив’язки. Перевірте код чи зверніться до підтримки.", "Code not confirmed or binding recovery needed. Check the code or contact support.", "Код не подтверждён или требуется восстановление привязки. Проверьте код либо обратитесь в поддержку.")
            : "identity_unavailable".equals(r)
            ? text("Не вдалося визначити бокс. Скористайтеся актуальним інсталятором Windows; Home залишається доступним.", "Could not identify the box. Use the current Windows installer; Home remains available.", "Не удалось определить бокс. Используйте актуальный установщик Windows; Home остаётся доступным.")
            : "clock_error".equals(r)
            ? text("Час на боксі переведено назад. Увімкніть автоматичну дату й час, підключіть інтернет та повторіть перевірку.", "The box clock moved backwards. Enable automatic date and time, connect to the internet and retry.", "Время на боксе переведено назад. Включите автоматические дату и время, подключите интернет и повторите проверку.")
            : "revoked".equals(r)
            ? text("Ліцензію відкликано. Зверніться до підтримки.", "License revoked. Contact support.", "Лицензия отозвана. Обратитесь в поддержку.")
            : "recovery_required".equals(r)
            ? text("Виберіть «Код активації» і введіть свій попередній код для цього боксу. Якщо коду немає, напишіть у Telegram @home_helpdesk з підтвердженням замовлення. Після перевірки власника натисніть «Перевірити знову».",
                "Choose Activation code and enter the original code for this box. If you have no code, send your order confirmation to @home_helpdesk on Telegram. After support verifies ownership and restores the binding, choose Check again.",
                "Выберите «Код активации» и введите свой прежний код для этого бокса. Если кода нет, напишите в Telegram @home_helpdesk с подтверждением заказа. После проверки владельца и восстановления привязки нажмите «Проверить снова».")
            : "retry_later".equals(r)
            ? text("Забагато спроб. Повторіть перевірку через 10 хвилин.", "Too many attempts. Try again in 10 minutes.", "Слишком много попыток. Повторите проверку через 10 минут.")
            : "network_error".equals(r)
            ? text("Перевірка тимчасово недоступна. Home працює. Перевірте інтернет і автоматичний час; повторно платити не потрібно.", "Verification is temporarily unavailable. Home works. Check the internet and automatic time; do not pay again.", "Проверка временно недоступна. Home работает. Проверьте интернет и автоматическое время; повторно платить не нужно.")
            : text("Home доступний. Підтвердження покупки ще не отримано.", "Home is available. Purchase confirmation has not been received yet.", "Home доступен. Подтверждение покупки ещё не получено."));
        // Reposting last keeps the loop alive at one-second intervals; onPause removes it and
        // onResume restarts it with an immediate tick.
        ui.postDelayed(this, 1000);
    }};

    /**
     * Picks one of three translations; any language other than "uk" or "ru", including null,
     * yields the English text because the equals calls are made on the literals.
     */
    private String text(String uk, String en, String ru) {
        String language = HomeLanguage.language(this);
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }

    /**
     * HomeLanguage.apply runs before any view is built or any text() lookup is made.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b);
        HomeLanguage.apply(this);
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        // The ScrollView wrapper keeps the long intro and all buttons reachable when they exceed
        // the screen height.
        l.setPadding(48,32,48,24); l.setBackgroundColor(0xFF13212B); ScrollView sv = new ScrollView(this); sv.addView(l); setContentView(sv);
        TextView title = new TextView(this); title.setText("SYVOLIX Home · " + text("Активація", "Activation", "Активация"));
        title.setTextSize(28); l.addView(title);
        TextView intro = new TextView(this); intro.setTextSize(20); intro.setPadding(0,20,0,20); intro.setText(text(
            "Для активації введіть телефон замовлення NEXON / SYVOLIX або код. Після скидання того самого боксу введіть свій попередній індивідуальний код. Для замовлення без коду підтримка @home_helpdesk у Telegram перевірить підтвердження покупки. Повторна оплата не потрібна. Якщо бокс не визначено, виберіть «Встановити» в актуальному інсталяторі Windows.",
            "Enter your NEXON / SYVOLIX order phone or activation code. After a reset, enter the original individual code for this box. For orders without a code, contact @home_helpdesk on Telegram with your proof of purchase. No second payment is needed. If the box cannot be identified, choose Install in the current Windows installer.",
            "Для активации введите телефон заказа NEXON / SYVOLIX или код. После сброса того же бокса введите свой прежний индивидуальный код. Для заказа без кода поддержка @home_helpdesk в Telegram проверит подтверждение покупки. Повторная оплата не нужна. Если бокс не определён, выберите «Установить» в актуальном установщике Windows."));
        l.addView(intro); title.setTextColor(0xFFF1F5F7); intro.setTextColor(0xFFF1F5F7);
        // Starts empty; its first text arrives from the poll tick posted in onResume.
        status = new TextView(this); status.setTextSize(18); status.setTextColor(0xFF6FE2EC); l.addView(status);
        button(l, text("Телефон покупки", "Purchase phone", "Телефон покупки"), () -> input(true));
        button(l, text("Код активації", "Activation code", "Код активации"), () -> input(false));
        // Navigates to MainActivity regardless of the current license state.
        button(l, text("Повернутися до Home", "Return to Home", "Вернуться в Home"), () -> {
            startActivity(new Intent(this, MainActivity.class)); finish(); });
        // Forces a refresh off the main thread; the outcome is not read here but appears on a
        // later poll tick through entitlementStatus.
        button(l, text("Перевірити знову", "Check again", "Проверить снова"),
            () -> new Thread(() -> RuntimeLicense.get(this).refresh(true), "license-retry").start());
        button(l, text("Налаштування Android / мережа", "Android settings / network", "Настройки Android / сеть"), () -> {
            // If starting the settings activity throws, a toast asks the user to open settings
            // with the remote instead.
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (Exception ignored) {
                Toast.makeText(this, text("Відкрийте налаштування пультом",
                    "Open settings with the remote", "Откройте настройки пультом"), Toast.LENGTH_LONG).show(); }});
        button(l, text("Повернути штатний головний екран",
            "Restore original home screen", "Вернуть штатный главный экран"), () ->
            new AlertDialog.Builder(this)
            .setMessage(text("Повернути штатний екран? Дані Home збережуться.",
                "Restore the original home screen? Home data will be kept.",
                "Вернуть штатный экран? Данные Home сохранятся."))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (dialog, which) ->
                new Thread(() -> {
                    // Stays false if restoreStock throws, so an exception is reported exactly like
                    // a false result.
                    boolean restored = false;
                    try { restored = RuntimeLicense.restoreStock(this);} catch (Exception ignored) {}
                    // Copied into a final local so the posted lambda can capture it.
                    final boolean ok = restored;
                    // The post may land after the user has left; the guard skips both the toast
                    // and navigation on a finishing or destroyed activity.
                    ui.post(() -> { if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(this, text(ok ? "Відновлено" : "Використайте відновлення HOME в інсталяторі.",
                            ok ? "Restored" : "Use Restore original HOME in the installer.",
                            ok ? "Восстановлено" : "Используйте восстановление HOME в установщике."),
                            Toast.LENGTH_LONG).show();
                        // On success, launches a HOME-category intent so the system resolves the
                        // home screen, then finishes; if that launch throws, the activity simply
                        // stays open.
                        if (ok) try { startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)); finish(); }
                        catch (Exception ignored) {}
                    }});
                }, "license-restore").start())
            .show());
        RuntimeLicense.maintain(this);
    }
    /**
     * Shows an input dialog; a phone is passed as recover's first argument with a null code, and a
     * code as the second argument with a null phone.
     */
    private void input(boolean phone) {
        EditText e = new EditText(this); e.setSingleLine(true);
        // The bitwise ORs bind tighter than the conditional, so the phone field gets plain
        // TYPE_CLASS_PHONE while only the code field gets the visible-password variation and the
        // no-suggestions flag.
        e.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps entry at 24 characters for a phone and 100 for a code.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phone ? 24 : 100)});
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.addView(e);
        // Only the code field gets a visibility toggle; it starts checked with no transformation
        // set, so the code is initially shown in clear text.
        if (!phone) {
            CheckBox show = new CheckBox(this);
            show.setText(text("Показати код", "Show code", "Показать код")); show.setChecked(true);
            show.setOnCheckedChangeListener((b, checked) -> {
                // Changing the transformation can move the cursor, so the selection is saved and
                // clamped to 0..length before restoring; with no selection, getSelectionStart
                // returns -1 and the cursor goes to 0.
                int p = e.getSelectionStart();
                e.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                e.setSelection(Math.max(0, Math.min(p, e.length())));
            });
            l.addView(show);
        }
        new AlertDialog.Builder(this)
            .setTitle(phone ? text("Телефон замовлення", "Order phone", "Телефон заказа")
                : text("Код активації", "Activation code", "Код активации"))
            .setView(l).setNegativeButton(android.R.string.cancel, (d,w)->e.setText(""))
            .setPositiveButton(android.R.string.ok, (d,w) -> {
                // The field is cleared right after reading, so the entered value does not stay in
                // the widget once the dialog closes.
                String value = e.getText().toString(); e.setText("");
                // recover is called on the main thread; any exception it throws produces one
                // generic toast rather than a specific message.
                try { RuntimeLicense.get(this).recover(phone ? value : null, phone ? null : value); }
                catch (Exception ex) {
                    Toast.makeText(this, text("Перевірте введення або дочекайтеся завершення перевірки.",
                        "Check the input or wait for the current check to finish.",
                        "Проверьте ввод или дождитесь окончания текущей проверки."),
                        Toast.LENGTH_LONG).show();
                }
            }).show();
    }
    /**
     * Adds a full-width button (-1 is MATCH_PARENT, -2 is WRAP_CONTENT) that runs the given action
     * on click.
     */
    private void button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setOnClickListener(v -> action.run());
        parent.addView(b, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Posting rather than running directly makes the first tick happen after onResume returns.
     */
    @Override protected void onResume() { super.onResume(); ui.post(poll); }
    /**
     * Removes only the poll callback, so a pending restore post can still deliver its result.
     */
    @Override protected void onPause() { ui.removeCallbacks(poll); super.onPause(); }
    /**
     * Passing null clears every callback and message on ui, including any pending restore result.
     */
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy(); }
}
