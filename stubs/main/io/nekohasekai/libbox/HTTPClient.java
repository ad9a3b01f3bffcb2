package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for libbox's HTTP client (a Go library with native code, not served): after trySocks5
 * its requests go through the SOCKS5 listener on 127.0.0.1 at that port; close aborts the requests
 * in flight.
 */
public final class HTTPClient {
    int socksPort;
    boolean modernTLS;
    volatile boolean closed;
    final Set<Socket> inFlight = ConcurrentHashMap.newKeySet();

    HTTPClient() {
    }

    public void trySocks5(int port) {
        this.socksPort = port;
    }

    /** HTTPS requests then offer TLS 1.2 and 1.3 only. */
    public void modernTLS() {
        this.modernTLS = true;
    }

    public HTTPRequest newRequest() {
        return new HTTPRequest(this);
    }

    public void close() {
        closed = true;
        for (Socket socket : inFlight) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
