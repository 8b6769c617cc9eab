/*
 * Toggles cursor flashing on a SheetPlayerView; turning it on also sends the unpractise callback.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

fun Ai.flashCursor(flash: Boolean) {
    val sheetView = sheetView?.get() as? SheetPlayerView
    sheetView?.flashCursor(flash)
    if (flash) {
        aiCallback?.get()?.onStuckModeUnpractise()
    }
}
