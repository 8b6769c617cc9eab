package app.midi.dispatch

/**
 * 主动感应（Active Sensing）
 */
internal class MidiActiveSensingTask(
    private val connector: MidiConnector,
    status: Int
) : MidiEvent(connector, status){

    /**
     * Empty body: this event never reaches the receiver or the log.
     */
    override fun run() {
        // Active Sensing 消息被接收但不做处理
    }
}
