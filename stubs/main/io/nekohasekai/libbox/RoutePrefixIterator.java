package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): an iterator over address prefixes. */
public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
