/*
 * Logs a Reset event, but only when the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 重置事件
 */
internal class MidiResetTask(
    private val connector: MidiConnector,
    status: Int
    ) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.run {
            Log.i("MidiConnector", "onMidiReset")
        }
    }
}
