/*
 * Realm calls migrate with the stored and target schema versions, and this body leaves the realm
 * unchanged for every pair.
 */
package app.config

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Realm schema steps up to RealmSetup's schemaVersion. No Realm model class is in this source tree,
 * so there is no step to run.
 */
class DatabaseMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }
}
