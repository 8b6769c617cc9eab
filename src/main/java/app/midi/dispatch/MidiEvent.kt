/*
 * The SysEx constructor stores the complete message bytes with status F0. Every other event keeps
 * an empty systemExclusive, and its data fields default to 0.
 */
package app.midi.dispatch

/**
 * One message that MidiConnector parsed from a device; run() hands it on.
 */
internal abstract class MidiEvent(
    connector: MidiConnector,
    val status: Int,
    val data1: Int = 0,
    val data2: Int = 0,
    val data3: Int = 0
) : Runnable {
    var systemExclusive = ByteArray(0)
        private set

    constructor(connector: MidiConnector, bytes: ByteArray, status: Int) : this(connector, status) {
        systemExclusive = bytes
    }
}
