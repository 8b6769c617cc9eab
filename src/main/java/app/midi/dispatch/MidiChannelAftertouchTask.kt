/*
 * Logs a Channel Aftertouch event when the connector has a receiver attached; nothing is
 * forwarded.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Channel Aftertouch 消息
 */
internal class MidiChannelAftertouchTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int
) : MidiEvent(connector, status, data1, data2){

    override fun run() {
        connector.receiver?.run {
            // The low four bits of the status byte give the channel, so status 0xD3 yields channel
            // 3.
            val channel = status and 0x0F
            val pressure =data1
            Log.i("MidiConnector", "onMidiChannelAftertouch:channel:$channel, pressure:$pressure")
        }
    }
}
