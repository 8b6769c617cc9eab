/*
 * Logs a Control Change event when a receiver is present; data1 is the controller number and data2
 * its value, and both are only logged.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Control Change 消息
 */
internal class MidiControlChangeTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int,
    data3: Int
) : MidiEvent(connector, status, data1, data2, data3){

    override fun run() {
        connector.receiver?.run {
            // The channel is the low nibble of status, so 0xB9 gives 9.
            val channel = status and 0x0F
            val function = data1
            val value = data2
            Log.i("MidiConnector", "onMidiControlChange:channel:$channel, function:$function, value:$value")
        }
    }
}
