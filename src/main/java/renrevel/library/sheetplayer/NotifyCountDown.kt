/*
 * Reports count and total to each live countDownCallbacks entry, then to countDownCallback.
 */
package renrevel.library.sheetplayer

internal inline fun notifyCountDown(player: SheetPlayer, count: Int, total: Int) {
    player.countDownCallbacks.forEach {
        it.get()?.onCountDown(count, total)
    }
    player.countDownCallback?.get()?.onCountDown(count, total)
}
