package io.flutter.plugin.common;

/** Stand-in for the Flutter engine's method channel: only its result and handler types. */
public final class MethodChannel {
    private MethodChannel() {
    }

    /** A method call's result. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** A method-call handler. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
