package app.latency;

import android.os.ParcelFileDescriptor;

import core.UnitValue;
import functions.SingleArgFunction;

import java.util.Map;

import runtime.BoundFunctionReference;
import runtime.Checks;

/**
 * Variant 0 handles a status map. Every other variant treats the argument as a raw file descriptor
 * number.
 */
public final class LatencyCallback extends BoundFunctionReference implements SingleArgFunction {
    public final int variant;

    public LatencyCallback(int arity, Object receiver, Class owner, String name, String signature, int flags, int syntheticFlags, int variant) {
        super(arity, receiver, owner, name, signature, flags, syntheticFlags);
        this.variant = variant;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            switch (this.variant) {
                case 0:
                    Map statusMap = (Map) obj;
                    Checks.requireNonNullParam(statusMap, "p0");
                    // Status handling runs on the main looper, not on the calling thread.
                    VpnController.mainHandler.post(new androidx.lifecycle.k_2(1, statusMap));
                    return UnitValue.INSTANCE;
                default:
                    // Takes ownership of the given file descriptor and closes it.
                    int fd = ((Number) obj).intValue();
                    ParcelFileDescriptor.adoptFd(fd).close();
                    return UnitValue.INSTANCE;
            }
        } catch (Throwable error) {
            // Checked exceptions, such as one from close, propagate unwrapped.
            throw sneakyThrow(error);
        }
    }

    /**
     * The unchecked cast lets any Throwable escape as unchecked. This method never returns
     * normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
