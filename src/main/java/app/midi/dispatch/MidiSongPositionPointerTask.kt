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
            // High 7 bits come from data1 and low 7 from status, so data1=1 and status=0xF2 give
            // 242.
            val position = ((data1 and 0x7F) shl 7) or (status and 0x7F)
            Log.i("MidiConnector", "onMidiSongPositionPointer:position:$position")
        }
    }
}
