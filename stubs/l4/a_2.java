package l4;

import android.content.Context;

/** Stand-in for an unknown library's attachBaseContext call (minified, likely MultiDex.install): it does nothing. */
public final class a_2 {
    public static void l(Context context) {
    }
}
