/*
 * An ISerial that reports no port: unavailable, not connected, zero baud, empty names and no
 * error. It refuses configure, and connect and disconnect do nothing.
 */
package renrevel.library.midiconnector

object NullSerialConnection : ISerial {
    override fun available(): Boolean = false

    override fun baudRate(): Int = 0

    override fun configure(devicePath: String, baud: Int): Boolean = false

    override fun connect() = Unit

    override fun connected(): Boolean = false

    override fun disconnect() = Unit

    override fun lastError(): String? = null

    override fun name(): String = ""

    override fun path(): String = ""

    override fun uniqueId(): String = ""
}
