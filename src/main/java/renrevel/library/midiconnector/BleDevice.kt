/*
 * Holds a BLE peripheral's address, name and changeable connection state, which starts
 * Disconnected.
 */
package renrevel.library.midiconnector

data class BleDevice(val address: String, val name: String, var state: BleConnectionState = BleConnectionState.Disconnected) {
}
