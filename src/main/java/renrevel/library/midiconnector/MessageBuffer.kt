package renrevel.library.midiconnector

class MessageBuffer(
    onMessage: (ByteArray) -> Unit
) {
    /**
     * Both lists are cleared by SerialMidiConnection.teardown under its lock.
     */
    val messages = ArrayList<ByteArray>(2)
    val pending = ArrayList<Byte>()
}
