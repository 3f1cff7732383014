/*
 * Keeps at most one pairing session open and serves it two ways: a background thread answers UDP
 * discovery probes with the pin, and exchange runs the pairing handshake over an already-connected
 * stream. open replaces any current door, publishes the new one in the static current field and
 * starts the discovery thread. close marks the door closed, closes its window and shuts the
 * discovery socket. A later open calls close on the previous door. Time always comes from
 * SystemClock.elapsedRealtime, so the window's expiry does not follow wall-clock changes.
 */
package info.syvolix.g2modifier;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import info.syvolix.companion.PairCode;
import info.syvolix.companion.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CompanionPairDoor implements AutoCloseable {
    /**
     * Holds the single open door. It is written only under the class lock, but it is volatile so
     * exchange can read it without locking.
     */
    private static volatile CompanionPairDoor current;

    final PairCode.Window window;
    private final String pin;
    private final String token;

    /**
     * Set by close under the class lock. discover checks it under the same lock before publishing
     * its socket, so a close that lands while the socket is still binding is not missed.
     */
    private volatile boolean closed;
    /**
     * Published only after bind succeeds, so close can unblock a pending receive by closing this
     * socket.
     */
    private volatile DatagramSocket discovery;

    private CompanionPairDoor(String pin, String token) {
        this.pin = pin;
        this.token = token;
        window = new PairCode.Window(pin, SystemClock.elapsedRealtime());
    }

    /**
     * Synchronized on the class, like closeCurrent and close, so retiring the old door and
     * publishing the new one happen as one step. The discovery thread starts only after the door
     * is current.
     */
    static synchronized CompanionPairDoor open(String pin, String token) {
        closeCurrent();
        CompanionPairDoor door = new CompanionPairDoor(pin, token);
        current = door;
        new Thread(door::discover, "companion-pair-discovery").start();
        return door;
    }

    static synchronized void closeCurrent() {
        if (current != null) current.close();
    }

    /**
     * Clears current only when this door is still the one held, so closing a stale door never
     * drops a newer one. Closing the socket makes a blocked receive throw, which ends discover
     * through its IOException handler.
     */
    @Override public void close() {
        synchronized (CompanionPairDoor.class) {
            closed = true;
            window.close();
            if (current == this) current = null;
            if (discovery != null) discovery.close();
        }
    }

    // Answers discovery probes from the local network while the pairing window is open.
    private void discover() {
        // Created unbound so SO_REUSEADDR can be set before binding the shared pairing port.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PairCode.UDP_PORT));
            // The one-second timeout lets the loop recheck window expiry roughly every second even
            // when no probes arrive.
            socket.setSoTimeout(1_000);
            synchronized (CompanionPairDoor.class) {
                if (closed) return;
                discovery = socket;
            }
            byte[] buffer = new byte[128];
            while (window.available(SystemClock.elapsedRealtime())) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // Rechecked because a probe can arrive just after the window expired during the
                // wait.
                if (!window.available(SystemClock.elapsedRealtime())) break;
                InetAddress sender = packet.getAddress();
                // Only IPv4 senders on private, link-local or loopback addresses get an answer;
                // other probes are dropped silently.
                if (!(sender instanceof Inet4Address)
                        || !(sender.isSiteLocalAddress() || sender.isLinkLocalAddress() || sender.isLoopbackAddress())) continue;
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!message.startsWith(PairCode.QUERY)) continue;
                String challenge = message.substring(PairCode.QUERY.length());
                if (!challenge.matches("")) continue;
                // The reply goes back to the probe's source address and port and carries the
                // challenge followed by a space and the pin.
                byte[] response = ("" + challenge + " " + pin).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(response, response.length, sender, packet.getPort()));
            }
        } catch (IOException ignored) {
            // Reached on a bind failure or when close shuts the socket; the log line is skipped
            // for a deliberate close.
            if (!closed) Log.i("HomeCompanion", "Pair discovery unavailable");
        }
    }

    /**
     * Reads current once, then sends the attempt's salt and b, reads the client's reply and lets
     * the attempt derive the proof. Availability is checked before starting and again after the
     * client replies, since pairing can be disabled while waiting. Any failure, including a wrong
     * code, goes to the client as the same generic error reply instead of propagating.
     */
    static void exchange(Context context, DataInputStream in, DataOutputStream out) throws Exception {
        CompanionPairDoor door = current;
        try {
            if (door == null || !CompanionIdentity.prefs(context).getBoolean("enabled", false)
                    || !RuntimeLicense.permits(context)) {
                throw new IOException("Pairing unavailable");
            }
            PairCode.Attempt attempt = door.window.begin(SystemClock.elapsedRealtime());
            Protocol.write(out, new JSONObject()
                    .put("", true).put("salt", attempt.salt).put("", attempt.b).toString());
            JSONObject client = new JSONObject(Protocol.read(in));
            String proof = attempt.finish(client.getString(""), client.getString(""), SystemClock.elapsedRealtime());
            if (!CompanionIdentity.prefs(context).getBoolean("enabled", false)
                    || !Protocol.secret(door.token, CompanionIdentity.token(context))) {
                throw new IOException("Pairing unavailable");
            }
            Protocol.write(out, new JSONObject()
                    .put("", true)
                    .put("", proof)
                    .put("token", door.token).toString());
        } catch (Exception ignored) {
            Protocol.write(out, new JSONObject()
                    .put("", false).put("error", "Pairing failed. Open a new code on the TV.").toString());
        }
    }
}
