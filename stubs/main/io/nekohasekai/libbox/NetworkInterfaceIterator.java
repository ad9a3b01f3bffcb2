package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): a type the project names but never reads here. */
public interface NetworkInterfaceIterator {
}
