package info.syvolix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the box's adbd (a device): it listens on 127.0.0.1 on a given port and
 * speaks the ADB transport (CNXN, AUTH accepting any key, OPEN, OKAY, WRTE, CLSE) with the shell
 * v2 packets of `shell,v2,raw:<command>` (and plain `shell:<command>`). It records each command
 * and runs none but the settings tool: `id` answers as the box's shell user, a command a test has
 * set with answer() gets that exit status and output, `settings get|put|delete <namespace> <key>
 * [value]` alone reads and writes the store given to settings() (the same settings that the app
 * reads in its own process), every other command exits with status 0 and no output. A command set
 * with stream() prints the output made when it runs and keeps running, as `getevent` does, until
 * the client closes it.
 */
public final class BoxAdbd {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    /** A settings command alone, its value one plain or single-quoted word, as the shell reads it. */
    private static final Pattern SETTING = Pattern.compile(
            "settings\\s+(get|put|delete)\\s+(secure|system|global)\\s+([\\w.]+)(?:\\s+'([^']*)'|\\s+([^\\s'\"\\\\;&|<>()$`]+))?\\s*");
    // Only JDK types, so that a view made under another Robolectric sandbox's class loader shares them.
    private final List<String> commands;
    private final Map<String, Object[]> answers;
    private final AtomicReference<Function<String[], String>> settings;

    private BoxAdbd(List<String> commands, Map<String, Object[]> answers, AtomicReference<Function<String[], String>> settings) {
        this.commands = commands;
        this.answers = answers;
        this.settings = settings;
    }

    /**
     * The one stand-in on `port` in this JVM, started on first use; each Robolectric sandbox loads
     * this class anew, so it is found through the system properties.
     */
    @SuppressWarnings("unchecked")
    public static BoxAdbd shared(int port) throws IOException {
        synchronized (System.getProperties()) {
            Object[] state = (Object[]) System.getProperties().get("info.syvolix.stubs.BoxAdbd:" + port);
            if (state == null) {
                BoxAdbd adbd = new BoxAdbd(new ArrayList<>(), new HashMap<>(), new AtomicReference<>());
                adbd.listen(port);
                state = new Object[] {adbd.commands, adbd.answers, adbd.settings};
                System.getProperties().put("info.syvolix.stubs.BoxAdbd:" + port, state);
            }
            return new BoxAdbd((List<String>) state[0], (Map<String, Object[]>) state[1],
                    (AtomicReference<Function<String[], String>>) state[2]);
        }
    }

    private void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> serve(client), "box-adbd-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "box-adbd");
        accept.setDaemon(true);
        accept.start();
    }

    /** The commands received so far, oldest first. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** From now on `command` exits with `code` and prints `output`. */
    public void answer(String command, int code, String output) {
        synchronized (commands) {
            answers.put(command, new Object[] {code, output});
        }
    }

    /**
     * From now on `command` prints what `output` gives when it runs (as a log prints lines stamped
     * then) and keeps running: its stream stays open.
     */
    public void stream(String command, Supplier<String> output) {
        synchronized (commands) {
            answers.put(command, new Object[] {0, output, true});
        }
    }

    /**
     * From now on the settings commands go to store: it gets {verb, namespace, key, value or null},
     * applies a put or delete, and returns the key's value then (null when absent).
     */
    public void settings(Function<String[], String> store) {
        settings.set(store);
    }

    /** Forgets the commands received and the answers set. */
    public void clear() {
        synchronized (commands) {
            commands.clear();
            answers.clear();
        }
    }

    private Object[] receive(String command) {
        synchronized (commands) {
            commands.add(command);
            Object[] answer = answers.get(command);
            if (answer != null) return answer;
        }
        Matcher setting = SETTING.matcher(command);
        Function<String[], String> store = settings.get();
        if (store != null && setting.matches()) {
            String verb = setting.group(1), value = setting.group(4) != null ? setting.group(4) : setting.group(5);
            if (verb.equals("put") == (value != null)) {
                String now = store.apply(new String[] {verb, setting.group(2), setting.group(3), value});
                // As the box's settings tool: get prints the value, or null for an absent key.
                return new Object[] {0, verb.equals("get") ? now + "\n" : ""};
            }
        }
        return command.equals("id") ? new Object[] {0, "uid=2000(shell) gid=2000(shell)\n"} : new Object[] {0, ""};
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            Map<Integer, Integer> closing = new HashMap<>();
            int nextId = 1;
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                byte[] payload = new byte[header.getInt()];
                in.readFully(payload);
                // A signature (AUTH type 2) is never checked and is always answered with another
                // token. The client therefore falls back to sending its public key.
                if (command == CNXN || command == AUTH && arg0 == 2) {
                    // The key is not known yet: ask again, so the client sends its public key.
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 3) {
                    // Any public key is accepted at once, whereas the box's adbd asks on screen
                    // before trusting an unknown key.
                    send(out, CNXN, 0x01000000, 4096, "device::features=shell_v2\0".getBytes(StandardCharsets.UTF_8));
                } else if (command == OPEN) {
                    // The box takes a few milliseconds to start a shell. adblib's open() only starts
                    // waiting for the reply after it has sent OPEN, so an instant reply can be missed.
                    Thread.sleep(20);
                    String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    boolean v2 = service.startsWith("shell,v2,raw:");
                    if (!v2 && !service.startsWith("shell:")) {
                        send(out, CLSE, 0, arg0, new byte[0]);
                        continue;
                    }
                    int id = nextId++;
                    Object[] answer = receive(service.substring(service.indexOf(':') + 1));
                    byte[] text = (answer[1] instanceof Supplier<?> output ? output.get() : answer[1]).toString().getBytes(StandardCharsets.UTF_8);
                    boolean running = answer.length > 2;
                    ByteBuffer data = ByteBuffer.allocate(text.length + 11).order(ByteOrder.LITTLE_ENDIAN);
                    if (v2 && text.length > 0) data.put((byte) 1).putInt(text.length);
                    data.put(text);
                    if (v2 && !running) data.put((byte) 3).putInt(1).put((byte) (int) (Integer) answer[0]);
                    send(out, OKAY, id, arg0, new byte[0]);
                    if (data.position() == 0) {
                        if (!running) send(out, CLSE, id, arg0, new byte[0]);
                        continue;
                    }
                    // All output goes in one WRTE whatever its length. Real adbd splits it into
                    // packets no larger than the negotiated maximum.
                    send(out, WRTE, id, arg0, Arrays.copyOf(data.array(), data.position()));
                    if (!running) closing.put(id, arg0);
                } else if (command == OKAY && closing.containsKey(arg1)) {
                    // The client took the output: the command has ended, so the stream closes.
                    send(out, CLSE, arg1, closing.remove(arg1), new byte[0]);
                } else if (command == CLSE) {
                    closing.remove(arg1);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The client closed the connection.
        }
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int checksum = 0;
        for (byte b : payload) checksum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum)
                .putInt(~command).put(payload);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }
}
