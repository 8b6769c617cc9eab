package app.datastore

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

/**
 *  Returns the DataStore file for the preferences store with the given name.
 */
public fun Context.preferencesFile(name: String): File {

    // For example, name "settings" maps to "settings.preferences_pb"; two stores sharing one name
    // would share one file.
    return this.dataStoreFile("$name.preferences_pb")
}
