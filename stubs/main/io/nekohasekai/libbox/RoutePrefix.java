package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): an address and its prefix length, read from "address/length". */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String text) {
        int slash = text.indexOf('/');
        this.address = slash < 0 ? text : text.substring(0, slash);
        this.prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(text.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
