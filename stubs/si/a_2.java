package si;

import android.app.Application;

/** Stand-in for an unknown library's start-up call (minified, e().c().r(app)): it does nothing. */
public final class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 e() {
        return instance;
    }

    public a_2 c() {
        return this;
    }

    public void r(Application application) {
    }
}
