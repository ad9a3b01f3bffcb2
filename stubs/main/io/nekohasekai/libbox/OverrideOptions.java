package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): options that override a config; the project passes none. */
public final class OverrideOptions {
}
