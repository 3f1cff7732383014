/*
 * Runs companion access as a foreground service: a server thread accepts TLS connections and
 * starts one thread per client. The static running, status and current fields let Home and
 * CompanionActivity see and stop the live instance. Each session either answers pairing or checks
 * the request's token, then handle routes the request to the quick settings, player, info, upload,
 * migration and settings helpers. Closing sets closed and then closes the server socket and every
 * client socket, which ends their blocking accepts and reads.
 */
package info.syvolix.g2modifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import info.syvolix.companion.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Companion access: a TLS server on Protocol.PORT. A connection carries JSON frames, one request
 * and one reply after another; each request names its job in "type". "pair" goes to the open
 * pairing door, every other request must carry the pairing "token". "upload" is followed by the
 * file's bytes, and "backup_item" is answered by MigrationServer's header, bytes and trailer; a
 * failed request of these two ends the connection, since the stream is then out of step.
 */
public final class CompanionService extends Service {
    private static final String CHANNEL_ID = "companion";
    private static final int NOTIFICATION_ID = 805;

    /** Read by CompanionActivity's status line. */
    static volatile boolean running;
    /**
     * Shown as is; serve overwrites it with the ready text or the failure text.
     */
    static volatile String status = "";
    /**
     * The instance stopAccess closes; onDestroy clears it only while it still points to that
     * instance, so a newer instance's value stays.
     */
    private static volatile CompanionService current;

    /**
     * Open client sockets, kept so close can end every session; a concurrent set because serve
     * adds to it, session threads remove from it and close iterates it.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    /**
     * Set once by close; the accept and session loops check it to stop, and serve uses it to tell
     * a deliberate shutdown from a failure.
     */
    private volatile boolean closed;

    private static String tr(String uk, String ru, String en) {
        String l = Locale.getDefault().getLanguage();
        return l.equals("uk") ? uk : l.equals("ru") ? ru : en;
    }

    /** Home's resume: starts access again when it was left enabled. */
    public static void resumeEnabled(Context context) {
        // Nothing happens while an instance runs or while access was left off.
        if (running || !CompanionIdentity.prefs(context).getBoolean("enabled", false)) return;
        context.startForegroundService(new Intent(context, CompanionService.class));
    }

    /** Turns access off: the flag, the pairing door, the server and its clients, the service. */
    static void stopAccess(Context context) {
        // The flag is committed synchronously first, so a later resumeEnabled finds access off.
        CompanionIdentity.prefs(context).edit().putBoolean("enabled", false).commit();
        CompanionPairDoor.closeCurrent();
        CompanionService service = current;
        if (service != null) service.close();
        context.stopService(new Intent(context, CompanionService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        // An untrusted device gets no notification, server or shared state; the service stops at
        // once.
        if (!DeviceGuard.isTrusted(this)) { stopSelf(); return; }
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "SYVOLIX Companion", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("SYVOLIX Home")
                .setContentText(tr("Доступ Companion", "Доступ Companion", "Companion access")).setOngoing(true).build());
        // State is published before the server thread starts, so the status line shows starting
        // until serve reports ready or unavailable.
        current = this;
        status = tr("Запуск…", "Запуск…", "Starting…");
        running = true;
        new Thread(this::serve, "companion-server").start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after its process is killed, which
        // runs onCreate again and restarts the server.
        if (!DeviceGuard.isTrusted(this)) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (current == this) { current = null; running = false; }
        close();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void close() {
        closed = true;
        // Closing the server socket makes a blocked accept throw, which serve treats as shutdown
        // because closed is already set.
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        for (Socket client : clients) try { client.close(); } catch (Exception ignored) {}
    }

    // The TLS identity fails where its hidden strings are blank; the failure is shown as status.
    private void serve() {
        CompanionFiles.cleanup(this);
        try (ServerSocket socket = CompanionIdentity.serverContext(this).getServerSocketFactory()
                .createServerSocket(Protocol.PORT)) {
            server = socket;
            if (closed) return;
            status = tr("Готово · порт ", "Готово · порт ", "Ready · port ") + Protocol.PORT;
            while (!closed) {
                Socket client = socket.accept();
                clients.add(client);
                // A client accepted while closing is closed here, since close may already have
                // iterated the set before this client was added.
                if (closed) client.close();
                else new Thread(() -> session(client), "companion-client").start();
            }
        } catch (Exception failure) {
            // A failure after close is the expected end of accept and is not shown as an error.
            if (closed) return;
            Log.w("HomeCompanion", "Companion server unavailable", failure);
            status = tr("Недоступно: ", "Недоступно: ", "Unavailable: ") + failure;
        }
    }

    private void session(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (!closed) {
                // Any exception from reading or parsing a frame ends the session through the outer
                // catch, which also closes the socket.
                JSONObject request = new JSONObject(Protocol.read(in));
                String type = request.optString("type");
                if (type.equals("pair")) { CompanionPairDoor.exchange(this, in, out); continue; }
                boolean paired = Protocol.secret(CompanionIdentity.token(this), request.optString("token", null));
                try {
                    if (!paired) throw new SecurityException("Not paired");
                    JSONObject reply = handle(type, request, in, out, socket);
                    if (reply != null) Protocol.write(out, reply.toString());
                } catch (Exception failure) {
                    // String.valueOf keeps the error field present when getMessage is null.
                    Protocol.write(out, new JSONObject().put("ok", false).put("error", String.valueOf(failure.getMessage())).toString());
                    // An unpaired request ends the connection after one error reply; other failed
                    // requests keep the session open.
                    if (!paired || type.equals("upload") || type.equals("backup_item")) break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            clients.remove(client);
        }
    }

    private JSONObject handle(String type, JSONObject request, DataInputStream in, DataOutputStream out,
            Socket socket) throws Exception {
        switch (type) {
            case "quick_state": return CompanionQuickSettings.state(this);
            // The supplied check turns false once the service closes or this socket is closed.
            case "quick_action": return CompanionQuickSettings.act(this, request.getString("action"),
                    request.optInt("value"), () -> !closed && !socket.isClosed());
            case "player": return CompanionPlayer.execute(this, request.getString("action"));
            case "info": return InfoOverlayService.companionSnapshot();
            // receive reads the file bytes that follow this frame from the same input stream; the
            // reply carries the name it returns.
            case "upload": return new JSONObject().put("ok", true).put("name", CompanionFiles.receive(this, in,
                    request.getString("name"), request.getLong("size"), request.getString("sha256")));
            case "backup_inventory": return MigrationServer.inventory(this);
            // The request is the inventory item itself: its kind, id and size.
            case "backup_item": MigrationServer.sendItem(this, request, out); return null;
            case "settings_snapshot": return new JSONObject().put("ok", true)
                    .put("settings", MigrationSettings.snapshot(this));
            case "settings_restore": return new JSONObject().put("ok", true).put("bookmarksAdded",
                    MigrationSettings.restore(this, request.getJSONObject("settings")));
            // An unknown type becomes an error reply without ending the session.
            default: throw new IllegalArgumentException("Unknown request");
        }
    }
}
