/*
 * Wraps three private native methods in static methods guarded by the public enabled flag. When
 * the flag is false, or the native call throws UnsatisfiedLinkError (which is printed), each
 * wrapper falls back to -1, false or doing nothing. The static initializer loads the library
 * through Native2.load() before any wrapper can run.
 */
package com.ixtatix.star.codez.jni;

import android.content.Context;

import nativelib.Native2;
import parser.StringListParser;

import sdk.SdkMark;

@SdkMark(code = 532)
public class X {
    /**
     * Starts false, so every wrapper returns its fallback until a caller sets it to true.
     */
    public static boolean enabled = false;

    public static int readNativeValue(String str, int i) {
        if (!enabled) {
            return -1;
        }

        try {
            return r(str, i);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void initNative() {
        if (enabled) {
            try {
                v();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean verifyWithContext(String str, Context context, String str2, int i) {
        if (!enabled) {
            return false;
        }

        try {
            // The string is split by StringListParser into the array handed to the native check.
            StringListParser parser = StringListParser.parse(str);
            return i(context, parser.toArray(), null, i);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    private static native boolean i(Context context, String[] strArr, String str, int i);

    private static native int r(String str, int i);

    private static native void v();

    static {
        Native2.load();
    }
}
