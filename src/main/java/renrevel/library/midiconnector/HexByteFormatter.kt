/*
 * Formats a byte as two uppercase hex digits, so -1 becomes FF.
 */
package renrevel.library.midiconnector

val HexByteFormatter = { byte: Byte ->
    String.format("%02X", byte.toInt() and 0xFF)
}
