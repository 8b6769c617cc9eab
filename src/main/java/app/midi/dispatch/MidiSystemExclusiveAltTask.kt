/*
 * When a receiver exists, passes a System Exclusive message to connectCallback, tagged as BLE and
 * carrying the sender's device address.
 */
package app.midi.dispatch

import renrevel.library.midiconnector.EConnectType

/**
 * 处理 System Exclusive 消息
 */
internal class MidiSystemExclusiveAltTask(
    private val connector: MidiConnector,
    bytes: ByteArray,
    status: Int
) : MidiEvent(connector, bytes, status){

    override fun run() {
        connector.receiver?.let { receiver ->
            val midiSender = connector.sender
            // systemExclusive is read from the base event, which is built from the bytes passed
            // in.
            receiver.connector.connectCallback?.onReceiveSystemExclusive(EConnectType.Ble, midiSender.deviceAddress, systemExclusive)
        }
    }
}
