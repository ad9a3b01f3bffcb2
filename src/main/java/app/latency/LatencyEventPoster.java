package app.latency;

import io.flutter.plugin.common.EventChannel;

/** Posted to the main looper. Kind 1 hands the payload to the event sink, if one is set. */
public final class LatencyEventPoster implements Runnable {
    public final int kind;
    public final Object payload;

    public LatencyEventPoster(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Read the volatile field once so a sink cleared between the check and the call cannot be
        // used as null.
        EventChannel.EventSink sink = VpnController.eventSink;
        if (this.kind == 1 && sink != null) {
            sink.success(this.payload);
        }
    }
}
