/*
 * Logs a Time Code Quarter Frame event when a receiver is present; data1 holds the quarter-frame
 * byte.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Time Code Quarter Frame 消息
 */
internal class MidiTimeCodeQuarterFrameTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int
) : MidiEvent(connector, status, data1){

    override fun run() {
        connector.receiver?.run {
            val timing = data1
            Log.i("MidiConnector", "onMidiTimeCodeQuarterFrame:timing:$timing")
        }
    }
}
