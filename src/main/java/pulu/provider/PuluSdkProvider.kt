/*
 * Supplies the SDK with the app's identity and with the values sent with each tracked event,
 * reading most of them live from the Context on every call. The only state is the signed-in user:
 * setUser and resetUserId write it, and getUserId and getBenefitType read it back. getUid comes
 * from EqidProvider instead. Version, label and debug flag come from this app's own package and
 * application info.
 */
package pulu.provider

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalnelor.sdk.IPuluSdkProvider
import com.zalnelor.sdk.bean.ConnectType
import com.zalnelor.sdk.bean.DeviceType
import com.zalnelor.sdk.bean.Instrument
import com.zalnelor.sdk.bean.OpernLevel
import com.zalnelor.sdk.tool.IComTrackParamProvider
import identity.EqidProvider

/**
 * The app's values for the Pulu SDK and the common parameters of every tracked event. The
 * product id, bundle id and public key are issued by the vendor and are not in the tree.
 */
class PuluSdkProvider(private val context: Context) : IPuluSdkProvider, IComTrackParamProvider {
    @Volatile
    private var userId = ""

    @Volatile
    private var benefitType = 0

    fun setUser(userId: String, benefitType: Int) {
        this.userId = userId
        this.benefitType = benefitType
    }

    // Back to the signed-out user.
    fun resetUserId() {
        userId = ""
        benefitType = 0
    }

    override fun getContext(): Context = context

    override fun getPid(): Long = 0L

    override fun getPName(): String = ""

    override fun getBundleId(): String = context.packageName

    override fun getBid(): Long = 0L

    override fun getBName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * True for a debuggable build: the flag bit is masked out and compared with zero.
     */
    override fun isDebug(): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun getPubKey(): String = ""

    override fun getBenefitType(): Int = benefitType

    override fun getUid(): String = EqidProvider.eqid()

    override fun getUserId(): String = userId

    override fun getDeviceType(): String = DeviceType.piano.getName()

    /**
     * A null versionName becomes an empty string.
     */
    override fun getVersion(): String = packageInfo().versionName.orEmpty()

    @Suppress("DEPRECATION")
    override fun getSubVersion(): String = packageInfo().versionCode.toString()

    override fun getConnectType(): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Without the service or its capabilities, the type is other.
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        // The checks run in this order, so a network with both Wi-Fi and cellular transports
        // counts as wifi.
        val type = when {
            capabilities == null -> ConnectType.other
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectType.wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectType.mobile
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> ConnectType.bluetooth
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> ConnectType.usb
            else -> ConnectType.other
        }
        return type.getName()
    }

    override fun getWindowState(): String {
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Any orientation other than landscape, undefined included, reports portrait.
        return if (landscape) "landscape" else "portrait"
    }

    override fun getInstrumentUser(): String = Instrument.piano.getName().toString()

    override fun getOpernLevelUser(): String = OpernLevel.unknown.getName().toString()

    private fun packageInfo() = context.packageManager.getPackageInfo(context.packageName, 0)
}
