/*
 * testDelays reads requestId, runtimeConfig, url and nodes, sets each node's delay to 0, and
 * registers a LatencyRunState under the request id. It then starts a libbox command server on the
 * config and submits one LatencyProbeTask per node to a cached pool. Results are taken in
 * completion order, stored in the delay map and each passed to eventSender. cancel, called from
 * another thread, finds the same state through runs, sets cancelled and closes the state's HTTP
 * clients until testDelays's finally block counts down ended.
 */
package probe;

import android.content.Context;
import android.util.Log;

import app.latency.EmptyLibboxHandler;
import app.latency.LatencyNodeTarget;
import app.latency.LatencyPlatformInterface;
import app.latency.LatencyProbeTask;
import app.latency.LatencyRunState;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.HTTPClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Runs latency tests. A run starts one libbox command server on its runtime config, which opens a
 * local SOCKS port per node, probes every node through its port at once, sends one event per node
 * as its result comes, and answers with every node's delay (0 = failed, skipped or cancelled).
 */
public final class LatencyTester {
    /**
     * Called once per finished node, on the thread running testDelays, with requestId, nodeTag and
     * delay.
     */
    private final Consumer<Map<String, Object>> eventSender;
    /**
     * Concurrent because cancel reads it from other threads while testDelays adds and removes. A
     * second run with the same id replaces the first run's entry.
     */
    private final Map<String, LatencyRunState> runs = new ConcurrentHashMap<>();

    public LatencyTester(Consumer<Map<String, Object>> eventSender) {
        this.eventSender = eventSender;
    }

    /**
     * Example: an IOException with message "timeout" gives "IOException: timeout"; with a null
     * message it gives "IOException".
     */
    public static String describeError(Exception error) {
        String message = error.getLocalizedMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public final Map<String, Object> testDelays(Context context, LinkedHashMap arguments) throws Exception {
        Object requestIdValue = arguments.get("requestId");
        // A missing requestId becomes "", which is then the run's key.
        String requestId = requestIdValue == null ? "" : requestIdValue.toString();
        Object config = arguments.get("runtimeConfig");
        Object url = arguments.get("url");
        Object nodes = arguments.get("nodes");
        // Only the container types are checked; each node is cast below, so a non-map node or a
        // missing proxyPort throws ClassCastException or NullPointerException before any server
        // starts.
        if (!(config instanceof String) || !(url instanceof String) || !(nodes instanceof List)) {
            throw new IllegalArgumentException("runtimeConfig, url and nodes are required");
        }
        List<LatencyNodeTarget> targets = new ArrayList<>();
        Map<String, Object> delays = new LinkedHashMap<>();
        for (Object node : (List) nodes) {
            Map fields = (Map) node;
            LatencyNodeTarget target = new LatencyNodeTarget(((Number) fields.get("proxyPort")).intValue(),
                    String.valueOf(fields.get("nodeTag")), String.valueOf(fields.get("inboundTag")));
            targets.add(target);
            // Prefilling in input order fixes the reply's order, because a later put on an
            // existing key keeps its place. Two nodes with the same tag share one entry, and the
            // later result wins.
            delays.put(target.nodeTag, 0);
        }
        Log.i("HappyVPN", "Android latency test requestId=" + requestId + " nodes=" + targets.size());
        LatencyRunState state = new LatencyRunState();
        // Registered before the server starts, so cancel can reach a run that is still starting
        // up.
        runs.put(requestId, state);
        // A cached pool gives each probe its own thread, so all nodes are probed at the same time.
        ExecutorService pool = Executors.newCachedThreadPool();
        CommandServer server = Libbox.newCommandServer(EmptyLibboxHandler.EMPTY_HANDLER, new LatencyPlatformInterface());
        try {
            server.start();
            server.startOrReloadService((String) config, new OverrideOptions());
            CompletionService<Object> probes = new ExecutorCompletionService<>(pool);
            for (LatencyNodeTarget target : targets) {
                probes.submit(new LatencyProbeTask(target, this, state, (String) url));
            }
            // Takes exactly one result per target, so the loop ends only when every probe has
            // returned; a probe that threw makes get throw ExecutionException, which ends the run
            // with that exception.
            for (int i = 0; i < targets.size(); i++) {
                Pair result = (Pair) probes.take().get();
                delays.put((String) result.getFirst(), result.getSecond());
                eventSender.accept(MapsKt.mapOf(new Pair("requestId", requestId),
                        new Pair("nodeTag", result.getFirst()), new Pair("delay", result.getSecond())));
            }
        } finally {
            // Interrupts any probes still running when the run leaves early by an exception.
            pool.shutdownNow();
            server.closeService();
            server.close();
            // The two-argument remove leaves a newer run that reused the same id in place.
            runs.remove(requestId, state);
            // Counted down last, after the server is closed, so cancel returning true means the
            // server has already been released.
            state.ended.countDown();
        }
        return MapsKt.mapOf(new Pair("requestId", requestId), new Pair("delays", delays));
    }

    /**
     * Marks the run cancelled and aborts its requests in flight until it ends. True when it has
     * ended within the time, or when no run has that id.
     */
    public final boolean cancel(String requestId, int timeoutMs) {
        LatencyRunState state = runs.get(requestId);
        if (state == null) {
            return true;
        }
        state.cancelled.set(true);
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            // Each round closes every client in the set, including any added since the previous
            // round, then waits up to 20 ms; at least one round runs even when timeoutMs is 0.
            do {
                for (Object client : state.clients) {
                    ((HTTPClient) client).close();
                }
            } while (!state.ended.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // False when the deadline passed or the wait was interrupted before the run ended.
        return state.ended.getCount() == 0;
    }
}
