package cj;

/** Stand-in for Flutter's MethodCall (minified): the method name and its arguments. */
public final class i_2 {
    public final String a;
    /**
     * There is no argument(key) lookup here, unlike Flutter's MethodCall.
     */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}
