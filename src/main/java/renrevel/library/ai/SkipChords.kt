/*
 * Paints the given chord ids in skipColor, but only on a SheetPlayerView.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

fun Ai.skipChords(ids: String) {
    val sheetView = sheetView?.get() as? SheetPlayerView ?: return
    sheetView.setNoteColor(ids, skipColor, false)
}
