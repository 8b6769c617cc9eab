package app.midi.dispatch

import android.util.Log

/**
 * 处理 Song Position Pointer 消息
 */
internal class MidiSongPositionPointerTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int
) : MidiEvent(connector, status, data1, data2){

    override fun run() {
        connector.receiver?.run {
            // High 7 bits come from data2 and low 7 from data1, so data1=0 and data2=1 give
            // 128.
            val position = ((data2 and 0x7F) shl 7) or (data1 and 0x7F)
            Log.i("MidiConnector", "onMidiSongPositionPointer:position:$position")
        }
    }
}
