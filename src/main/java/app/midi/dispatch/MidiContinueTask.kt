/*
 * Logs a Continue event, but only while the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 恢复
 */
internal class MidiContinueTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.run {
            Log.i("MidiConnector", "onMidiContinue")
        }
    }
}
