package renrevel.library.midiconnector

import android.content.Context
import android.os.Handler
import android.util.Log
import java.util.Collections

class MidiConnector2 internal constructor(context: Context) {

    private val transport = BleMidiConnector(context)
    private val connectCallbacks = Collections.synchronizedList(mutableListOf<IConnectCallback>())

    private val connectedDevices: MutableMap<String, Long> =
        Collections.synchronizedMap(HashMap())

    var enabled = false
    var octaveOffset = 0
    var dualLight = false
    var fullKeyboard = false

    private val handler = Handler(context.getMainLooper())
    private val noteStates = IntArray(128)
    private val noteColors = IntArray(128)
    private var deviceAddress = ""

    private var sendPending = false

    private class ConnectEventForwarder(private val connector: MidiConnector2) : IBleMidiConnectCallback {
        override fun onScanStart() {
            connector.transport.devices()?.forEach { (key, value) ->
                connector.connectedDevices[key] = value.getConnectedDelay()
            }
            connector.connectCallbacks.forEach { it.onScanStart() }
        }

        override fun onScanning(device: IBleMidiDevice?) {
            connector.connectCallbacks.forEach { it.onScanning(device) }
        }

        override fun onScanStop(devices: Int) {
            connector.connectCallbacks.forEach { it.onScanStop(devices) }
        }

        override fun onConnectStart(device: IBleMidiDevice?) {
            connector.connectCallbacks.forEach { it.onConnectStart(device) }
        }

        override fun onConnectFailure(device: IBleMidiDevice?) {
            connector.connectCallbacks.forEach { it.onConnectFailure(device) }
        }

        override fun onConnectSuccess(device: IBleMidiDevice?) {
            connector.connectCallbacks.forEach { it.onConnectSuccess(device) }
        }

        override fun onDisconnect(device: IBleMidiDevice?) {
            device?.address()?.let { connector.connectedDevices.remove(it) }
            connector.connectCallbacks.forEach { it.onDisconnect(device) }
        }

    }

    private class CallbackMatcher(private val target: IConnectCallback) : (IConnectCallback) -> Boolean {
        override fun invoke(t: IConnectCallback) = t.hashCode() == target.hashCode()
    }

    fun removeCallback(connectCallback: IConnectCallback) {
        Log.d("MidiConnector", "$this  removeCallback $connectCallback")
        connectCallbacks.removeAll(CallbackMatcher(connectCallback))
    }

    fun sendSysex(deviceAddress: String?, number: Int, data: ByteArray) {
        if (transport.hasDevices()) {
            val address = transport.findDevice(deviceAddress)?.address()
            if (address == null || number in 1..126 && !connectedDevices.containsKey(address)) {
                return
            }

            val device = transport.findDevice(deviceAddress)
            if (device != null) {
                // Header byte, the message without its last byte, a timestamp byte, then the message's last byte
                val size = data.size + 2
                val end = ByteArray(size)
                System.arraycopy(data, 0, end, 1, data.size)

                var timestamp = System.currentTimeMillis() % 8192

                end[data.size + 1] = data[data.size - 1]

                // Header carries the low 7 bits of the timestamp
                end[0] = (0x7fL and timestamp or 0x80L).toByte()

                // Sent in chunks of up to 19 bytes, each behind a byte with the high timestamp bits
                var offset = 0
                var chunk = ByteArray(20)
                while (offset < size) {
                    end[data.size] = (timestamp and 0x7eL or 0x80L).toByte()
                    val next = offset + 19
                    if (next <= size) {
                        System.arraycopy(end, offset, chunk, 1, 19)
                    } else {
                        val remaining = size - offset
                        chunk = ByteArray(remaining + 1)
                        System.arraycopy(end, offset, chunk, 1, remaining)
                    }
                    chunk[0] = (timestamp shr 7 and 0x3fL or 0x80L).toByte()

                    device.write(chunk)

                    timestamp = System.currentTimeMillis() % 8192
                    offset = next
                }
            }
        }

        // Log the message
        val hex = data.joinToString(separator = "") { byte -> "%02X".format(byte) }
        Log.v("MidiConnector", "sendMidiSystemExclusive:$hex")
    }

    fun clearAll() {
        if (enabled) {
            for (i in 0..127) {
                this.noteStates[i] = 0
                this.noteColors[i] = 0
            }

            sendReset()
            scheduleSend(byteArrayOf())
            scheduleSend(byteArrayOf())
        }
    }

    fun sendReset() {
        scheduleSend(byteArrayOf())
        scheduleSend(byteArrayOf())
    }

    fun scheduleSend(data: ByteArray) {
        if (!enabled) return
        handler.postDelayed({ sendSysex(deviceAddress, 0, data) }, 1)
    }

    companion object {

        fun resetKeyboard(connector: MidiConnector2) {
            connector.octaveOffset = 0
            connector.scheduleSend(byteArrayOf())
            if (connector.fullKeyboard) {
                connector.scheduleSend(byteArrayOf())
                connector.scheduleSend(byteArrayOf())
                connector.scheduleSend(byteArrayOf())
            } else {
                connector.scheduleSend(byteArrayOf())
            }
        }

        fun updateLights(connector: MidiConnector2) {
            if (!connector.enabled) return
            val offset = connector.octaveOffset * 12
            var startNote1 = 48 - offset
            var endNote1 = 76 - offset
            var startNote2 = 24 - offset
            var endNote2 = 47 - offset
            if (connector.fullKeyboard) {
                startNote1 = 60 - offset
                endNote1 = 88 - offset
                startNote2 = 36 - offset
                endNote2 = 59 - offset
            }
            if (!connector.fullKeyboard && !connector.dualLight) {
                startNote2 = -1
                endNote2 = -1
            }
            if (!connector.enabled) return
            val lightData1 = byteArrayOf()
            for (i in startNote1..endNote1) {
                lightData1[(i - startNote1) * 2 + 5] = if (connector.noteStates[i] > 0)
                    (connector.noteColors[i] % 2 * 5 + 1).toByte() else 0.toByte()
            }
            connector.scheduleSend(lightData1)
            if (connector.fullKeyboard && startNote2 >= 0 && endNote2 < 128) {
                if (!connector.enabled) return
                val lightData2 = byteArrayOf()
                for (i in startNote2..endNote2) {
                    lightData2[(i - startNote2) * 2 + 5] = if (connector.noteStates[i] > 0)
                        (connector.noteColors[i] % 2 * 5 + 1).toByte() else 0.toByte()
                }
                connector.scheduleSend(lightData2)
            }
        }

    }

    init {
        transport.setConnectCallback(ConnectEventForwarder(this))
        transport.setLogCallback(null)
    }
}
