/*
 * Shows the measure and note being recognized, but only on a SheetPlayerView.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

fun Ai.showRecognizingMeasure(measure: Int, note: Int) {
    val view = sheetView?.get() as? SheetPlayerView
    view?.showRecognizingMeasure(measure, note)
}
