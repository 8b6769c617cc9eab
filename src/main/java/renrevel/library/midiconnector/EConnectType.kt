/*
 * Ordinals 0..2 follow declaration order, so reordering the constants changes them.
 */
package renrevel.library.midiconnector

/**
 * How a device is linked. Midi.kt hands the ordinal to the native side.
 */
enum class EConnectType {
    None,
    Usb,
    Ble
}
