/*
 * Forwards the position to cursorCallback; a null reference or referent skips it.
 */
package renrevel.library.sheetplayer

internal inline fun notifyCursor(player: SheetPlayer, posBar: Int, posSub: Int, posSubAll: Double) {
    player.cursorCallback?.get()?.onCursor(posBar, posSub, posSubAll)
}
