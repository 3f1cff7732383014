package info.syvolix;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of Android's APK signature check (PackageManager.getPackageArchiveInfo with
 * signing certificates), which Robolectric cannot run as it is; the framework's own verification
 * does the rest. Tests that parse an APK name both in {@code @Config(shadows = ...)}.
 */
public final class ApkShadows {
    private ApkShadows() {}

    /**
     * Android hands the APK's bytes to the digester through a libcore-only DirectByteBuffer that
     * the JVM refuses: read them with a file channel instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class DataSource {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                            long offset, int size) throws Exception {
            // A heap buffer of exactly size bytes, because the JVM will not accept Android's own
            // direct buffer.
            ByteBuffer buffer = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
            // Positional reads leave the descriptor's own position untouched. For example,
            // mFilePosition 4096 and offset 100 start the read at byte 4196.
            long start = (long) field("mFilePosition") + offset;
            // Reads until the buffer is full or a read returns 0 or -1 at end of file, which
            // leaves the buffer short.
            while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) > 0) { }
            // After the flip, consume sees exactly the bytes that were read.
            buffer.flip();
            // The interface is loaded through the framework object's class loader, so the method
            // belongs to the same class the digester implements.
            Method consume = Class.forName("android.util.apk.DataDigester", true,
                    real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }

        /**
         * Reads a private field of the framework object by its name.
         */
        private Object field(String name) throws Exception {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(real);
        }
    }

    /** Robolectric's own SigningInfo holds no signers of a parsed APK; the framework's does. */
    @Implements(className = "android.content.pm.SigningInfo")
    public static class Signers { }
}
