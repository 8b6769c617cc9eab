/*
 * Delivers a scoring report to the callback, first re-checking loop A/B state when needed.
 */
package renrevel.library.ai

fun Ai.reportScore(
    size: Int,
    mode: Int,
    finished: Boolean,
    millis: Int,
    scores: IntArray,
    playbackId: Long,
    json: String?
) {
    val sheetView = sheetView?.get()
    // The loop state is re-checked with the current mode only while A/B dragging is enabled in the
    // stopped state.
    val checkLoopABSheetState = sheetView?.loopABDragEnabledWhileStopped == true
    if (checkLoopABSheetState) {
        checkLoopABSheetState(this.getMode(), true)
    }
    val success = aiCallback?.get()
    // Only reports of size 6 reach onFinish, with scores[0] to scores[5] passed in order and mode
    // used as an index into EAiMode.values().
    if (size == 6) {
        success?.onFinish(
            EAiMode.values()[mode],
            finished,
            millis,
            scores[0],
            scores[1],
            scores[2],
            scores[3],
            scores[4],
            scores[5],
            playbackId,
            json
        )
    }
}
