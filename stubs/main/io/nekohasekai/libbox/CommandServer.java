package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for libbox's command server (a Go library with native code, not served). Starting a
 * service reads the JSON config: its tun inbound goes to the platform's openTun, and each socks or
 * mixed inbound gets a loopback SOCKS5 listener (CONNECT, no auth) on its listen_port. Every
 * outbound is direct: the proxy protocols are not rebuilt. No command clients connect to it.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final Set<ServerSocket> listeners = ConcurrentHashMap.newKeySet();
    private final Set<Thread> acceptors = ConcurrentHashMap.newKeySet();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * This stub's start does nothing, unlike libbox, whose command server begins listening for
     * command clients when it is started.
     */
    public void start() {
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (type.equals("tun")) {
                platform.openTun(new TunOptions(inbound));
            } else if (type.equals("socks") || type.equals("mixed")) {
                listen(inbound.optString("tag", type), inbound.getInt("listen_port"));
            }
        }
    }

    /** The error is what a command client would read; here it goes to the handler's debug log. */
    public void setError(String message) {
        handler.writeDebugMessage("service error: " + message);
    }

    public void closeService() {
        for (ServerSocket listener : listeners) {
            closeQuietly(listener);
        }
        // An accept already waiting may still take one connection after close: wait for it.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        for (Socket connection : connections) {
            closeQuietly(connection);
        }
        listeners.clear();
        acceptors.clear();
        connections.clear();
    }

    public void close() {
        closeService();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void listen(String tag, int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        handler.writeDebugMessage("inbound/" + tag + " listening on 127.0.0.1:" + port);
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    connections.add(client);
                    start(() -> relay(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptors.add(acceptor);
        acceptor.start();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** One SOCKS5 session: greeting without auth, then CONNECT, then bytes both ways. */
    private void relay(Socket client) {
        try (Socket ignored = client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.read() != 5) {
                return;
            }
            in.readFully(new byte[in.read()]);
            out.write(new byte[] {5, 0});
            in.read();
            int command = in.read();
            in.read();
            int addressType = in.read();
            String host;
            if (addressType == 3) {
                byte[] name = new byte[in.read()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[addressType == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            SocketChannel channel = SocketChannel.open();
            Socket remote = channel.socket();
            connections.add(remote);
            try {
                protect(channel);
                channel.connect(new InetSocketAddress(host, port));
            } catch (Exception error) {
                handler.writeDebugMessage("outbound/direct connect " + host + ":" + port + " failed: " + error.getMessage());
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                remote.close();
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            start(() -> pipe(in, remote));
            pipe(remote.getInputStream(), client);
            remote.close();
        } catch (IOException closed) {
        } finally {
            connections.remove(client);
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    /** Hands the outbound socket's descriptor to the platform before it connects. */
    private void protect(SocketChannel channel) throws ReflectiveOperationException {
        if (platform.usePlatformAutoDetectInterfaceControl()) {
            Field fd = channel.getClass().getDeclaredField("fdVal");
            fd.setAccessible(true);
            platform.autoDetectInterfaceControl(fd.getInt(channel));
        }
    }
}
