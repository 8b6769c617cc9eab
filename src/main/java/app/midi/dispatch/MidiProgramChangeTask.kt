/*
 * Logs a Program Change event when a receiver is present; nothing is forwarded.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Program Change 消息
 */
internal class MidiProgramChangeTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int
) : MidiEvent(connector, status, data1, data2){

    override fun run() {
        connector.receiver?.run {
            // The channel comes from status bits 0–3, so 0xC0 maps to channel 0.
            val channel = status and 0x0F
            val program = data1
            Log.i("MidiConnector", "onMidiProgramChange:channel:$channel, program:$program")
        }
    }
}
