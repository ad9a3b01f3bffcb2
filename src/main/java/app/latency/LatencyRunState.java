package app.latency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** One latency run: the HTTP clients in use, whether it was cancelled, and whether it has ended. */
public final class LatencyRunState {
    public final Set clients = ConcurrentHashMap.newKeySet();
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final CountDownLatch ended = new CountDownLatch(1);
}
