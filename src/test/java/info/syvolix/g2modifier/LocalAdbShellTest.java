package info.syvolix.g2modifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbCrypto;

import info.syvolix.StandIn;
import info.syvolix.stubs.BoxAdbd;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalAdbShellTest {
    @Test public void authorizeSeesTheShellUserWithAKeyMadeOnce() throws Exception {
        StandIn.box();
        BoxAdbd adbd = StandIn.adbd();
        Context context = RuntimeEnvironment.getApplication();
        LocalAdbShell.Result first = LocalAdbShell.authorize(context);
        assertTrue(first.ok());
        assertTrue(first.output.contains("uid=2000"));
        byte[] key = Files.readAllBytes(new File(context.getFilesDir(), "rtg2_adb.key").toPath());
        assertTrue(LocalAdbShell.authorize(context).ok());
        assertArrayEquals(key, Files.readAllBytes(new File(context.getFilesDir(), "rtg2_adb.key").toPath()));
        assertEquals(List.of("id", "id"), adbd.commands());
    }

    @Test public void anImportedKeyComesFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.write(new File(context.getFilesDir(), "rtg2_adb_import.pem").toPath(),
                ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                        + "\n-----END PRIVATE KEY-----\n").getBytes());
        AdbBase64 base64 = data -> Base64.getEncoder().encodeToString(data);
        assertArrayEquals(AdbCrypto.loadAdbKeyPair(base64, pair).getAdbPublicKeyPayload(),
                LocalAdbShell.loadCrypto(context).getAdbPublicKeyPayload());
    }
}
