/*
 * Star display and the combo callback are independent, so one call may trigger either, both or
 * neither.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

fun Ai.showStars(star: Boolean, starNum: Int, combo: Boolean) {
    if (star) {
        val sheetView = sheetView?.get() as? SheetPlayerView
        sheetView?.showStars(starNum)
    }
    if (combo) {
        aiCallback?.get()?.onCombo(starNum)
    }
}
