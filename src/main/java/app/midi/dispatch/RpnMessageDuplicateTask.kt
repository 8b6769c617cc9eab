/*
 * Logs an RPN event when a receiver is present; the channel, parameter number and value are only
 * logged.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 RPN 消息
 */
internal class RpnMessageDuplicateTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int,
    data3: Int
) : MidiEvent(connector, status, data1, data2, data3) {
    override fun run() {
        connector.receiver?.run {
            val channel = status and 0x0F
            // Masking with 0x3FFF keeps the low 14 bits, so 0x4005 becomes 5.
            val function = data1 and 0x3FFF
            val value = data2 and 0x3FFF
            Log.i("MidiConnector", "onRPNMessage:channel:$channel, function:$function, value:$value")
        }
    }
}
