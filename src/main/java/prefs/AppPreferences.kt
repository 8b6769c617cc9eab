/*
 * Forwards both getters to AppChannelStore, reading its current values on each call.
 */
package prefs

import android.content.SharedPreferences
import app.config.AppChannelStore

/**
 * The account's preferences (cleared on logout) and the app's channel, both kept by AppChannelStore.
 */
object AppPreferences {
    fun getSharedPreferences(): SharedPreferences = AppChannelStore.accountPrefs

    fun getChannel(): String = AppChannelStore.channel
}
