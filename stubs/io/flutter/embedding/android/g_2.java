package io.flutter.embedding.android;

/** Stand-in for FlutterActivityLaunchConfigs (minified). */
public final class g_2 {
    /** BackgroundMode */
    public enum a_2 {
        /**
         * Flutter also has transparent.
         */
        opaque
    }
}
