/*
 * Wraps the connector that MidiConnectorFactory builds and forwards each IMidiConnector call to
 * it. Most calls use a null-safe forward and do nothing when the factory gave no connector. ble,
 * usb and connected instead dereference it with !! and throw in that case. It also keeps its own
 * weak list of connect callbacks and the last log callback, alongside what it hands to the wrapped
 * connector.
 */
package renrevel.library.midiconnector

import android.content.Context
import java.lang.ref.WeakReference

class LegacyMidiConnector(context: Context) : IMidiConnector {

    /**
     * Built once from the constructor's context. It may be null, which the null-safe calls below
     * tolerate.
     */
    private val connector: IMidiConnector? = MidiConnectorFactory.createMidiConnector(context)
    private val callbacks = mutableListOf<WeakReference<IConnectCallback>>()
    private var logCallback: ILogCallback? = null

    override fun destroy() {
        connector?.destroy()
    }

    override fun ble(): IBle? {
        return connector!!.ble()
    }

    override fun usb(): IUsb? {
        return connector!!.usb()
    }

    override fun sendNote(status: Int, channel: Int, note: Int, velocity: Int) {
        connector?.sendNote(status, channel, note, velocity)
    }

    override fun sendCommand(cmd: EMidiCommandType, value: Int, param: Int) {
        connector?.sendCommand(cmd, value, param)
    }

    override fun sendData(data: ByteArray) {
        connector?.sendData(data)
    }

    override fun resetLights(resetColor: Boolean) {
        connector?.resetLights(resetColor)
    }

    override fun controlChange(channel: Int, controller: Int, value: Int) {
        connector?.controlChange(channel, controller, value)
    }

    override fun programChange(channel: Int, program: Int) {
        connector?.programChange(channel, program)
    }

    /**
     * Reports -1 when there is no wrapped connector.
     */
    override val midiInsClass: Int get() = connector?.midiInsClass ?: -1

    override fun connected(): EConnectType {
        return connector!!.connected()
    }

    override fun serial(): ISerial {
        // Never delegates: the serial transport here is always NullSerialConnection.
        return NullSerialConnection
    }

    override fun canSendNote(): Boolean {
        // With no wrapped connector, notes are reported as sendable.
        return connector?.canSendNote() ?: true
    }

    override fun enableLights(enabled: Boolean) {
        connector?.enableLights(enabled)
    }

    override fun controlLight(status: Int, index: Int, data: Int) {
        connector?.controlLight(status, index, data)
    }

    override fun addCallback(callback: IConnectCallback) {
        // Removing first keeps at most one local entry per callback when the same callback is
        // added twice.
        removeCallback(callback)
        callbacks.add(WeakReference(callback))
        connector?.addCallback(callback)
    }

    override fun removeCallback(callback: IConnectCallback) {
        // Matches on the referent, so entries whose callback has been collected compare as null
        // and are kept.
        callbacks.removeAll { it.get() == callback }
        connector?.removeCallback(callback)
    }

    override fun setLogCallback(callback: ILogCallback) {
        logCallback = callback
        connector?.setLogCallback(callback)
    }

    override fun resetLogCallback() {
        logCallback = null
        connector?.resetLogCallback()
    }


    companion object {

        fun create(context: Context): LegacyMidiConnector {
            return LegacyMidiConnector(context)
        }

    }
}
