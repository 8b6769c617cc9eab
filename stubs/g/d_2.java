package g;

/** Stand-in for AndroidX AppCompatDelegate (minified): keeps the vector-resources switch it is given. */
public final class d_2 {
    private static boolean compatVectorFromResourcesEnabled;

    /** setCompatVectorFromResourcesEnabled */
    public static void A(boolean enabled) {
        // Here the value is only stored and nothing reads it, while AppCompat uses it when
        // inflating vector drawables from resources.
        compatVectorFromResourcesEnabled = enabled;
    }
}
