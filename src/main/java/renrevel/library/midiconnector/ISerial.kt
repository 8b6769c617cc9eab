/*
 * Serial port operations: configure with a path and baud, connect and disconnect, and query state,
 * identity and the nullable last error.
 */
package renrevel.library.midiconnector

/**
 * A serial MIDI port, opened by device path and baud rate.
 */
interface ISerial {
    fun available(): Boolean

    fun baudRate(): Int

    fun configure(devicePath: String, baud: Int): Boolean

    fun connect()

    fun connected(): Boolean

    fun disconnect()

    fun lastError(): String?

    fun name(): String

    fun path(): String

    fun uniqueId(): String
}
