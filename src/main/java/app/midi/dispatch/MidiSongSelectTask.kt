/*
 * Logs a Song Select event when a receiver is present, and data1 is taken as the song number.
 */
package app.midi.dispatch

import android.util.Log

/**
 * 处理 Song Select 消息
 */
internal class MidiSongSelectTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int
) : MidiEvent(connector, status, data1){

    override fun run() {
        connector.receiver?.run {
            val song = data1
            Log.i("MidiConnector", "onMidiSongSelect:song:$song")
        }
    }
}
