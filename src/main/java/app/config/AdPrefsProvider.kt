/*
 * Returns the private "ad" preferences file, and throws "uninitialized" while AppChannelStore has
 * no app context.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object AdPrefsProvider :() -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return AppChannelStore.appContext?.getSharedPreferences("ad", Context.MODE_PRIVATE)
            ?: throw Exception("uninitialized")
    }
}
