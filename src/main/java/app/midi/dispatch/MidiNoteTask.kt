/*
 * Passes a received note on to the receiver side, and connector.mode chooses which of two paths it
 * takes.
 */
package app.midi.dispatch

import android.util.Log
import renrevel.library.midiconnector.EConnectType

/**
 * 音符事件
 */
internal class MidiNoteTask(
    private val connector: MidiConnector,
    status: Int,
    data1: Int,
    data2: Int,
    data3: Int
) : MidiEvent(connector, status, data1, data2, data3) {

    override fun run() {
        connector.receiver?.let { receiver ->
            if (connector.mode == 0) {
                receiver.notifyNote(
                    connector.sender,
                    data1
                )
            } else {
                val note = data1
                val velocity = data2
                Log.d("BleMidiUtil", "onMidiNote $note, status=1")
                receiver.connector.connectCallback?.onReceiveNote(EConnectType.Ble, connector.sender.deviceAddress, 1, note, velocity)
            }
        }
    }

}
