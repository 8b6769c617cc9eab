/*
 * Formats a byte as two lowercase hex digits, for example 10 as "0a" and -1 as "ff".
 */
package renrevel.library.midiconnector

object HexByteFormatter2 : (Byte) -> String {

    override fun invoke(p1: Byte) = "%02x".format(p1)

}
