/*
 * Logs each Timing Clock event while the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Timing Clock 消息
 */
internal class MidiTimingClockTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.run {
            Log.i("MidiConnector", "onMidiTimingClock")
        }
    }
}
