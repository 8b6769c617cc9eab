/*
 * Always logs through player.log first; forwarding is skipped when debuggerCallback is absent.
 */
package renrevel.library.sheetplayer

internal inline fun notifyDebuggerError(player: SheetPlayer, cls: String, mtd: String, idx: Int, code: Int, title: String) {
    player.log("[onError] $cls::$mtd @$idx $code $title")
    player.debuggerCallback?.get()?.onError(cls, mtd, idx, code, title)
}
