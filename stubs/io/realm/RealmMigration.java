package io.realm;

/** Stand-in for Realm's RealmMigration. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
