package config

import app.config.AppChannelStore
import java.util.UUID

object DeviceInfo {
    /**
     * This install's id: made once and kept in the config preferences.
     */
    fun getEqid(): String {
        val prefs = AppChannelStore.configPrefs
        return prefs.getString("eqid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("eqid", it).apply()
        }
    }

    fun getChannelCode(): Any = AppChannelStore.channel
}
