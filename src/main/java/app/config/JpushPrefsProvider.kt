/*
 * Returns the private "jpush" preferences file, and throws "uninitialized" when AppChannelStore
 * has no app context.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

internal object JpushPrefsProvider :() -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return  AppChannelStore.appContext?.getSharedPreferences("jpush", Context.MODE_PRIVATE) ?: throw Exception("uninitialized")
    }
}
