package io.nekohasekai.libbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for libbox's HTTP request (a Go library with native code, not served): an HTTP/1.1
 * request over the client's SOCKS5 port, or direct without one. A status outside 200 to 299 fails.
 */
public final class HTTPRequest {
    private static final Random RANDOM = new Random();
    private final HTTPClient client;
    private String method = "GET";
    private URL url;
    private String userAgent = "libbox";

    HTTPRequest(HTTPClient client) {
        this.client = client;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setURL(String url) throws Exception {
        this.url = new URL(url);
    }

    public void randomUserAgent() {
        userAgent = "Mozilla/5.0 (Linux; Android 15) Chrome/" + (120 + RANDOM.nextInt(20)) + ".0." + RANDOM.nextInt(7000) + ".0";
    }

    /**
     * Execute here reads the body to its end, drops it and returns nothing, unlike libbox, whose
     * Execute hands the response back to the caller.
     */
    public void execute() throws Exception {
        boolean https = url.getProtocol().equals("https");
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        Socket socket = client.socksPort > 0
                ? new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", client.socksPort)))
                : new Socket();
        client.inFlight.add(socket);
        try {
            if (client.closed) {
                throw new IOException("client closed");
            }
            socket.connect(client.socksPort > 0 ? InetSocketAddress.createUnresolved(url.getHost(), port) : new InetSocketAddress(url.getHost(), port), 30000);
            socket.setSoTimeout(30000);
            Socket stream = socket;
            if (https) {
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, url.getHost(), port, true);
                if (client.modernTLS) {
                    tls.setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
                }
                stream = tls;
            }
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            OutputStream out = stream.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\nUser-Agent: " + userAgent
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.ISO_8859_1));
            String status = in.readLine();
            if (status == null) {
                throw new IOException("empty response");
            }
            String[] parts = status.split(" ", 3);
            int code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + status.substring(status.indexOf(' ') + 1));
            }
            while (in.read() >= 0) {
            }
        } finally {
            client.inFlight.remove(socket);
            socket.close();
        }
    }
}
