/*
 * Returns the default shared preferences of the stored app context, and throws if
 * AppChannelStore.init has not set it.
 */
package app.config

import android.content.SharedPreferences
import android.preference.PreferenceManager

internal object SettingsPrefsProvider :() -> SharedPreferences {

    override fun invoke(): SharedPreferences {

        return PreferenceManager.getDefaultSharedPreferences(
            AppChannelStore.appContext!!,
        )
    }
}
