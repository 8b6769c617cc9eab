package renrevel.library.midiconnector

/**
 * Splits a raw MIDI byte stream (the serial port's) into whole messages and hands each to
 * onMessage: running status is kept, SysEx is gathered up to F7, real-time bytes are dropped.
 */
class MessageBuffer(
    private val onMessage: (ByteArray) -> Unit
) {
    /**
     * Both lists are cleared by SerialMidiConnection.teardown under its lock.
     */
    val messages = ArrayList<ByteArray>(2)
    val pending = ArrayList<Byte>()
    private var runningStatus = 0

    fun feed(bytes: ByteArray, count: Int) {
        for (i in 0 until count) {
            val b = bytes[i].toInt() and 0xFF
            if (b >= 0xF8) continue
            val inSysex = pending.isNotEmpty() && pending[0] == 0xF0.toByte()
            if (b == 0xF7 && !inSysex) continue
            if (b >= 0x80 && b != 0xF7) {
                pending.clear()
                runningStatus = if (b < 0xF0) b else 0
            } else if (pending.isEmpty()) {
                if (runningStatus == 0) continue
                pending.add(runningStatus.toByte())
            }
            pending.add(b.toByte())
            val status = pending[0].toInt() and 0xFF
            val length = when {
                status == 0xF0 -> if (b == 0xF7) pending.size else -1
                status == 0xF6 -> 1
                status in 0xC0..0xDF || status == 0xF1 || status == 0xF3 -> 2
                else -> 3
            }
            if (pending.size == length) {
                messages.add(pending.toByteArray())
                pending.clear()
            }
        }
        messages.forEach(onMessage)
        messages.clear()
    }
}
