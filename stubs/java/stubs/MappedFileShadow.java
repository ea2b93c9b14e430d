package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.ClassName;

/**
 * Host's part for updates: Android reads an APK's signed data through a memory-mapped
 * DirectByteBuffer, which the JVM refuses here; this reads the same bytes through a FileChannel.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedFileShadow {
    private FileDescriptor file;
    private long position;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor file, long position, long size) {
        this.file = file;
        this.position = position;
        this.size = size;
    }

    @Implementation
    protected long size() { return size; }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length) throws Exception {
        FileChannel channel = new FileInputStream(file).getChannel();
        // Feeds the digester in slices of at most 1 << 20 bytes, so a long range means several
        // consume calls, where Android maps the whole range and calls consume once.
        ByteBuffer buffer = ByteBuffer.allocate(Math.min(length, 1 << 20));
        for (long done = 0; done < length; ) {
            buffer.clear().limit((int) Math.min(buffer.capacity(), length - done));
            int read = channel.read(buffer, position + offset + done);
            if (read < 0) throw new java.io.IOException("The file ended early");
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
            done += read;
        }
    }
}
