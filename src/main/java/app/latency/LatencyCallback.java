/*
 * Adapts a Kotlin function reference into one of two callbacks chosen by variant. With 0 it posts
 * a LatencyEventPoster carrying the status map to VpnController's main handler. Any other value
 * treats the argument as a file descriptor, adopts it and closes it. Both paths return Unit.
 */
package app.latency;

import android.os.ParcelFileDescriptor;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class LatencyCallback extends FunctionReferenceImpl implements Function1 {
    public final int variant;

    public LatencyCallback(int arity, Object receiver, Class owner, String name, String signature, int flags, int syntheticFlags, int variant) {
        super(arity, receiver, owner, name, signature, flags);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.variant) {
                case 0:
                    Map statusMap = (Map) obj;
                    Intrinsics.checkNotNullParameter(statusMap, "p0");
                    VpnController.mainHandler.post(new LatencyEventPoster(1, statusMap));
                    return Unit.INSTANCE;
                default:
                    // Takes ownership of the given file descriptor and closes it.
                    int fd = ((Number) obj).intValue();
                    // adoptFd takes ownership of the descriptor, so after this close the caller
                    // must neither use nor close fd again.
                    ParcelFileDescriptor.adoptFd(fd).close();
                    return Unit.INSTANCE;
            }
        } catch (Throwable error) {
            // Lets checked exceptions, such as an IOException from close, escape unwrapped even
            // though invoke cannot declare them; the returned value is never reached.
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
