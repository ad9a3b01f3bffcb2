package io.nekohasekai.libbox;

/**
 * Stand-in for libbox's entry points (a Go library with native code, not served): setup keeps the
 * paths and settings, and the factories make the command server and the HTTP client.
 */
public final class Libbox {
    private static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static HTTPClient newHTTPClient() {
        return new HTTPClient();
    }
}
