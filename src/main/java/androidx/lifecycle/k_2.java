package androidx.lifecycle;

import app.latency.VpnController;

import o0.g_2;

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
        g_2 sink = VpnController.eventSink;
        if (this.kind == 1 && sink != null) {
            sink.t(this.payload);
        }
    }
}
