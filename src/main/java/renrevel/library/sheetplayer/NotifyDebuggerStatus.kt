/*
 * Unlike the error path, writes no log and only forwards when debuggerCallback resolves.
 */
package renrevel.library.sheetplayer

internal inline fun notifyDebuggerStatus(player: SheetPlayer, cls: String, mtd: String, idx: Int, code: Int, title: String) {
    player.debuggerCallback?.get()?.onStatus(cls, mtd, idx, code, title)
}
