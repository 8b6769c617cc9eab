package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

/**
 * 解除音符顏色
 */
internal suspend fun Ai.nativeColorRemoveOnCallback(ids: String) {
    (sheetView?.get() as? SheetPlayerView)?.removeNoteColor(ids)
}
