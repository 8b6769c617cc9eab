/*
 * Adds a callback for whole SysEx messages to the connection events.
 */
package renrevel.library.midiconnector

interface IExtendedConnectCallback : IConnectCallback {
    fun onReceiveSystemExclusive(type: EConnectType, uniqueId: String, data: ByteArray)
}
