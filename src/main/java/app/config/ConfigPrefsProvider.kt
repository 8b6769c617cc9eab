/*
 * Returns the private "config" preferences file, where AppChannelStore keeps the channel, and
 * throws "uninitialized" before init.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object ConfigPrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return AppChannelStore.appContext?.getSharedPreferences(
            "config",
            Context.MODE_PRIVATE
        ) ?: throw Exception("uninitialized")
    }
}
