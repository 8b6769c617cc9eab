/*
 * Logs each incoming note and forwards it to the connect callback as a Ble event from the sender's
 * address, passing 0 for the other two numeric arguments.
 */
package renrevel.library.midiconnector

import android.util.Log
import midilink.MidiSender

class MidiNoteReceiver(val connector: BleMidiConnector) {

    fun notifyNote(sender: MidiSender, note: Int) {
        Log.d("BleMidiUtil", "onMidiNote " + note + ", status=0")
        connector.connectCallback?.onReceiveNote(EConnectType.Ble, sender.deviceAddress, 0, note, 0)
    }

}
