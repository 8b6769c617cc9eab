package io.realm;

/** Stand-in for Realm's DynamicRealm: the realm a migration is handed (no database engine here). */
public final class DynamicRealm {
}
