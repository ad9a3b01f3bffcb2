package io.flutter.plugin.common;

/** Stand-in for the Flutter engine's event channel: only its sink type. */
public final class EventChannel {
    private EventChannel() {
    }

    /** An event sink: success sends one event to the listener. */
    public interface EventSink {
        void success(Object event);
    }
}
