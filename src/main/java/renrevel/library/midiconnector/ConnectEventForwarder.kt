/*
 * Receives connection, note and SysEx events and relays them to the weakly held listeners in
 * owner.connectCallbacks, updating owner's keyboard state along the way. Authorization, connect,
 * disconnect, BLE discovery and send events are posted to owner.handler, while note and SysEx
 * events are delivered on the calling thread. Recognized SysEx control frames change owner fields
 * and call its reset and light methods, then stop there. Other SysEx may register a
 * CustomizedDevice and goes only to IExtendedConnectCallback listeners.
 */
package renrevel.library.midiconnector

import android.util.Log

private const val TAG = "MidiConnector"

internal class ConnectEventForwarder(private val owner: MidiConnector2) : IExtendedConnectCallback {
    override fun onAuthorizeResult(result: Boolean) {
        Log.d(TAG, "onAuthorizeResult")
        // Delivery runs on owner.handler's thread, and the safe call skips listeners whose
        // reference has been cleared.
        owner.handler.post {
            owner.connectCallbacks.forEach { callback ->
                callback.get()?.onAuthorizeResult(result)
            }
        }
    }

    override fun onConnected(type: EConnectType, uniqueId: String) {
        Log.d(TAG, "onConnected:$type,$uniqueId")
        // After 1000 ms, a fixed SysEx frame goes to the new device, and then listeners get
        // onConnected in the same handler task.
        owner.handler.postDelayed({
            owner.sendSysex(uniqueId, 0, byteArrayOf(0xf0.toByte(), 0x03, 0x0A, 0x00, 0x00, 0xf7.toByte()))
            owner.connectCallbacks.forEach { callback ->
                callback.get()?.onConnected(type, uniqueId)
            }
        }, 1000)
    }

    override fun onConnecting(type: EConnectType, uniqueId: String) {
        Log.d(TAG, "onConnecting:$type,$uniqueId")
    }

    override fun onDisconnected(type: EConnectType, uniqueId: String, willConnect: Boolean) {
        Log.d(TAG, "onDisconnected:$type,$uniqueId,willConnect:$willConnect")
        owner.handler.post {
            owner.connectCallbacks.forEach { callback ->
                callback.get()?.onDisconnected(type, uniqueId, willConnect)
            }
        }
        // This removal runs at once, before the posted notifications, so the device's
        // CustomizedDevice entry is already gone when listeners get onDisconnected.
        owner.customizedDevices.remove(uniqueId)
    }

    override fun onDiscoverBle(uniqueId: String, name: String) {
        Log.d(TAG, "onDiscoverBle:$name,$uniqueId")
        owner.handler.post {
            owner.connectCallbacks.forEach { callback ->
                callback.get()?.onDiscoverBle(uniqueId, name)
            }
        }
    }

    override fun onReceiveNote(type: EConnectType, uniqueId: String, channel: Int, note: Int, velocity: Int) {
        // Notes skip the handler and are dispatched synchronously on the caller's thread.
        for (callback in owner.connectCallbacks) {
            Log.d(TAG, "$this type=$type , status=$channel, note=$note, velocity=$velocity callback=$callback / ${callback.get()}")
            if (callback.get() != null) {
                callback.get()?.onReceiveNote(type, uniqueId, channel, note, velocity)
            }
        }
    }

    override fun onReceiveSystemExclusive(type: EConnectType, uniqueId: String, data: ByteArray) {
        Log.d(TAG, "onReceiveSystemExclusive:${data.joinToString(separator = "", transform = HexByteFormatter)}")

        // Frames of three bytes or fewer reach no listener; this also guarantees that data[1]
        // exists for the read further down.
        if (data.size <= 3) {
            return
        }
        var handle = false
        // Only frames of five or more bytes that start with the SysEx start byte 0xF0 and end with
        // the end byte 0xF7 are checked as control messages, keyed by data[2].
        if (data.size >= 5 && data[0] == 0xf0.toByte() && data[data.size - 1] == 0xf7.toByte()) {
            // 长sysex
            when (data[2]) {
                0x05.toByte() -> {
                    if(data[3] == 0x00.toByte()) {
                        // The byte is read as a signed 7-bit offset: 0x02 gives 2, while 0x7E
                        // gives 126, which becomes 126 - 128 = -2.
                        val oct = data[4].toInt()
                        owner.octaveOffset = if (oct >= 64) oct - 128 else oct
                        owner.updateLights()
                        handle = true
                    }
                }
                0x0A.toByte() -> {
                    // Only six-byte frames pass, with data[1] of 2, 3 or 4 and a mode byte data[3]
                    // of 0, 1 or 2. The reset path runs only when data[1] is 3.
                    if (data.size == 6 && data[4] == 0x00.toByte()
                        && (data[1] == 0x02.toByte() || data[1] == 0x03.toByte() || data[1] == 0x04.toByte())
                        && (data[3] == 0x00.toByte() || data[3] == 0x01.toByte() || data[3] == 0x02.toByte())
                    ) {
                        when(data[3]) {
                            0x00.toByte() -> { owner.dualLight = false; owner.fullKeyboard = false }
                            0x01.toByte() -> { owner.dualLight = true; owner.fullKeyboard = false }
                            0x02.toByte() -> { owner.dualLight = false; owner.fullKeyboard = true }
                        }
                        owner.enabled = true
                        if(data[1] == 0x03.toByte()) {
                            owner.resetKeyboard()
                            owner.sendReset()
                            owner.applyKeyboardMode()
                        }
                        handle=true
                    }
                }
                0x09.toByte() -> {
                    // The same three modes are read from data[4], with no length check. Mode 2
                    // also sets owner.active, and data[1] of 3 or 4 triggers the reset followed by
                    // updateLights.
                    if (data[3] == 0x00.toByte() && (data[4] == 0x00.toByte() || data[4] == 0x01.toByte() || data[4] == 0x02.toByte())
                    ) {
                        when(data[4]) {
                            0x00.toByte() -> { owner.dualLight = false; owner.fullKeyboard = false }
                            0x01.toByte() -> { owner.dualLight = true; owner.fullKeyboard = false }
                            0x02.toByte() -> { owner.dualLight = false; owner.fullKeyboard = true; owner.active = true }
                        }
                        owner.enabled = true
                        if (data[1] == 0x03.toByte() || data[1] == 0x04.toByte()) {
                            owner.resetKeyboard()
                            owner.sendReset()
                            owner.updateLights()
                        }
                        handle = true
                    }
                }
                0x55.toByte() -> {
                    if (data[3] == 0x00.toByte() && data[4] == 0x00.toByte()
                    ) {
                        owner.enabled = true
                        // The keyboard is reset only while octaveOffset is zero, and the lights
                        // are refreshed only when owner.active is set.
                        if (owner.octaveOffset == 0) {
                            owner.resetKeyboard()
                        }
                        if (owner.active) {
                            owner.updateLights()
                        }
                        handle = true
                    }
                }
            }
        }

        // A recognized control frame records its sender in owner.deviceAddress and then ends
        // processing, so listeners never receive these frames.
        if (handle) {
            owner.deviceAddress = uniqueId
        }

        if (handle) {
            return
        }
        val cmd = data[1]
        // 验证key的消息
        if (data.size >= 12 && cmd >= 0x09 && cmd + 2 <= data.size) {
            if (data[2] == 0x43.toByte()
                && data[3] == 0x43.toByte()
                && data[4] == 0x4D.toByte()
                && data[5] == 0x55.toByte()
                && data[6] == 0x53.toByte()
                && data[7] == 0x49.toByte()
                && data[8] == 0x43.toByte()
            ) {
                val fwVersion = data[9]
                val hardVersion = data[10]
                // For example, cmd = 0x0C copies bytes 11 to 13, which give six lowercase hex
                // characters.
                val serial = data.copyOfRange(11, cmd + 2).joinToString(separator = "", transform = HexByteFormatter3)
                Log.i(
                    TAG, "device verified" +
                            ":version=${fwVersion.toInt()}" +
                            ",model=${hardVersion.toInt()}" +
                            ",serial=$serial"
                )

                // The labeled run lets the loop skip the insertion when any stored device already
                // has this serial, so a serial is registered at most once across uniqueIds.
                run {
                    for (item in owner.customizedDevices.values) {
                        if (item.serial == serial) {
                            return@run
                        }
                    }
                    owner.customizedDevices[uniqueId] = CustomizedDevice(fwVersion.toInt(), hardVersion.toInt(), serial)
                }

            }

        }


        // Verification frames and every other unhandled SysEx reach only listeners that implement
        // IExtendedConnectCallback.
        for (callback in owner.connectCallbacks) {
            val listener = callback.get()
            if (listener is IExtendedConnectCallback) {
                listener.onReceiveSystemExclusive(type, uniqueId, data)
            }
        }
    }

    override fun onSendData(type: EConnectType, sendData: ByteArray) {
        Log.i(TAG, "onSendData in MidiConnector:$type")
        owner.handler.post {
            for (callback in owner.connectCallbacks) {
                val listener = callback.get() ?: continue
                val name = listener.toString()
                Log.i(TAG, "onSendData in name:" + name)
                // Send data is forwarded only to listeners whose toString output contains a fixed
                // package prefix; all other listeners are logged and skipped.
                if (name.contains("com.fennonex.game")) {
                    Log.i(TAG, "onSendData in ------- :" + name)
                    listener.onSendData(type, sendData)
                }
            }
        }
    }
}
