/*
 * Returns the private "music" preferences file, and throws "uninitialized" when AppChannelStore
 * has no app context.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object MusicPrefsProvider :() -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return AppChannelStore.appContext?.getSharedPreferences("music", Context.MODE_PRIVATE)
            ?: throw Exception("uninitialized")
    }
}
