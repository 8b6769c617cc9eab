/*
 * Drives a BLE MIDI keyboard through BleMidiConnector. Plain MIDI messages go out at once in a
 * BLE-MIDI packet, while key-light data goes out as timestamped system-exclusive messages split
 * into chunks. Light state lives in two 128-entry arrays indexed by note. controlLight updates one
 * entry, and updateLights rebuilds the light frames from the arrays for the key ranges chosen by
 * fullKeyboard, dualLight and octaveOffset. Every light message passes through scheduleSend, which
 * drops it unless enabled is set and otherwise posts it to the main-thread handler, so light
 * output is asynchronous and goes out in posting order.
 */
package renrevel.library.midiconnector

import android.content.Context
import android.os.Handler
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Collections

class MidiConnector2 internal constructor(context: Context) : AbstractMidiConnector() {

    private val transport = BleMidiConnector(context)
    /**
     * Weak references, so registering does not keep a callback alive. The synchronized wrapper
     * makes single add and remove calls atomic.
     */
    internal val connectCallbacks = Collections.synchronizedList(mutableListOf<WeakReference<IConnectCallback>>())

    /**
     * sendSysex refuses message numbers 1 to 126 for an address that is not a key here.
     */
    private val connectedDevices: MutableMap<String, Long> =
        Collections.synchronizedMap(HashMap())

    /**
     * Devices that passed the verification message, by address.
     */
    internal val customizedDevices: MutableMap<String, CustomizedDevice> =
        Collections.synchronizedMap(HashMap())

    /**
     * Gates the light paths. scheduleSend, clearAll, updateLights and controlLight do nothing
     * while it is false, and canSendNote depends on it.
     */
    var enabled = false
    /**
     * Shifts both key ranges in updateLights down by 12 notes per step; resetKeyboard sets it back
     * to 0.
     */
    var octaveOffset = 0
    var dualLight = false
    var fullKeyboard = false
    /**
     * Set when the keyboard reports the 24-key unit; it then relights on a reply to the probe.
     */
    var active = false

    /**
     * Bound to the main looper, so queued light messages are written on the main thread.
     */
    internal val handler = Handler(context.getMainLooper())
    /**
     * Indexed by MIDI note 0 to 127. A positive state means lit, and the parity of the matching
     * noteColors entry picks the lit byte in updateLights.
     */
    private val noteStates = IntArray(128)
    private val noteColors = IntArray(128)
    /**
     * Target of send and of every queued light message. The queued lambda reads it when the
     * message runs, not when it is queued.
     */
    internal var deviceAddress = ""

    private var sendPending = false

    override fun addCallback(callback: IConnectCallback) {
        removeCallback(callback)
        connectCallbacks.add(WeakReference(callback))
    }

    override fun removeCallback(connectCallback: IConnectCallback) {
        Log.d("MidiConnector", "$this  removeCallback $connectCallback")
        connectCallbacks.removeAll(CallbackMatcher(connectCallback))
    }

    fun sendSysex(deviceAddress: String?, number: Int, data: ByteArray) {
        // With no devices nothing is written, but the message is still logged below.
        if (transport.hasDevices()) {
            val address = transport.findDevice(deviceAddress)?.deviceAddress
            // Numbers 1 to 126 also need the address to be in connectedDevices. scheduleSend
            // passes 0, so its messages skip that check.
            if (address == null || number in 1..126 && !connectedDevices.containsKey(address)) {
                return
            }

            val device = transport.findDevice(deviceAddress)
            if (device != null) {
                // Header byte, the message without its last byte, a timestamp byte, then the message's last byte
                val size = data.size + 2
                // For n data bytes the frame is n + 2 bytes long.
                val end = ByteArray(size)
                System.arraycopy(data, 0, end, 1, data.size)

                var timestamp = System.currentTimeMillis() % 8192

                // Copies the last data byte one place on, freeing end[data.size] for the timestamp
                // byte written in the loop. data must be non-empty, or this index is -1 and the
                // read throws.
                end[data.size + 1] = data[data.size - 1]

                // Header carries the low 7 bits of the timestamp
                end[0] = (0x7fL and timestamp or 0x80L).toByte()

                // Sent in chunks of up to 19 bytes, each behind a byte with the high timestamp bits
                var offset = 0
                var chunk = ByteArray(20)
                // Example with 19 data bytes (size 21): the first pass sends end[0..18] in a
                // 20-byte chunk behind one timestamp-high byte, and the second sends end[19..20]
                // in a 3-byte chunk. end[data.size] is rewritten each pass with the newest
                // timestamp, which only matters on the pass that copies it.
                while (offset < size) {
                    end[data.size] = (timestamp and 0x7eL or 0x80L).toByte()
                    val next = offset + 19
                    if (next <= size) {
                        System.arraycopy(end, offset, chunk, 1, 19)
                    } else {
                        val remaining = size - offset
                        // The final partial chunk gets its own shorter array, so no bytes left
                        // over from a full chunk are written.
                        chunk = ByteArray(remaining + 1)
                        System.arraycopy(end, offset, chunk, 1, remaining)
                    }
                    // Carries bits 7 to 12 of the 13-bit millisecond timestamp, with the high bit
                    // set.
                    chunk[0] = (timestamp shr 7 and 0x3fL or 0x80L).toByte()

                    device.write(chunk)

                    // Refreshed before the next chunk, so each chunk's leading byte reflects when
                    // that chunk is written.
                    timestamp = System.currentTimeMillis() % 8192
                    offset = next
                }
            }
        }

        // Log the message
        val hex = data.joinToString(separator = "") { byte -> "%02X".format(byte) }
        // Logged whether or not anything was written.
        Log.v("MidiConnector", "sendMidiSystemExclusive:$hex")
    }

    /**
     * Clears the stored light state first, so a later updateLights does not relight old keys. It
     * then queues the reset messages and two all-zero light messages.
     */
    fun clearAll() {
        if (enabled) {
            for (i in 0..127) {
                this.noteStates[i] = 0
                this.noteColors[i] = 0
            }

            sendReset()
            scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xF7))
            scheduleSend(LightController.toBytes(0xF0, 0x04, 0x1A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xF7))
        }
    }

    /**
     * Queues two fixed messages that differ only in their second byte, 0x03 and 0x04. These are
     * the same values updateLights uses for its first and second key ranges.
     */
    fun sendReset() {
        scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1E, 0x0D, 0, 0, 0, 0, 38, 0, 0, 38, 1, 0, 38, 6, 0, 38, 14, 0, 38, 25, 0, 23, 38, 2, 4, 38, 9, 5, 38, 28, 2, 14, 38, 0, 0, 37, 8, 5, 30, 22, 0, 38, 0xF7))
        scheduleSend(LightController.toBytes(0xF0, 0x04, 0x1E, 0x0D, 0, 0, 0, 0, 38, 0, 0, 38, 1, 0, 38, 6, 0, 38, 14, 0, 38, 25, 0, 23, 38, 2, 4, 38, 9, 5, 38, 28, 2, 14, 38, 0, 0, 37, 8, 5, 30, 22, 0, 38, 0xF7))
    }

    /**
     * Lights every key in the palette colours, as MidiDeviceBundle.initLights does for its type 4.
     */
    fun applyKeyboardMode() {
        // The 0x03 message carries 29 palette bytes and the 0x04 message 24, matching the key
        // counts of the two ranges in updateLights.
        scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1F, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 0xF7))
        scheduleSend(LightController.toBytes(0xF0, 0x04, 0x1F, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0xF7))
    }

    /**
     * When disabled, the message is dropped outright rather than kept for later. Otherwise it is
     * posted with a 1 ms delay on the main handler, so the caller returns before the write
     * happens. sendSysex always receives number 0 from here.
     */
    fun scheduleSend(data: ByteArray) {
        if (!enabled) return
        handler.postDelayed({ sendSysex(deviceAddress, 0, data) }, 1)
    }

    /**
     * Acts on the given connector, which is this by default. It resets octaveOffset even when the
     * connector is disabled, but the queued messages are then dropped. It queues two messages for
     * a partial keyboard and four for a full one.
     */
    fun resetKeyboard(connector: MidiConnector2 = this) {
        connector.octaveOffset = 0
        connector.scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1C, 0x01, 0x00, 0xF7))
        if (connector.fullKeyboard) {
            connector.scheduleSend(LightController.toBytes(0xF0, 0x04, 0x1C, 0x01, 0x00, 0xF7))
            connector.scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1D, 0x01, 0x3C, 0xF7))
            connector.scheduleSend(LightController.toBytes(0xF0, 0x04, 0x1D, 0x01, 0x3C, 0xF7))
        } else {
            connector.scheduleSend(LightController.toBytes(0xF0, 0x03, 0x1D, 0x01, 0x30, 0xF7))
        }
    }

    fun updateLights(connector: MidiConnector2 = this) {
        if (!connector.enabled) return
        // Example: octaveOffset 0 gives ranges 48..76 and 24..47, or 60..88 and 36..59 with
        // fullKeyboard. octaveOffset 1 moves each range down by 12, for instance to 36..64 and
        // 12..35.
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
        // Without fullKeyboard or dualLight, the second range gets -1 bounds and is skipped below.
        if (!connector.fullKeyboard && !connector.dualLight) {
            startNote2 = -1
            endNote2 = -1
        }
        if (!connector.enabled) return
        // The fourth byte equals the number of two-byte pairs that follow: 29 here and 24 in
        // lightData2. Each pair's second byte is the one overwritten per note.
        val lightData1 = LightController.toBytes(0xF0, 3, 32, 29, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 1, 13, 2, 14, 3, 15, 4, 16, 5, 17, 6, 18, 7, 19, 8, 20, 9, 21, 10, 22, 11, 23, 12, 24, 1, 25, 2, 26, 3, 27, 4, 28, 5, 0xF7)
        // This range has no bounds check, so octaveOffset must keep startNote1..endNote1 within 0
        // to 127. Example: in the default layout, note 60 lit with colour 3 writes byte (60 - 48)
        // * 2 + 5 = 29 with 3 % 2 * 5 + 1 = 6. An even colour gives 1, and an unlit key gives 0.
        for (i in startNote1..endNote1) {
            lightData1[(i - startNote1) * 2 + 5] = if (connector.noteStates[i] > 0)
                (connector.noteColors[i] % 2 * 5 + 1).toByte() else 0.toByte()
        }
        connector.scheduleSend(lightData1)
        // The second range is guarded, so an offset that pushes it outside 0 to 127 just skips it.
        if ((connector.fullKeyboard || connector.dualLight) && startNote2 >= 0 && endNote2 < 128) {
            if (!connector.enabled) return
            val lightData2 = LightController.toBytes(0xF0, 4, 32, 24, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 1, 13, 2, 14, 3, 15, 4, 16, 5, 17, 6, 18, 7, 19, 8, 20, 9, 21, 10, 22, 11, 23, 12, 0xF7)
            for (i in startNote2..endNote2) {
                lightData2[(i - startNote2) * 2 + 5] = if (connector.noteStates[i] > 0)
                    (connector.noteColors[i] % 2 * 5 + 1).toByte() else 0.toByte()
            }
            connector.scheduleSend(lightData2)
        }
    }

    /**
     * One message in a BLE-MIDI packet: the header and timestamp bytes, then the message.
     */
    private fun send(message: ByteArray) {
        // Drops the message silently when no device matches deviceAddress.
        val device = transport.findDevice(deviceAddress) ?: return
        val timestamp = System.currentTimeMillis() % 8192
        // Both prefix bytes have the high bit set. The first carries bits 7 to 12 and the second
        // bits 0 to 6 of a millisecond time kept to 13 bits by % 8192.
        device.write(byteArrayOf((timestamp shr 7 and 0x3fL or 0x80L).toByte(), (timestamp and 0x7fL or 0x80L).toByte()) + message)
    }

    override fun sendNote(status: Int, channel: Int, note: Int, velocity: Int) {
        // A positive status sends Note On, and zero or negative sends Note Off. The channel is
        // masked to 4 bits, so 17 becomes 1.
        send(LightController.toBytes((if (status > 0) 0x90 else 0x80) or (channel and 0xF), note, velocity))
    }

    override fun controlChange(channel: Int, controller: Int, value: Int) {
        send(LightController.toBytes(0xB0 or (channel and 0xF), controller, value))
    }

    override fun programChange(p1: Int, p2: Int) {
        // p1 is masked to the channel nibble and p2 is sent as the program number.
        send(LightController.toBytes(0xC0 or (p1 and 0xF), p2))
    }

    override fun sendData(data: ByteArray) {
        send(data)
    }

    /**
     * Only MidiConnector's LongDi and e-sax light types take commands; this stack knows neither.
     */
    override fun sendCommand(commandType: EMidiCommandType, value: Int, param: Int) {
    }

    /**
     * A keyboard that answered the light handshake keeps its lights whatever this says, as in
     * MidiConnector.controlLight; no other keyboard gets lights here.
     */
    override fun enableLights(enabled: Boolean) {
    }

    override fun controlLight(status: Int, index: Int, data: Int) {
        // Ignored when disabled, so nothing is stored for a later enable to show.
        if (!enabled || index !in 0..127) return
        noteStates[index] = status
        noteColors[index] = data
        // Each change queues the full frame for both ranges, not only the changed key.
        updateLights()
    }

    override fun resetLights(resetColor: Boolean) {
        // true relights every key with the palette colours; false blanks the stored state and the
        // lights.
        if (resetColor) applyKeyboardMode() else clearAll()
    }

    /**
     * As MidiConnector: false while a light keyboard (the one that answered the handshake) is connected.
     */
    override fun canSendNote(): Boolean = !(enabled && deviceAddress in transport.connections())

    /**
     * Fixed at -1 for this connector.
     */
    override val midiInsClass: Int get() = -1

    /**
     * Reports Ble when the transport has any connection, otherwise None. usb and serial are never
     * available here.
     */
    override fun connected(): EConnectType = if (transport.connections().isNotEmpty()) EConnectType.Ble else EConnectType.None

    override fun ble(): IBle = transport

    override fun usb(): IUsb? = null

    override fun serial(): ISerial = NullSerialConnection

    override fun setLogCallback(callback: ILogCallback) {
        transport.setLogCallback(callback)
    }

    override fun resetLogCallback() {
        // Passing null clears the transport's logger.
        transport.setLogCallback(null)
    }

    /**
     * Stops scanning before disconnecting, then forgets every connect callback. The stored light
     * state is kept.
     */
    override fun destroy() {
        transport.stopScan()
        transport.disconnectAll()
        connectCallbacks.clear()
    }

    /**
     * Property initializers above run first, so transport exists when init wires the forwarder.
     * The transport's log callback starts cleared.
     */
    init {
        transport.setConnectCallback(ConnectEventForwarder(this))
        transport.setLogCallback(null)
    }
}
