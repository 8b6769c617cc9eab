/*
 * Immutable value of a version, model and serial; equality compares all three.
 */
package renrevel.library.midiconnector

data class CustomizedDevice(val version: Int, val model: Int, val serial: String)
