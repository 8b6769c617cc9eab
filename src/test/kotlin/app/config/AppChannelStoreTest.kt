/*
 * Runs AppChannelStore.init twice against Robolectric's application: once on cleared preferences,
 * then once with a stored channel and a stored network-log flag.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppChannelStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun channelIsReadOnceAndReleaseChannelsTurnLoggingOnUnlessChosen() {
        // The clears use commit, which finishes before it returns, so the second init sees empty
        // preferences.
        AppChannelStore.init(context)
        AppChannelStore.configPrefs.edit().clear().commit()
        AppChannelStore.settingsPrefs.edit().clear().commit()
        AppChannelStore.init(context)
        // With no stored channel the store reports none and writes no settings_log key.
        assertEquals("none", AppChannelStore.channel)
        assertFalse(AppChannelStore.settingsPrefs.contains("settings_log"))

        AppChannelStore.configPrefs.edit().putString("channel", "product").commit()
        AppChannelStore.settingsPrefs.edit().putBoolean("settings_log_network", false).commit()
        AppChannelStore.init(context)
        assertEquals("product", AppChannelStore.channel)
        // A product channel switches settings_log on, yet the stored false for
        // settings_log_network is left alone.
        assertTrue(AppChannelStore.settingsPrefs.getBoolean("settings_log", false))
        assertFalse(AppChannelStore.settingsPrefs.getBoolean("settings_log_network", true))
    }
}
