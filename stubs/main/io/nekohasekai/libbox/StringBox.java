package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): a boxed string. */
public final class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
