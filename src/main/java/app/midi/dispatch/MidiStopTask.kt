/*
 * Logs a Stop event when the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 停止事件
 */
internal class MidiStopTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.run {
            Log.i("MidiConnector", "onMidiStop")
        }
    }
}
