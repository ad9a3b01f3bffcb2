package androidx.window.extensions.layout;

/** Stand-in for the device's window layout info; the project only passes it on. */
public final class WindowLayoutInfo {
}
