/*
 * Builds one preferences DataStore per delegate instance, with its file named from the name passed
 * in. getValue is the only entry point. The first caller creates the store with the given
 * corruption handler, migrations and scope, and later callers get the cached instance.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A property delegate for a read-only [DataStore<Preferences>] property backed by a
 * [Context.preferencesFile]. The store is created once, on first access.
 */
@Suppress("NewApi")
internal class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    private val lock = Any()

    @Volatile
    private var cachedStore: DataStore<Preferences>? = null

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // The volatile read skips the lock once the store exists. The second check inside the lock
        // stops two threads from each creating a store over the same file.
        return cachedStore ?: synchronized(lock) {
            if (cachedStore == null) {
                // Both the migrations and the file path use the application context, not the
                // Context that owns the property.
                val applicationContext = thisRef.applicationContext

                cachedStore =
                    PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope
                    ) {

                        applicationContext.preferencesFile(name)
                    }
            }

            cachedStore!!
        }
    }
}
