/*
 * Any UnsatisfiedLinkError from loading is printed to the error stream and not rethrown.
 */
package nativelib;

/**
 * Loads the app's native library for {@code com.ixtatix.star.codez.jni.X}. A missing library is
 * tolerated here: X's native calls then fail to link and X falls back to -1 or false.
 */
public final class Native2 {
    private Native2() {
    }

    public static void load() {
        try {
            System.loadLibrary("nativelib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
