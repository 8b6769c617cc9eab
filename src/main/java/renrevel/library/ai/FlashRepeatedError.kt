/*
 * Passes repeated-error ids to a SheetPlayerView; otherwise does nothing.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

fun Ai.flashRepeatedError(ids: String) {
    val sheetView = sheetView?.get() as? SheetPlayerView ?: return
    sheetView.flashRepeatedError(ids)
}
