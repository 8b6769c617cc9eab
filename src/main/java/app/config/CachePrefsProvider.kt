/*
 * Returns the private "cache" preferences file, and throws "uninitialized" until
 * AppChannelStore.init has stored the app context.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object CachePrefsProvider :() -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return AppChannelStore.appContext?.getSharedPreferences(
            "cache",
            Context.MODE_PRIVATE
        ) ?: throw Exception("uninitialized")
    }
}
