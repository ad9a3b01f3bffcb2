package M;

/** Stand-in for the Flutter engine's method call: f is the method name, g the arguments. */
public final class Q_2 {
    public final String f;
    public final Object g;

    public Q_2(String f, Object g) {
        this.f = f;
        this.g = g;
    }
}
