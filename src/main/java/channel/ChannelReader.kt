/*
 * readChannel reads the application's manifest meta-data for the package and returns its
 * UMENG_CHANNEL string. It returns null when the application has no meta-data or no string under
 * that key.
 */
package channel

import android.content.Context
import android.content.pm.PackageManager

object ChannelReader {
    /**
     * The channel that the package was built for (the manifest's UMENG_CHANNEL meta-data), or null.
     */
    fun readChannel(context: Context): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("UMENG_CHANNEL")
    }
}
