package n0;

/** Stand-in for the Flutter engine's method-call result: d success, a error, b not implemented. */
public interface k_2 {
    void d(Object result);

    void a(String code, String message, Object details);

    void b();
}
