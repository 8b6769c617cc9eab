/*
 * Logs a Polyphonic Aftertouch event when a receiver is present; nothing else is done with it.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Polyphonic Aftertouch 消息
 */
internal class MidiPolyphonicAftertouchTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int,
    data3: Int
) : MidiEvent(connector, status, data1, data2, data3){

    override fun run() {
        connector.receiver?.run {
            // The low nibble of status is the channel, so 0xA2 gives 2; data1 is the key and data2
            // its pressure.
            val channel = status and 0x0F
            val note = data1
            val pressure = data2
            Log.i(
                "MidiConnector",
                "onMidiPolyphonicAftertouch:channel:$channel, note:$note, pressure:$pressure"
            )
        }
    }
}
