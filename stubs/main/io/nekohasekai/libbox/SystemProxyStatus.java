package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): whether the system proxy can be and is enabled. */
public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
