package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the Flutter engine's activity and its messenger: a plain Activity that keeps one
 * handler per method channel and one listener per event channel. The host's side (Dart in the
 * real app; the example and the tests here) sends calls and listens through it. No Dart runs.
 */
public class FlutterActivity extends Activity {
    private final Map<String, MethodCallHandler> methodChannels = new HashMap<>();
    private final Map<String, Consumer<EventSink>> eventChannels = new HashMap<>();

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        methodChannels.put(channel, handler);
    }

    /** The listener gets the sink when the host listens and null when it cancels. */
    public final void setEventListener(String channel, Consumer<EventSink> listener) {
        eventChannels.put(channel, listener);
    }

    /** A call on a channel that has no handler is answered as not implemented, as the engine does. */
    public final void send(String channel, String method, Object arguments, Result result) {
        MethodCallHandler handler = methodChannels.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** A null sink cancels the stream. */
    public final void listen(String channel, EventSink sink) {
        Consumer<EventSink> listener = eventChannels.get(channel);
        if (listener != null) {
            listener.accept(sink);
        }
    }
}
