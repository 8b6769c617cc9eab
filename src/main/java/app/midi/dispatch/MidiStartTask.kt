/*
 * Logs a Start event when the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 开始
 */
internal class MidiStartTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.apply {
            Log.i("MidiConnector", "onMidiStart")
        }
    }
}
