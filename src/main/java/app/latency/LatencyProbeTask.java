/*
 * Measures one node's latency by sending an HTTP GET to the given URL through the node's local
 * SOCKS5 port and timing it with the monotonic clock. call returns a Pair of the node tag and a
 * latency in milliseconds. A value of 0 means cancelled or failed, and any success is at least 1.
 * While its request runs, the client sits in the run state's shared client set, and it is removed
 * and closed once the request ends. The shared cancelled flag is checked before starting, before
 * recording the time and before logging, so cancelled probes stay silent.
 */
package app.latency;

import android.os.SystemClock;
import android.util.Log;

import io.nekohasekai.libbox.HTTPClient;
import io.nekohasekai.libbox.HTTPRequest;
import io.nekohasekai.libbox.Libbox;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.text.StringsKt;

import probe.LatencyTester;

public final class LatencyProbeTask implements Callable {
    public final LatencyRunState state;
    public final LatencyNodeTarget target;
    public final String url;

    public LatencyProbeTask(LatencyNodeTarget target, LatencyTester environment, LatencyRunState state, String url) {
        this.target = target;
        this.state = state;
        this.url = url;
    }

    @Override
    public final Object call() throws Exception {
        Set clients = this.state.clients;
        AtomicBoolean cancelled = this.state.cancelled;
        String nodeTag = this.target.nodeTag;
        // Stays 0 unless a request finishes before cancellation, so callers read 0 as failure.
        int latency = 0;
        if (!cancelled.get()) {
            HTTPClient client;
            try {
                client = Libbox.newHTTPClient();
                // Routing through the local SOCKS5 listener on proxyPort makes the measured path
                // go through this node.
                client.trySocks5(this.target.proxyPort);
                client.modernTLS();
            } catch (Exception error) {
                if (!cancelled.get()) {
                    Log.w("HappyVPN", "Android latency test failed: " + this.target.nodeTag + " " + LatencyTester.describeError(error));
                }
                // When setup fails there is no client, so the probe returns latency 0 without
                // sending anything.
                client = null;
            }
            if (client != null) {
                try {
                    clients.add(client);
                    // Timing starts before the request is built, so the figure includes building
                    // the request as well as the round trip.
                    long startAt = SystemClock.elapsedRealtime();
                    HTTPRequest request = client.newRequest();
                    request.setMethod("GET");
                    request.setURL(this.url);
                    request.randomUserAgent();
                    try {
                        request.execute();
                    } catch (Exception error) {
                        // An error mentioning "HTTP 204 No Content" still counts as a successful probe.
                        String message = error.getLocalizedMessage();
                        if (message == null) {
                            message = error.getMessage();
                        }
                        // An error with no message at all is rethrown and counts as a failure.
                        if (message == null || !StringsKt.contains(message, "HTTP 204 No Content", false)) {
                            throw error;
                        }
                    }
                    if (!cancelled.get()) {
                        long elapsed = SystemClock.elapsedRealtime() - startAt;
                        // A reply within the same millisecond would read 0, which looks like
                        // failure, so it is raised to 1; for example, 0 ms becomes 1 and 143 ms
                        // stays 143.
                        if (elapsed < 1) {
                            elapsed = 1;
                        }
                        latency = (int) elapsed;
                    }
                } catch (Exception error) {
                    if (!cancelled.get()) {
                        Log.w("HappyVPN", "Android latency test failed: " + this.target.nodeTag + " " + LatencyTester.describeError(error));
                    }
                } finally {
                    // Runs after success, after failure and after a rethrown non-204 error alike,
                    // so the client is out of the shared set and closed before call returns.
                    clients.remove(client);
                    client.close();
                }
            }
        }
        return new Pair(nodeTag, latency);
    }
}
