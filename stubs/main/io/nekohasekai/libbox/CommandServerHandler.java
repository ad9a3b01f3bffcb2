package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): what the command server asks of the app. */
public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();

    void serviceReload();

    void serviceStop();

    void setSystemProxyEnabled(boolean isEnabled);

    void writeDebugMessage(String message);
}
