/*
 * Relays the end of a stuck-mode run to the callback. When the attached sheet view allows loop A/B
 * dragging while stopped, it first refreshes loop A/B state. It then forwards the stats array with
 * the playback id and zip URL.
 */
package renrevel.library.ai

internal class AiStuckModeReportFinish(
    private val ai: Ai,
    private val length: Int,
    private val ss: IntArray,
    private val playbackId: Long,
    private val zipUrl: String
) {
    fun run() {
        val loopABDragEnabledWhileStopped =
            ai.sheetView?.get()?.loopABDragEnabledWhileStopped ?: false
        if (loopABDragEnabledWhileStopped) {
            ai.checkLoopABSheetState(ai.getMode(), true)
        }
        // Any length other than 9 drops the report; with 9, ss[0] nonzero becomes real_play and
        // ss[1] to ss[8] map in order.
        if (length == 9) {
            ai.aiCallback?.get()?.onStuckModeFinish(
                ss[0] != 0,
                ss[1],
                ss[2],
                ss[3],
                ss[4],
                ss[5],
                ss[6],
                ss[7],
                ss[8],
                playbackId,
                zipUrl
            )
        }
    }
}
