/*
 * Builds a companion control screen entirely in code: a scrolling vertical column of buttons that
 * start or stop a background service, manage the received-files folder, share settings exports,
 * revoke pairing and open diagnostics. A repeating one-second tick copies the service's static
 * running flag and status text into a status line. Pairing runs in two stages: a background thread
 * picks a private LAN IPv4 address and renders a QR of a pairing link, then the UI thread opens a
 * pairing door and shows a dialog with the QR and a grouped device code, watched by a 500 ms
 * timer. A generation counter, bumped by each pairing request and by onStop, discards results that
 * arrive late.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Holds the screen's views, the single live pairing dialog and the counters that keep background
 * pairing work and repeating handler tasks from outliving the screen.
 */
public final class CompanionActivity extends Activity {

    /**
     * Fed both to the QR encoder and to the visible text under the download QR, so the scanned
     * link and the printed link always match.
     */
    public static final String DOWNLOAD_URL = "https://downloads.example/home/companion.apk";

    /**
     * Column that every button and label is appended to, so the order of additions in onCreate is
     * the on-screen order top to bottom.
     */
    LinearLayout root;

    /**
     * Status line rewritten by tick each second; it must exist before the first tick call.
     */
    TextView state;

    /**
     * The pairing dialog currently shown, or null; a new pairing dismisses it first, and its
     * dismiss listener clears this field only while it still points at that same dialog.
     */
    private AlertDialog pairDialog;

    /**
     * Incremented by each pair() call and by onStop; a background pairing result is used only if
     * its captured value still equals this, so only the newest request in a still-visible screen
     * can show a dialog or toast.
     */
    private int pairGeneration;

    /**
     * Created with the no-argument constructor while the activity is being built, so it runs
     * posted tasks on the main thread; it drives both tick and the pairing timer.
     */
    Handler h = new Handler();

    /**
     * Set in onCreate and cleared in onDestroy; tick checks it so an already-posted tick stops
     * rescheduling itself after destruction.
     */
    boolean alive;

    /**
     * Picks one of three literal strings by the default locale's language code: "uk" gives the
     * first, "ru" the second, and any other code, for example "de", falls through to the English
     * one.
     */
    String tr(String uk, String ru, String en) {

        String l = Locale.getDefault().getLanguage();

        return l.equals("uk") ? uk :
                l.equals("ru") ? ru :
                        en;
    }

    /**
     * Creates a button whose click runs the given action and appends it to root, so root must
     * already be assigned before any call.
     */
    void button(String text, Runnable action) {

        Button button =
                new Button(this);

        button.setText(text);

        button.setOnClickListener(
                v -> action.run()
        );

        root.addView(button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be true before the tick call at the end of onCreate, or the first tick would return
        // without posting the next one.
        alive = true;

        ScrollView scroll = new ScrollView(this);

        root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);

        root.setPadding(32, 16, 32, 24);

        root.setBackgroundColor(Color.rgb(16, 29, 40));

        // The column sits inside a ScrollView so the long list of buttons stays reachable on short
        // screens.
        scroll.addView(root);

        setContentView(scroll);

        TextView title =
                new TextView(this);

        title.setText(
                "SYVOLIX HOME · Companion Preview");

        title.setTextSize(24);

        title.setTextColor(Color.WHITE);

        root.addView(title);

        state = new TextView(this);

        state.setTextColor(Color.rgb(
                98, 228, 238));

        root.addView(state);

        // Each button call appends below the previous one; reordering these calls reorders the
        // screen.
        button(
                tr(
                        "1 · Для Android — завантажити (тестова функція)",
                        "1 · Для Android — скачать (тестовая функция)",
                        "1 · For Android — download (test feature)"
                ),
                this::download
        );

        TextView hint =
                new TextView(this);

        hint.setText(
                tr(
                        "Скануйте QR камерою телефона або вставте посилання у Companion. Лише для довірених телефонів: доступ до екрана, керування та надсилання файлів. Не надсилайте QR іншим.",
                        "Сканируйте QR камерой телефона или вставьте ссылку в Companion. Только для доверенных телефонов: доступ к экрану, управление и отправка файлов. Не передавайте QR другим.",
                        "Scan the QR with your phone camera or paste the link in Companion. Trusted phones only: screen access, control and file uploads. Do not share this QR."
                )
        );

        hint.setTextColor(Color.WHITE);

        root.addView(hint);

        button(
                tr(
                        "Увімкнути та показати код або QR",
                        "Включить и показать код или QR",
                        "Enable and show code or QR"
                ),
                () -> {

                    // commit() writes the enabled flag synchronously, so it is stored before the
                    // service start intent is sent on the next statement, unlike apply(), which
                    // writes later.
                    CompanionIdentity
                            .prefs(this)
                            .edit()
                            .putBoolean(
                                    "enabled",
                                    true
                            )
                            .commit();

                    // Starts the service as a foreground service and then immediately begins
                    // pairing; pair() does not wait for the service to report running.
                    startForegroundService(
                            new Intent(
                                    this,
                                    CompanionService.class
                            )
                    );

                    // Each click starts a fresh pairing request and makes any earlier one that is
                    // still in flight stale.
                    pair();
                }
        );

        button(
                tr(
                        "Зупинити доступ",
                        "Остановить доступ",
                        "Stop access"
                ),
                () -> CompanionService.stopAccess(this)
        );

        button(
                tr(
                        "Відкликати підключення",
                        "Отозвать подключения",
                        "Revoke pairing"
                ),
                () -> {

                    // Clears shared migration exports before revoking the identity, so revoking
                    // pairing also ends settings-file sharing.
                    MigrationExports.clear(this);

                    CompanionIdentity.revoke(
                            this
                    );

                    Toast.makeText(
                            this,
                            "Pairing revoked",
                            Toast.LENGTH_SHORT
                    ).show();
                }
        );

        button(
                tr(
                        "Папка для отриманих файлів",
                        "Папка для полученных файлов",
                        "Received files folder"
                ),
                () ->
                        CompanionFolderPicker.show(
                                this
                        )
        );

        // Removes both stored folder keys in one edit; apply() saves in the background, and with
        // neither key present the folder falls back to the default named on the button.
        button(
                tr(
                        "Повернути папку Download / SYVOLIX Companion",
                        "Вернуть папку Download / SYVOLIX Companion",
                        "Reset folder to Download / SYVOLIX Companion"
                ),
                () -> CompanionIdentity
                        .prefs(this)
                        .edit()
                        .remove(
                                "folder"
                        )
                        .remove(
                                "download-folder"
                        )
                        .apply()
        );

        button(
                tr(
                        "Файли налаштувань для перенесення",
                        "Файлы настроек для переноса",
                        "Settings files for transfer"
                ),
                () ->
                        MigrationExports.select(
                                this
                        )
        );

        button(
                tr(
                        "Припинити спільний доступ до файлів налаштувань",
                        "Закрыть доступ к файлам настроек",
                        "Stop sharing settings files"
                ),
                () ->
                        MigrationExports.clear(
                                this
                        )
        );

        button(
                tr(
                        "Діагностика та надсилання звіту",
                        "Диагностика и отправка отчёта",
                        "Diagnostics and send report"
                ),
                () ->
                        startActivity(
                                new Intent(
                                        this,
                                        DiagnosticsActivity.class
                                )
                        )
        );

        // Starts the status refresh loop; after this first call tick reposts itself every second.
        tick();
    }

    /**
     * Refreshes the status line from CompanionService's static fields and reschedules itself 1000
     * ms later, so the display lags the service by at most about one second.
     */
    void tick() {

        // Stops the loop once onDestroy has cleared alive, even if a tick was already queued.
        if (!alive) {
            return;
        }

        state.setText(
                CompanionService.running
                        ? "● "
                        + CompanionService.status
                        : "○ Off"
        );

        h.postDelayed(
                this::tick,
                1000
        );
    }

    /**
     * Renders the download link as a 480 by 480 QR and shows it beside install instructions in a
     * dialog; any failure while encoding or building the dialog is caught and reported with a
     * short localized toast instead.
     */
    void download() {

        try {

            // ZXing returns a module matrix at the requested size, so one matrix cell maps to one
            // bitmap pixel below.
            BitMatrix bits =
                    new MultiFormatWriter().encode(
                            DOWNLOAD_URL,
                            BarcodeFormat
                                    .QR_CODE,
                            480,
                            480
                    );

            // RGB_565 has no alpha channel, which is enough because every pixel is set to pure
            // black or pure white.
            Bitmap bmp =
                    Bitmap.createBitmap(
                            480,
                            480,
                            Bitmap.Config
                                    .RGB_565
                    );

            // Copies the matrix pixel by pixel: a set cell becomes black and a clear cell white,
            // for all 230,400 pixels.
            for (
                    int y = 0;
                    y < 480;
                    y++
            ) {

                for (
                        int x = 0;
                        x < 480;
                        x++
                ) {

                    bmp.setPixel(

                            x,
                            y,

                            bits.get(
                                    x,
                                    y
                            )

                                    ? Color.BLACK

                                    : Color.WHITE
                    );
                }
            }

            LinearLayout row =
                    new LinearLayout(this);

            row.setOrientation(
                    LinearLayout
                            .HORIZONTAL
            );

            row.setPadding(

                    24,
                    16,
                    24,
                    16
            );

            ImageView image =
                    new ImageView(this);

            image.setImageBitmap(
                    bmp
            );

            image.setContentDescription(

                    tr(
                            "QR для завантаження Companion",
                            "QR для скачивания Companion",
                            "Companion download QR"
                    )
            );

            // Converts 240 dp to pixels using screen density; for example density 2.0 gives 480
            // px, matching the bitmap one to one, while density 1.0 gives 240 px and scales the QR
            // down by half.
            int side =
                    (int)
                            (
                                    240 *
                                            getResources()
                                                    .getDisplayMetrics()
                                                    .density
                            );

            row.addView(

                    image,

                    new LinearLayout
                            .LayoutParams(

                            side,
                            side
                    )
            );

            TextView text =
                    new TextView(this);

            text.setTextSize(
                    18
            );

            text.setPadding(

                    24,
                    8,
                    8,
                    8
            );

            text.setText(

                    tr(

                            "Тестова функція · Android 9+\n\n"
                                    + "Скануйте камерою телефона й установіть APK. Телефон і бокс мають бути в одній мережі Wi-Fi.\n\n"
                                    + "Після встановлення закрийте це вікно й оберіть «Увімкнути та показати код або QR» для підключення. Цей QR лише завантажує застосунок.",

                            "Тестовая функция · Android 9+\n\n"
                                    + "Сканируйте камерой телефона и установите APK. Телефон и бокс должны быть в одной сети Wi-Fi.\n\n"
                                    + "После установки закройте это окно и выберите «Включить и показать код или QR» для подключения. Этот QR только скачивает приложение.",

                            "Test feature · Android 9+\n\n"
                                    + "Scan with your phone camera and install the APK. Connect phone and TV box to the same Wi-Fi network.\n\n"
                                    + "After installation, close this window and choose Enable and show code or QR to pair. This QR only downloads the app."
                    )

                            + "\n\n"
                            + DOWNLOAD_URL
            );

            // Zero width with weight 1 lets the text take whatever width remains after the
            // fixed-size QR.
            row.addView(

                    text,

                    new LinearLayout
                            .LayoutParams(

                            0,
                            LinearLayout
                                    .LayoutParams
                                    .WRAP_CONTENT,

                            1
                    )
            );

            AlertDialog dialog =
                    new AlertDialog.Builder(
                            this
                    )

                            .setTitle(

                                    "SYVOLIX Home Companion · Android"
                            )

                            .setView(
                                    row
                            )

                            .setPositiveButton(
                                    android.R
                                            .string
                                            .ok,
                                    null
                            )

                            .create();

            // The window size is set after show(), so this width replaces the dialog's default
            // layout width.
            dialog.show();

            // Widens the dialog to 90 percent of screen width; for example 1920 px becomes 1728
            // px, cast down to an int.
            dialog.getWindow()

                    .setLayout(

                            (int)
                                    (
                                            getResources()
                                                    .getDisplayMetrics()
                                                    .widthPixels
                                                    * 0.9
                                    ),

                            LinearLayout
                                    .LayoutParams
                                    .WRAP_CONTENT
                    );

        } catch (Exception ignored) {

            Toast.makeText(

                    this,

                    tr(
                            "Не вдалося створити QR",
                            "Не удалось создать QR",
                            "Could not create QR"
                    ),

                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Starts pairing: the captured generation ties this request to the counter, network lookup and
     * QR rendering run on a background thread named companion-pair, and dialog creation is handed
     * back to the UI thread.
     */
    void pair() {

        int generation =
                ++pairGeneration;

        new Thread(() -> {

            try {

                // Use the last private IPv4 address of an active, non-loopback interface.
                String host =
                        null;

                // Walks every interface and keeps overwriting host, so an address found later
                // replaces any earlier match.
                for (
                        NetworkInterface ni :
                        Collections
                                .list(
                                        NetworkInterface
                                                .getNetworkInterfaces()
                                )
                ) {

                    if (ni.isUp() && !ni.isLoopback()) {

                        for (
                                InetAddress ip :
                                Collections.list(
                                        ni.getInetAddresses()
                                )
                        ) {

                            if (ip
                                    instanceof Inet4Address
                                    && ip.isSiteLocalAddress()) {

                                host =
                                        ip.getHostAddress();
                            }
                        }
                    }
                }

                // With no usable address the request fails here, and the catch block shows this
                // message as a toast.
                if (host == null) {

                    throw new Exception("No LAN address");
                }

                // Fingerprint and token are read once and reused for both the link and the pairing
                // door, so the QR and the door carry the same values.
                String fp =
                        CompanionIdentity
                                .fingerprint(
                                        this
                                );

                String token =
                        CompanionIdentity
                                .token(
                                        this
                                );

                // Builds a link with scheme tzhcompanion, authority pair, and host, pin and token
                // query parameters; appendQueryParameter percent-encodes each value.
                String uri =
                        new Uri.Builder()

                                .scheme(
                                        "tzhcompanion"
                                )

                                .authority(
                                        "pair"
                                )

                                .appendQueryParameter(
                                        "host",
                                        host
                                )

                                .appendQueryParameter(
                                        "pin",
                                        fp
                                )

                                .appendQueryParameter(
                                        "token",
                                        token
                                )

                                .build()
                                .toString();

                // Bitmap side in pixels; the dialog later shows the image at 420 by 420 raw
                // pixels, not dp, so its physical size varies with screen density.
                int size = 420;

                BitMatrix bits =
                        new MultiFormatWriter().encode(
                                uri,
                                BarcodeFormat
                                        .QR_CODE,
                                size,
                                size
                        );

                Bitmap bmp =
                        Bitmap.createBitmap(
                                size,
                                size,
                                Bitmap.Config
                                        .RGB_565
                        );

                // Same black-and-white copy as in download, done off the UI thread because it sets
                // 176,400 pixels one by one.
                for (
                        int y = 0;
                        y < size;
                        y++
                ) {

                    for (
                            int x = 0;
                            x < size;
                            x++
                    ) {

                        bmp.setPixel(
                                x,
                                y,
                                bits.get(
                                        x,
                                        y
                                ) ? Color.BLACK
                                        : Color.WHITE
                        );
                    }
                }

                // Views and dialogs must be built on the UI thread, so everything after QR
                // rendering is posted back there.
                runOnUiThread(() -> {

                    // A newer pairing request or onStop() makes this result stale.
                    if (
                            isFinishing()
                                    || generation !=
                                    pairGeneration
                    ) {

                        return;
                    }

                    // Only one pairing dialog stays open; dismissing the old one triggers its
                    // listener, which closes its door.
                    if (pairDialog != null) {

                        pairDialog.dismiss();
                    }

                    // The door is opened only after the staleness check, so a superseded request
                    // never opens one.
                    CompanionPairDoor door =
                            CompanionPairDoor.open(
                                    fp,
                                    token
                            );

                    LinearLayout row =
                            new LinearLayout(
                                    this
                            );

                    row.setGravity(
                            Gravity.CENTER_VERTICAL
                    );

                    ImageView image =
                            new ImageView(
                                    this
                            );

                    image.setImageBitmap(
                            bmp
                    );

                    row.addView(
                            image,
                            new LinearLayout
                                    .LayoutParams(
                                    420,
                                    420
                            )
                    );

                    LinearLayout column =
                            new LinearLayout(
                                    this
                            );

                    column.setOrientation(
                            LinearLayout
                                    .VERTICAL
                    );

                    column.setPadding(

                            24,
                            12,
                            24,
                            12
                    );

                    TextView codeView =
                            new TextView(
                                    this
                            );

                    codeView.setTextSize(
                            34
                    );

                    codeView.setTypeface(

                            Typeface.MONOSPACE,

                            Typeface.BOLD
                    );

                    // The code is shown as groups split at positions 3 and 6, for example
                    // 123456789 displays as 123 456 789; the substring calls need a code of at
                    // least six characters.
                    String deviceCode =
                            door.window.code;

                    codeView.setText(

                            deviceCode.substring(
                                    0,
                                    3
                            ) + " "
                                    + deviceCode.substring(
                                    3,
                                    6
                            ) + " "
                                    + deviceCode.substring(
                                    6
                            )

                    );

                    column.addView(
                            codeView
                    );

                    TextView details =
                            new TextView(
                                    this
                            );

                    details.setText(

                            tr(

                                    "Введіть дев’ять цифр у Companion на комп’ютері або телефоні в тій самій мережі. Код одноразовий і діє 2 хвилини. Також можна сканувати QR.",

                                    "Введите девять цифр в Companion на компьютере или телефоне в той же сети. Код одноразовый и действует 2 минуты. Также можно сканировать QR.",

                                    "Enter these nine digits in Companion on your computer or phone on the same network. The single-use code lasts 2 minutes. You can also scan the QR."
                            )

                    );

                    column.addView(
                            details
                    );

                    row.addView(

                            column,

                            new LinearLayout
                                    .LayoutParams(

                                    0,
                                    LinearLayout
                                            .LayoutParams
                                            .WRAP_CONTENT,

                                    1
                            )
                    );

                    AlertDialog dialog =
                            new AlertDialog.Builder(
                                    this
                            )

                                    .setTitle(

                                            "SYVOLIX Companion"
                                    )

                                    .setView(
                                            row
                                    )

                                    .setPositiveButton(

                                            android.R
                                                    .string
                                                    .ok,

                                            null
                                    )

                                    .create();

                    // Polls the pairing window while the dialog is shown and marks the code closed once it expires.
                    Runnable timer =
                            new Runnable() {

                                // Stops polling as soon as the dialog is gone, which also covers a
                                // dismissal that raced this post.
                                @Override
                                public void run() {

                                    if (!dialog.isShowing()) {

                                        return;
                                    }

                                    // Checks the window against the monotonic elapsedRealtime
                                    // clock, which wall-clock changes do not affect; once
                                    // unavailable it replaces the code with a closed message and
                                    // stops reposting.
                                    if (!door.window.available(
                                            SystemClock.elapsedRealtime()
                                    )) {

                                        codeView.setText(

                                                tr(

                                                        "Код завершено",

                                                        "Код завершён",
                                                        "Code closed"

                                                )

                                        );

                                        return;
                                    }

                                    // Reposts itself every 500 ms while the window is open, so
                                    // expiry shows up within about half a second.
                                    h.postDelayed(

                                            this,

                                            500
                                    );
                                }
                            };

                    dialog.setOnDismissListener(

                            any -> {

                                // Removes the pending timer and closes the door whenever the
                                // dialog goes away, whether by OK, back, a newer pairing or
                                // onStop.
                                h.removeCallbacks(
                                        timer
                                );

                                door.close();

                                // A dismissed older dialog's listener can run after a newer dialog
                                // has been stored here, so the field is cleared only when it still
                                // refers to this dialog.
                                if (pairDialog ==
                                        dialog) {

                                    pairDialog =
                                            null;
                                }
                            }
                    );

                    // Stored before show() so a later pairing request or onStop can find and
                    // dismiss it.
                    pairDialog =
                            dialog;

                    dialog.show();

                    // Posted after show() so the first timer run sees isShowing true and begins
                    // polling.
                    h.post(
                            timer
                    );
                });

            } catch (
                    Exception e
            ) {

                // Errors are also reported on the UI thread, and only for the newest request, so a
                // stale failure stays silent.
                runOnUiThread(

                        () -> {

                            if (
                                    generation ==
                                            pairGeneration
                            ) {

                                Toast.makeText(

                                        this,

                                        e.getMessage(),

                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                );
            }

        },
                "companion-pair"
        ).

                start();
    }

    /**
     * Bumps the generation so any pairing still running in the background is discarded, then
     * dismisses the open dialog, whose listener closes its door.
     */
    @Override
    protected void onStop() {

        pairGeneration++;

        if (pairDialog != null) {

            pairDialog.dismiss();
        }

        super.onStop();
    }

    /**
     * Gives MigrationExports the first chance at the result; otherwise it handles only request
     * code 71 with RESULT_OK and a non-null tree URI, storing it as the received-files folder.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        // A true return means the migration helper consumed this result, so folder handling is
        // skipped.
        if (MigrationExports.result(

                this,

                requestCode,
                resultCode,
                data
        )) {

            return;
        }

        if (requestCode != 71 ||
                resultCode != RESULT_OK ||
                data == null) {

            return;
        }

        Uri tree =
                data.getData();

        if (tree == null) {

            return;
        }

        try {

            // Keeps the read and write grants from the returned intent's flags so the folder stays
            // accessible after restarts; any other flags are masked off.
            getContentResolver()

                    .takePersistableUriPermission(

                            tree,

                            data.getFlags()
                                    &
                                    (
                                            Intent
                                                    .FLAG_GRANT_READ_URI_PERMISSION
                                                    |
                                                    Intent
                                                            .FLAG_GRANT_WRITE_URI_PERMISSION
                                    )
                    );

            // The folder is saved only after the permission was taken; if taking it throws,
            // nothing is stored and the exception message is shown.
            CompanionIdentity
                    .prefs(this)
                    .edit()
                    .putString(
                            "folder",
                            tree.toString()
                    )
                    .apply();

        } catch (
                Exception e
        ) {

            Toast.makeText(

                    this,

                    e.getMessage(),

                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Clears alive so a queued tick stops, and removes every pending callback on h, including any
     * pairing timer, before the activity goes away.
     */
    @Override
    public void onDestroy() {

        alive = false;

        h.removeCallbacksAndMessages(
                null
        );

        super.onDestroy();
    }
}
