/*
 * Holds the application context and lazily opened preference files, and stores the install channel
 * at startup. init must run first, because every provider reads appContext. A prefs property
 * touched earlier throws. Since a lazy initializer that throws stays unset, a later access after
 * init still works.
 */
package app.config

import android.content.Context
import channel.ChannelReader

object AppChannelStore {
    val configPrefs by lazy { ConfigPrefsProvider() }
    val accountPrefs by lazy { AccountPrefsProvider() }
    private val musicPrefs by lazy { MusicPrefsProvider() }
    private val adPrefs by lazy { AdPrefsProvider() }
    private val jpushPrefs by lazy { JpushPrefsProvider() }
    private val cachePrefs by lazy { CachePrefsProvider() }
    val settingsPrefs by lazy { SettingsPrefsProvider() }

    fun init(context: Context) {
        // This is set before the prefs reads below, since every provider opens its file through
        // it.
        appContext = context.applicationContext

        var channel: String? = configPrefs.getString("channel", null)
        if (channel.isNullOrBlank()) {
            // Example: with no stored channel and a null reader result, "none" is stored,
            // isReleaseChannel is false and no log defaults are written.
            channel = ChannelReader.readChannel(context) ?: "none"
            configPrefs.edit().putString("channel", channel).apply()
        }
        // Release channels get logging enabled unless the user already chose a value
        if (isReleaseChannel) {
            if (!settingsPrefs.contains("settings_log")) {
                settingsPrefs.edit().putBoolean("settings_log", true).apply()
            }
            if (!settingsPrefs.contains("settings_log_network")) {
                settingsPrefs.edit().putBoolean("settings_log_network", true).apply()
            }
        }
    }

    /**
     * Gives an empty string when no channel has been stored.
     */
    val channel: String get() = configPrefs.getString("channel", "") ?: ""

    val isReleaseChannel: Boolean
        get() {
            val channel = configPrefs.getString("channel", null)
            return channel == "product" || channel == "internal"
        }

    var appContext: Context? = null
        private set


}
