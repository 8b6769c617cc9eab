/*
 * Logs a Tune Request event while the connector has a receiver attached.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Tune Request 消息
 */
internal class MidiTuneRequestTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    override fun run() {
        connector.receiver?.run {
            Log.i("MidiConnector", "onMidiTuneRequest")
        }
    }
}
