/*
 * Names the three connection states of a BLE link.
 */
package renrevel.library.midiconnector

enum class BleConnectionState {
    Disconnected,
    Connecting,
    Connected
}
