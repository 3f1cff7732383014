package info.syvolix.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;

/** Frames, names and limits of the companion protocol and of backup migration. */
public class ProtocolTest {
    private static DataInputStream frame(int length, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(length);
        out.write(body);
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    private static void refused(DataOutputStream out, String message) {
        try { Protocol.write(out, message); fail(); } catch (IOException expected) { }
    }

    @Test public void framesAreLengthPrefixedAndBoundedInBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Protocol.write(out, "{\"т\":1}");
        Protocol.write(out, "x".repeat(Protocol.MAX_JSON));
        refused(out, "");
        refused(out, "x".repeat(Protocol.MAX_JSON + 1));
        refused(out, "€".repeat(Protocol.MAX_JSON / 3 + 1));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("{\"т\":1}", Protocol.read(in));
        assertEquals(Protocol.MAX_JSON, Protocol.read(in).length());
        assertEquals(-1, in.read());
        for (int length : new int[] {0, -1, Protocol.MAX_JSON + 1}) {
            try { Protocol.read(frame(length, new byte[8])); fail(); }
            catch (EOFException wrong) { fail("read past a refused length " + length); }
            catch (IOException expected) { }
        }
        try { Protocol.read(frame(8, new byte[3])); fail(); } catch (EOFException expected) { }
    }

    @Test public void namesSizesSecretsAndCodecs() {
        assertEquals("...", Protocol.fileName("..."));
        assertEquals("n".repeat(160), Protocol.fileName("n".repeat(160)));
        for (String bad : new String[] {null, "", ".", "..", "a/b", "a\\b", "a\u0000", "a\u007f", "n".repeat(161)}) {
            try { Protocol.fileName(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        Protocol.fileSize(Protocol.MAX_FILE);
        for (long bad : new long[] {-1, Protocol.MAX_FILE + 1}) {
            try { Protocol.fileSize(bad); fail(); } catch (IllegalArgumentException expected) { }
        }
        assertTrue(Protocol.secret("tök", "tök"));
        assertFalse(Protocol.secret("token", "toke"));
        assertFalse(Protocol.secret(null, null));
        List<String> server = List.of("h264", "h265", "av1");
        assertEquals("h265", Protocol.codec("auto", server, List.of("av1", "h264", "h265")));
        assertEquals("h264", Protocol.codec("auto", server, List.of("av1", "h264")));
        assertEquals("av1", Protocol.codec("av1", server, List.of("av1")));
        try { Protocol.codec("h265", List.of("h264"), List.of("h265", "h264")); fail(); }
        catch (IllegalArgumentException expected) { }
        assertEquals("video/avc", Protocol.mime("vp9"));
        assertEquals("video/hevc", Protocol.mime("h265"));
    }

    @Test public void pointsMapThroughLetterboxing() {
        assertArrayEquals(new int[] {960, 540}, Protocol.point(500, 250, 1000, 500, 1920, 1080));
        assertArrayEquals(new int[] {0, 0}, Protocol.point(55.6f, 0, 1000, 500, 1920, 1080));
        assertNull(Protocol.point(50, 250, 1000, 500, 1920, 1080));
        assertNull(Protocol.point(950, 250, 1000, 500, 1920, 1080));
        assertArrayEquals(new int[] {1919, 1079}, Protocol.point(1919.9999f, 1079.9999f, 1920, 1080, 1920, 1080));
        assertNull(Protocol.point(1920, 0, 1920, 1080, 1920, 1080));
        assertNull(Protocol.point(1, 1, 0, 500, 1920, 1080));
    }

    @Test public void migrationSizesAndCopies() throws Exception {
        assertEquals(MigrationFormat.MAX_TOTAL, MigrationFormat.addSize(MigrationFormat.MAX_TOTAL - 10, 10));
        for (long[] bad : new long[][] {{MigrationFormat.MAX_TOTAL - 10, 11}, {Long.MAX_VALUE, 1},
                {-1, 1}, {0, 0}, {0, MigrationFormat.MAX_ITEM + 1}, {1, Long.MAX_VALUE}}) {
            try { MigrationFormat.addSize(bad[0], bad[1]); fail(bad[0] + "+" + bad[1]); } catch (IOException expected) { }
        }
        byte[] data = new byte[70_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String digest = MigrationFormat.copy(input, output, 69_999);
        assertEquals(69_999, output.size());
        assertEquals(1, input.available());
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(data, 0, 69_999);
        assertEquals(Protocol.hex(sha.digest()), digest);
        try { MigrationFormat.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 70_001); fail(); }
        catch (EOFException expected) { }
    }
}
