/*
 * Ends a follow-mode run by optionally refreshing loop A-B sheet state, then reporting the summary
 * to the callback.
 */
package renrevel.library.ai

internal suspend fun Ai.nativeFollowModeReportOnCallback(
    length: Int,
    ss: IntArray,
    playbackId: Long,
    zipUrl: String
) {
    if (sheetView?.get()?.loopABDragEnabledWhileStopped == true) {
        checkLoopABSheetState(getMode(), true)
    }
    // Only length 10 is reported, and ss[0] becomes a non-zero flag.
    if (length == 10) {
        aiCallback?.get()?.onFollowModeFinish(
            ss[0] != 0,
            ss[1],
            ss[2],
            ss[3],
            ss[4],
            ss[5],
            ss[6],
            ss[7],
            ss[8],
            ss[9],
            playbackId,
            zipUrl
        )
    }
}
