/*
 * Logs, then clears all sheet state on the attached view, if any.
 */
package renrevel.library.ai

/**
 * 清空顏色
 */
internal suspend fun Ai.nativeColorResetOnCallback() {
    log("call clearSheetState @nativeColorResetCallback")
    sheetView?.get()?.clearSheetState()
}
