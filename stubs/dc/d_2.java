package dc;

/** Stand-in for FlutterBoostDelegate (minified): a pushes a native route, c a Flutter route. */
public interface d_2 {
    void a(r options);

    void c(r options);
}
