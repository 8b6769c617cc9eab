/*
 * Formats a byte as two lowercase hex digits, for example 0x0A as "0a".
 */
package renrevel.library.midiconnector

val HexByteFormatter3: (Byte) -> String = { byte: Byte -> "%02x".format(byte) }
