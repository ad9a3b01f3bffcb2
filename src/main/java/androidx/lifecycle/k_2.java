package androidx.lifecycle;

import app.latency.VpnController;

import io.flutter.plugin.common.EventChannel;

/** Posted to the main looper. Kind 1 hands the payload to the event sink, if one is set. */
public final class k_2 implements Runnable {
    public final int kind;
    public final Object payload;

    public k_2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = VpnController.eventSink;
        if (this.kind == 1 && sink != null) {
            sink.success(this.payload);
        }
    }
}
