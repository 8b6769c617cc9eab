/*
 * Logs a Pitch Wheel event when a receiver is present; the value is not forwarded.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Pitch Wheel 消息
 */
internal class MidiPitchWheelTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int,
    data3: Int
) : MidiEvent(connector, status, data1, data2, data3){

    override fun run() {
        connector.receiver?.run {
            val channel = status and 0x0F
            // Joins two 7-bit data bytes with data2 as the high part, so data1=0 and data2=0x40
            // give 8192.
            val amount = ((data2 and 0x7F) shl 7) or (data1 and 0x7F)
            Log.i("MidiConnector", "onMidiPitchWheel:channel:$channel, amount:$amount")
        }
    }
}
