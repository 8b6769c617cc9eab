/*
 * Returns the private "ACCOUNT" preferences file from the stored app context, and throws
 * "uninitialized" until AppChannelStore.init has set it.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object AccountPrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return AppChannelStore.appContext?.getSharedPreferences(
            "ACCOUNT",
            Context.MODE_PRIVATE
        ) ?: throw Exception("uninitialized")
    }
}
