/*
 * Declares the BLE-MIDI operations a connector uses: checking and requesting permission, scanning,
 * and connecting or disconnecting by address. Scan state changes reach the listener given to
 * setScanStatusListener.
 */
package renrevel.library.midiconnector

import android.app.Activity
import android.content.Context

/**
 * Bluetooth LE MIDI: permissions, scanning and connections. Addresses are the devices' Bluetooth
 * addresses.
 */
interface IBle {
    fun hasAuthorized(context: Context): Boolean

    fun handleAuthorizeResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean?

    fun handleAuthorizeResult2(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean?

    fun authorize(activity: Activity)

    fun authorizeAndSetup(activity: Activity)

    fun setup(context: Context): Boolean

    fun startScan(context: Context)

    fun stopScan()

    fun isScanning(): Boolean

    fun setAllowMultipleConnections(value: Boolean)

    fun setAutoConnect(value: Boolean)

    fun setConnectTimeout(value: Int)

    fun setScanStatusListener(listener: IBleScanStatusCallback)

    /**
     * Takes the same address form that connections() and devices() use.
     */
    fun connect(address: String)

    /** The addresses of the connected devices. */
    fun connections(): Set<String>

    /** Address to name, for connected and discovered devices. */
    fun devices(): Map<String, String>

    fun disconnect(address: String)

    fun disconnectAll()
}
