package io.realm;

import android.content.Context;

/** Stand-in for Realm (a database engine, not rebuilt): keeps the context and the default configuration. */
public final class Realm {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (applicationContext == null) throw new IllegalStateException("Call Realm.init(Context) first");
        // Null is accepted here, while Realm throws IllegalArgumentException for it.
        defaultConfiguration = configuration;
    }
}
