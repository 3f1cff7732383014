package info.syvolix.g2modifier;

import android.content.Context;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The box's own shell over local ADB (127.0.0.1 on the profile's ADB port). Each call opens its
 * own connection, so calls from several threads do not share state.
 */
final class LocalAdbShell {
    /**
     * adblib takes its Base64 encoder from the caller; java.util.Base64 provides it.
     */
    private static final AdbBase64 BASE64 = data -> Base64.getEncoder().encodeToString(data);

    private LocalAdbShell() {}

    static final class Result {
        final int code;
        final String output;

        Result(int code, String output) {
            this.code = code;
            this.output = output;
        }

        boolean ok() {
            return code == 0;
        }
    }

    static Result run(Context context, String command) {
        // The supplier always agrees, so the command is always sent once authorised.
        return run(context, command, () -> true);
    }

    /** The supplier is read right before the command is sent; false returns 125 without sending. */
    static Result run(Context context, String command, BooleanSupplier proceed) {
        // Ten seconds to authorise, which is enough for a key the TV has already allowed.
        return execute(context, command, proceed, 10);
    }

    /** Runs "id"; the first connection may wait for the user to allow debugging on the TV. */
    static Result authorize(Context context) {
        // Sixty seconds leaves time for someone to answer the debugging prompt on the TV.
        return execute(context, "id", () -> true, 60);
    }

    /**
     * An imported PEM (PKCS#8) key takes precedence; otherwise the app's own key pair, made and
     * saved on first use.
     */
    static synchronized AdbCrypto loadCrypto(Context context) throws Exception {
        File files = context.getFilesDir();
        File imported = new File(files, "rtg2_adb_import.pem");
        if (imported.isFile()) {
            String pem = new String(Files.readAllBytes(imported.toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            // The file holds only the private key, so the public key is rebuilt from its modulus
            // and public exponent.
            return AdbCrypto.loadAdbKeyPair(BASE64, new KeyPair(KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key));
        }
        File privateKey = new File(files, "rtg2_adb.key"), publicKey = new File(files, "rtg2_adb.pub");
        if (privateKey.isFile() && publicKey.isFile()) return AdbCrypto.loadAdbKeyPair(BASE64, privateKey, publicKey);
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(BASE64);
        // Saved so that later connections present the same key and are not asked to authorise
        // again.
        crypto.saveAdbKeyPair(privateKey, publicKey);
        return crypto;
    }

    /**
     * Shell v2: the stream carries packets of a 1-byte id (1 stdout, 2 stderr, 3 exit), a 4-byte
     * little-endian length and the data; the exit packet holds the exit status.
     */
    private static Result execute(Context context, String command, BooleanSupplier proceed, int authSeconds) {
        int port = LauncherDeviceRules.adbPort(DeviceGuard.profile());
        // -1 marks a failure of the channel rather than of the command itself.
        if (port < 0) return new Result(-1, "No local ADB on this device");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 4000);
            try (AdbConnection adb = AdbConnection.create(socket, loadCrypto(context))) {
                if (!adb.connect(authSeconds, TimeUnit.SECONDS, false))
                    return new Result(-1, "Local ADB not authorized");
                // Checked after authorisation, which can wait up to authSeconds, so a caller that
                // has gone away in the meantime sends nothing.
                if (!proceed.getAsBoolean()) return new Result(125, "");
                AdbStream stream = adb.open("shell,v2,raw:" + command);
                ByteArrayOutputStream input = new ByteArrayOutputStream(), output = new ByteArrayOutputStream();
                while (true) {
                    byte[] data = stream.read();
                    // A packet can span several reads, so bytes are gathered until a whole packet
                    // is present.
                    input.write(data, 0, data.length);
                    byte[] buffer = input.toByteArray();
                    int at = 0;
                    while (buffer.length - at >= 5) {
                        // Little-endian length. Example: header 01 05 00 00 00 is a stdout packet
                        // with 5 data bytes following.
                        int length = (buffer[at + 1] & 0xff) | (buffer[at + 2] & 0xff) << 8
                                | (buffer[at + 3] & 0xff) << 16 | (buffer[at + 4] & 0xff) << 24;
                        // The header has arrived but the data has not; wait for the next read.
                        if (buffer.length - at - 5 < length) break;
                        if (buffer[at] == 3) {
                            stream.close();
                            // The exit status is the first data byte; an empty exit packet gives
                            // -1.
                            return new Result(length > 0 ? buffer[at + 5] & 0xff : -1,
                                    new String(output.toByteArray(), StandardCharsets.UTF_8));
                        }
                        // stdout and stderr go into one output in arrival order; packets with
                        // other ids are skipped.
                        if (buffer[at] == 1 || buffer[at] == 2) output.write(buffer, at + 5, length);
                        at += 5 + length;
                    }
                    // Keeps only the unconsumed tail for the next pass.
                    input.reset();
                    input.write(buffer, at, buffer.length - at);
                }
            }
        } catch (Exception error) {
            // Restores the interrupt flag, so the caller's thread still sees the interruption.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            return new Result(-1, "Local ADB: " + error.getClass().getSimpleName()
                    + (error.getMessage() == null ? "" : ": " + error.getMessage()));
        }
    }
}
