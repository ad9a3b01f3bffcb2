package device;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Device stand-in, on the class path of the tests and the example only. On a JVM detachFd() fails
 * (libcore wants FileDescriptor.getOwnerId$) and a descriptor adopted by number is never really
 * closed. Here detachFd() hands back the number and keeps the wrapper, whose file holds the
 * descriptor open, for its next owner; adoptFd() of that number gives the wrapper back, so that
 * closing it closes the descriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachablePfd extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.put(fd, real);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor owner = detached.remove(fd);
        if (owner == null) {
            throw new IllegalArgumentException("descriptor " + fd + " was not detached");
        }
        return owner;
    }
}
