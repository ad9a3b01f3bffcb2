package o0;

/** Stand-in for the Flutter engine's event sink: t sends one event to the listener. */
public interface g_2 {
    void t(Object event);
}
