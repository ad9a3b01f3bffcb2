package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): an iterator over strings. */
public interface StringIterator {
    boolean hasNext();

    int len();

    String next();
}
