package e0;

import android.app.Activity;

import M.Q_2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import n0.k_2;
import o0.g_2;
import o0.n_2;

/**
 * Stand-in for the Flutter engine's activity and its messenger: a plain Activity that keeps one
 * handler per method channel and one listener per event channel. The host's side (Dart in the
 * real app; the example and the tests here) sends calls and listens through it. No Dart runs.
 */
public class BaseActivity extends Activity {
    private final Map<String, n_2> methodChannels = new HashMap<>();
    private final Map<String, Consumer<g_2>> eventChannels = new HashMap<>();

    public final void setMethodCallHandler(String channel, n_2 handler) {
        methodChannels.put(channel, handler);
    }

    /** The listener gets the sink when the host listens and null when it cancels. */
    public final void setEventListener(String channel, Consumer<g_2> listener) {
        eventChannels.put(channel, listener);
    }

    /** A call on a channel that has no handler is answered as not implemented, as the engine does. */
    public final void send(String channel, String method, Object arguments, k_2 result) {
        n_2 handler = methodChannels.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.l(new Q_2(method, arguments), result);
        }
    }

    /** A null sink cancels the stream. */
    public final void listen(String channel, g_2 sink) {
        Consumer<g_2> listener = eventChannels.get(channel);
        if (listener != null) {
            listener.accept(sink);
        }
    }
}
