/*
 * Initializes Realm with the given context, then installs the default configuration: a store named
 * "default" at schema version 7, upgraded through DatabaseMigration.
 */
package app.config

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration

object RealmSetup {

    private var realmInitialized = false

    fun initRealm(context: Context) {
        Realm.init(context)
        realmInitialized = true
        Realm.setDefaultConfiguration(

            RealmConfiguration.Builder()

                .name("default")
                .schemaVersion(7)
                .migration(DatabaseMigration())
                .build()

        )
    }
}
