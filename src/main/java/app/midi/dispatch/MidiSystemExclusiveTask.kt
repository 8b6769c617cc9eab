/*
 * When a receiver exists, sends a System Exclusive message to connectCallback, marked as BLE and
 * carrying the sender's device address.
 */
package app.midi.dispatch

import renrevel.library.midiconnector.EConnectType

/**
 * 处理 System Exclusive 消息
 */
internal class MidiSystemExclusiveTask(
    private val connector: MidiConnector,
    bytes: ByteArray,
    status: Int
) : MidiEvent(connector, bytes, status){

    override fun run() {
        connector.receiver?.let { receiver ->
            val midiSender = connector.sender
            // Nothing is reported when connectCallback is null, and no error is raised.
            receiver.connector.connectCallback?.onReceiveSystemExclusive(EConnectType.Ble, midiSender.deviceAddress, systemExclusive)
        }
    }
}
