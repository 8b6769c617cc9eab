/*
 * getAppKey reads the manifest's meta-data through the application context that AppChannelStore
 * holds.
 */
package config

import android.content.pm.PackageManager
import app.config.AppChannelStore

object UmengConfig {
    /**
     * Umeng's app key, from the manifest's UMENG_APPKEY meta-data (the key itself is not part of
     * the source); empty when it is not set.
     */
    fun getAppKey(): String {
        // Before AppChannelStore has a context, the key is an empty string, the same as when it is
        // unset.
        val context = AppChannelStore.appContext ?: return ""
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("UMENG_APPKEY").orEmpty()
    }
}
