package renrevel.library.midiconnector

import android.content.Context
import java.lang.ref.WeakReference

class LegacyMidiConnector(context: Context) : IMidiConnector {

    private val connector: IMidiConnector? = MidiConnectorFactory.createMidiConnector(context)
    private val callbacks = mutableListOf<WeakReference<IConnectCallback>>()
    private var logCallback: ILogCallback? = null

    override fun destroy() {}

    override fun ble(): IBle {
        return connector!!.ble()
    }

    override fun usb(): IUsb {
        return connector!!.usb()
    }

    override fun sendNote(channel: Int, note: Int, velocity: Int, duration: Int) {}

    override fun sendCommand(cmd: EMidiCommandType, value: Int, param: Int) {}

    override fun sendData(data: ByteArray) {}

    override fun resetLights(resetColor: Boolean) {}

    override fun controlChange(channel: Int, controller: Int, value: Int) {}

    override fun programChange(channel: Int, program: Int) {}

    override val midiInsClass: Int get() = -1

    override fun connected(): EConnectType {
        return connector!!.connected()
    }

    override fun serial(): ISerial {
        return NullSerialConnection
    }

    override fun canSendNote(): Boolean {
        return true
    }

    override fun enableLights(enabled: Boolean) { }

    override fun controlLight(status: Int, index: Int, data: Int) { }

    override fun addCallback(callback: IConnectCallback) {
        removeCallback(callback)
        callbacks.add(WeakReference(callback))
    }

    override fun removeCallback(callback: IConnectCallback) {
        callbacks.removeAll { it.get() == callback }
    }

    override fun setLogCallback(callback: ILogCallback) {
        logCallback = callback
    }

    override fun resetLogCallback() {}


    companion object {

        fun create(context: Context): LegacyMidiConnector {
            return LegacyMidiConnector(context)
        }

    }
}
