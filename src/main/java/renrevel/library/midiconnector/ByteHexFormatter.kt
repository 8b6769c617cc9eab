/*
 * Formats a byte as two lowercase hex digits, for example 10 as "0a" and -1 as "ff".
 */
package renrevel.library.midiconnector

object ByteHexFormatter : (Byte) -> String {

    override fun invoke(byte: Byte): String {
        return "%02x".format(byte)
    }

}
