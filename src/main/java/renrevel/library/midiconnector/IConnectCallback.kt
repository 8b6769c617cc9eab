/*
 * Listener through which a connector reports BLE discovery, permission results, connection
 * changes, incoming notes and outgoing data.
 */
package renrevel.library.midiconnector

/**
 * Connection events of a connector. In onReceiveNote, status is 1 for a note on and 0 for a note
 * off (a note on with velocity 0 counts as off).
 */
interface IConnectCallback {
    fun onDiscoverBle(uniqueId: String, name: String)

    fun onAuthorizeResult(isSuccessful: Boolean)

    fun onConnecting(type: EConnectType, uniqueId: String)

    fun onConnected(type: EConnectType, uniqueId: String)

    fun onDisconnected(type: EConnectType, uniqueId: String, willConnect: Boolean)

    /**
     * data1 and data2 are the note number and velocity, as DeviceMessageHandler passes them.
     */
    fun onReceiveNote(type: EConnectType, uniqueId: String, status: Int, data1: Int, data2: Int)

    fun onSendData(type: EConnectType, sendData: ByteArray)
}
